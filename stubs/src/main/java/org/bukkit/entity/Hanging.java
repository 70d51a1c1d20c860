// Stand-in for the Bukkit API: only what the BlockOwn plug-in calls.
package org.bukkit.entity;

public interface Hanging extends Entity {
}
