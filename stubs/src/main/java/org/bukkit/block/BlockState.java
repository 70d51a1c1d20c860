// Stand-in for the Bukkit API: only what the BlockOwn plug-in calls.
package org.bukkit.block;

import org.bukkit.Material;

/** A snapshot: a position plus a material. */
public interface BlockState {
    Block getBlock();

    Material getType();
}
