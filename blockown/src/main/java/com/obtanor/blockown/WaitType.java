package com.obtanor.blockown;

/**
 * The click a player is waiting to make after a command.
 */
public enum WaitType {
    OWN_BLOCK, OWN_ENTITY,
    UNOWN_BLOCK, UNOWN_ENTITY,
    SHOW_OWNER_BLOCK, SHOW_OWNER_ENTITY,
    PROTECT_BLOCK, PROTECT_ENTITY,
    UNPROTECT_BLOCK, UNPROTECT_ENTITY,
    LOCK_BLOCK, LOCK_ENTITY,
    UNLOCK_BLOCK, UNLOCK_ENTITY
}
