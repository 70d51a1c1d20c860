// Stand-in for the Bukkit API: only what the BlockOwn plug-in calls.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();

    World getWorld();

    EntityType getType();

    Location getLocation();
}
