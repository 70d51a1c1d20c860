package com.obtanor.blockown;

import java.io.Serializable;
import java.util.Locale;

import org.bukkit.entity.EntityType;

/**
 * A block material or an entity type, by name. Protection and the owning settings work on these.
 */
public final class Material implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private Material(String name) {
        this.name = name;
    }

    /**
     * @param name a block material or entity type name, in any case
     * @throws IllegalArgumentException if the name is neither
     */
    public static Material parseMaterial(String name) {
        String upperName = name.toUpperCase(Locale.ROOT);
        try {
            return new Material(org.bukkit.Material.valueOf(upperName).name());
        } catch (IllegalArgumentException e) {
            return new Material(EntityType.valueOf(upperName).name());
        }
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Material && name.equals(((Material) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
