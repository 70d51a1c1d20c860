// Stand-in for the Bukkit API: only what the BlockOwn plug-in calls.
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class StructureGrowEvent extends Event implements Cancellable {
    private final Location location;
    private final List<BlockState> blocks;

    public StructureGrowEvent(Location location, List<BlockState> blocks) {
        this.location = location;
        this.blocks = blocks;
    }

    public World getWorld() {
        return location.getWorld();
    }

    /** Where the structure grows from (the sapling). */
    public Location getLocation() {
        return location;
    }

    /** The new blocks. */
    public List<BlockState> getBlocks() {
        return blocks;
    }
}
