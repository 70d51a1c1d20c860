// Stand-in for the Bukkit API: only what the BlockOwn plug-in calls.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods the plugin manager registers. */
public interface Listener {
}
