package com.obtanor.blockown;

import java.io.Serializable;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * A block or an entity that can have an owner. Instances key the ownership cache, so they define
 * equals and hashCode.
 */
public interface Ownable extends Serializable {

    String getWorldName();

    /**
     * @throws InvalidWorldNameException when no world of that name is loaded
     */
    default World getWorld() throws InvalidWorldNameException {
        World world = Bukkit.getWorld(getWorldName());
        if (world == null) {
            throw new InvalidWorldNameException(getWorldName());
        }
        return world;
    }
}
