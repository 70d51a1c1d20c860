// Stand-in for the Bukkit API: only what the BlockOwn plug-in calls.
package org.bukkit.command;

public class PluginCommand extends Command {
    private volatile CommandExecutor executor;

    public PluginCommand(String name, String usage, String permission) {
        super(name, usage, permission);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }
}
