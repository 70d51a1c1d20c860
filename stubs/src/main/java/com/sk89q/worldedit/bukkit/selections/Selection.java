// Stand-in for the WorldEdit API: only what the BlockOwn plug-in calls.
package com.sk89q.worldedit.bukkit.selections;

import org.bukkit.Location;

/** A box of blocks between two corners, both included. */
public class Selection {
    private final Location min;
    private final Location max;

    /** Any two opposite corners, in one world. */
    public Selection(Location a, Location b) {
        min = new Location(a.getWorld(), Math.min(a.getBlockX(), b.getBlockX()),
                Math.min(a.getBlockY(), b.getBlockY()), Math.min(a.getBlockZ(), b.getBlockZ()));
        max = new Location(a.getWorld(), Math.max(a.getBlockX(), b.getBlockX()),
                Math.max(a.getBlockY(), b.getBlockY()), Math.max(a.getBlockZ(), b.getBlockZ()));
    }

    /** The number of blocks. */
    public int getArea() {
        return (max.getBlockX() - min.getBlockX() + 1) * (max.getBlockY() - min.getBlockY() + 1)
                * (max.getBlockZ() - min.getBlockZ() + 1);
    }

    public Location getMinimumPoint() {
        return min;
    }

    public Location getMaximumPoint() {
        return max;
    }
}
