package com.obtanor.blockown.protection;

import java.text.MessageFormat;

/**
 * Why a user may not use a thing another user owns; NONE when he may.
 */
public enum ProtectionCause {
    NONE(""),
    PROTECTED("This {0} is protected by {1}."),
    LOCKED("This {0} is locked by {1}.");

    private final String text;

    ProtectionCause(String text) {
        this.text = text;
    }

    /**
     * @param what      what was used, such as "block"
     * @param ownerName the owner's name
     */
    public String getMessage(String what, String ownerName) {
        return MessageFormat.format(text, what, ownerName);
    }
}
