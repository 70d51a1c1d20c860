// Stand-in for the Bukkit API: only what the BlockOwn plug-in calls.
package org.bukkit.block;

import org.bukkit.*;

/** A position in a world; equal to every other Block of the same world and position. */
public interface Block {
    Material getType();

    void setType(Material type);

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Block getRelative(BlockFace face);
}
