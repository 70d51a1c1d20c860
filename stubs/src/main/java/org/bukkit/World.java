// Stand-in for the Bukkit API: only what the BlockOwn plug-in calls.
package org.bukkit;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public interface World {
    String getName();

    /** The block at that position; AIR where nothing was ever set. */
    Block getBlockAt(int x, int y, int z);

    /** A copy of the list of entities now in this world. */
    List<Entity> getEntities();
}
