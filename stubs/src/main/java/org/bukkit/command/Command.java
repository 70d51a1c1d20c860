// Stand-in for the Bukkit API: only what the BlockOwn plug-in calls.
package org.bukkit.command;

public abstract class Command {
    private final String name;
    private final String usage;
    private final String permission;

    protected Command(String name, String usage, String permission) {
        this.name = name;
        this.usage = usage == null ? "/<command>" : usage;
        this.permission = permission;
    }

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usage;
    }

    /** The node a sender needs, or null. */
    public String getPermission() {
        return permission;
    }
}
