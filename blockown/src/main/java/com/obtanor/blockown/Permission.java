package com.obtanor.blockown;

/**
 * The permission nodes the plug-in checks, as declared in plugin.yml.
 */
public enum Permission {
    ADMIN_UNOWN("blockown.admin.unown"),
    OWN_PLACE("blockown.own.place"),
    OWN_OWNSELECTION("blockown.own.selection");

    private final String node;

    Permission(String node) {
        this.node = node;
    }

    @Override
    public String toString() {
        return node;
    }
}
