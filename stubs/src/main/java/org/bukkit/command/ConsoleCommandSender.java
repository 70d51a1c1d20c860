// Stand-in for the Bukkit API: only what the BlockOwn plug-in calls.
package org.bukkit.command;

/** The server console: it has every permission. */
public interface ConsoleCommandSender extends CommandSender {
}
