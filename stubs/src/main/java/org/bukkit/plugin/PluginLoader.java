// Stand-in for the Bukkit API: only what the BlockOwn plug-in calls.
package org.bukkit.plugin;

/** What loads plug-ins into the server. */
public interface PluginLoader {
}
