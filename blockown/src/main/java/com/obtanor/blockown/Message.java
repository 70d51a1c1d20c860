/*
 * Holds every text the plug-in sends as an enum constant, formatted with java.text.MessageFormat.
 * getMessage pads the arguments so that the placeholders {0} and {1} are always filled, using
 * empty strings for the missing ones, and trims the result. toString formats a constant with no
 * arguments at all.
 */
package com.obtanor.blockown;

import java.text.MessageFormat;
import java.util.Arrays;

/**
 * The texts the plug-in sends. {0}, {1} are filled with the arguments of getMessage; one that is
 * not given is left out.
 */
public enum Message {
    BLOCK("block"),
    ENTITY("entity"),
    ON("on"),
    OFF("off"),

    COMMAND_PLAYERS_ONLY("Only players can use this command."),
    COMMAND_INVALID_PLAYER("Unknown player {0}"),
    COMMAND_INVALID_MATERIAL("{0} is not a material."),
    COMMAND_NO_PERMISSION("You need the permission {0} for this."),
    COMMAND_NOTARGET("You are not looking at a block."),
    COMMAND_DISABLED_IN_WORLD("BlockOwn is disabled in this world."),
    COMMAND_NO_MORE_CLICK_WAITING("No longer waiting for a click."),

    COMMAND_OWN_CLICK_BLOCK("Right-click the blocks you want to own."),
    COMMAND_OWN_CLICK_ENTITY("Right-click the entities you want to own."),
    COMMAND_OWN_BLOCKSUCCESS("You own this {0} now."),
    COMMAND_OWN_ENTITYSUCCESS("You own this {0} now."),
    COMMAND_OWN_NOPERMISSIONFOROTHERS("This is owned by another player {0}"),
    COMMAND_OWN_SELECTION_NOWORLDEDIT("Owning a selection needs WorldEdit."),
    COMMAND_OWN_SELECTION_NOSELECTION("Make a WorldEdit selection first."),
    COMMAND_OWN_SELECTION_TOO_BIG("The selection is too big, the limit is {0} blocks."),
    COMMAND_OWN_SELECTION_SUCCESS("You own {0} blocks of the selection now."),
    COMMAND_OWNOTHER_SELECTION_SUCCESS("{0} blocks of the selection are owned for the player now."),
    COMMAND_OWNING_SUCCESS("Owning placed blocks is {0} now."),
    COMMAND_IGNORE_SUCCESS("Ignoring ownership is {0} now."),

    COMMAND_UNOWN_CLICK_BLOCK("Right-click the blocks you want to unown."),
    COMMAND_UNOWN_CLICK_ENTITY("Right-click the entities you want to unown."),
    COMMAND_UNOWN_BLOCKSUCCESS("This {0} has no owner now."),
    COMMAND_UNOWN_ENTITYSUCCESS("This {0} has no owner now."),
    COMMAND_UNOWN_FOROTHERS_NOTALLOWED("You may not unown what another player owns."),

    COMMAND_SHOWOWNER_CLICK_BLOCK("Right-click a block to see its owner."),
    COMMAND_SHOWOWNER_CLICK_ENTITY("Right-click an entity to see its owner."),
    COMMAND_SHOWOWNER_BLOCK_FOUND("{0} owns this {1}."),
    COMMAND_SHOWOWNER_BLOCK_UNOWNED("Nobody owns this {0}."),
    COMMAND_SHOWOWNER_ENTITY_FOUND("{0} owns this {1}."),
    COMMAND_SHOWOWNER_ENTITY_UNOWNED("Nobody owns this {0}."),

    COMMAND_PROTECT_CLICK_BLOCK("Right-click a block to protect its material."),
    COMMAND_PROTECT_CLICK_ENTITY("Right-click an entity to protect its kind."),
    COMMAND_PROTECT_SUCCESS("{0} is protected now."),
    COMMAND_UNPROTECT_CLICK_BLOCK("Right-click a block to unprotect its material."),
    COMMAND_UNPROTECT_CLICK_ENTITY("Right-click an entity to unprotect its kind."),
    COMMAND_UNPROTECT_SUCCESS("{0} is not protected any more."),
    COMMAND_LOCK_CLICK_BLOCK("Right-click a block to lock its material."),
    COMMAND_LOCK_CLICK_ENTITY("Right-click an entity to lock its kind."),
    COMMAND_LOCK_SUCCESS("{0} is locked now."),
    COMMAND_UNLOCK_CLICK_BLOCK("Right-click a block to unlock its material."),
    COMMAND_UNLOCK_CLICK_ENTITY("Right-click an entity to unlock its kind."),
    COMMAND_UNLOCK_SUCCESS("{0} is not locked any more."),

    COMMAND_ADDFRIEND_SUCCESS("{0} is your friend now."),
    COMMAND_DROPUSER_SUCCESS("Removing everything {0} owns.");

    private final String text;

    Message(String text) {
        this.text = text;
    }

    public String getMessage(Object... args) {
        // Arrays.copyOf keeps the given arguments and widens the array to at least two slots, with
        // the new slots null. For example, getMessage("Steve") gives ["Steve", null], and three
        // arguments are simply copied.
        Object[] values = Arrays.copyOf(args, Math.max(args.length, 2), Object[].class);
        // The loop starts at args.length, so only the padded slots become "". A null the caller
        // passes explicitly is left as it is.
        for (int i = args.length; i < values.length; i++) {
            values[i] = "";
        }
        // trim removes the space left at an end by an empty placeholder. For example,
        // COMMAND_INVALID_PLAYER with no argument gives "Unknown player " and then "Unknown
        // player". A text added here with a single quote needs it doubled, because MessageFormat
        // reads a single quote as the start of a quoted part.
        return MessageFormat.format(text, values).trim();
    }

    @Override
    public String toString() {
        // With no arguments every placeholder becomes empty; BLOCK, ENTITY, ON and OFF have no
        // placeholders and print their text unchanged.
        return getMessage();
    }
}
