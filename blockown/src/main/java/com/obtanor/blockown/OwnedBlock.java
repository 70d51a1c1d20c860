/*
 * Identifies a block by world name and integer coordinates, so it can be compared, hashed and
 * stored while its world is not loaded. getBlock and getMaterial resolve the world through
 * Ownable.getWorld and throw InvalidWorldNameException when it is not loaded.
 */
package com.obtanor.blockown;

import org.bukkit.block.Block;

/**
 * A block position in a world, by world name. The world is looked up only when it is needed.
 */
public final class OwnedBlock implements Ownable {

    private static final long serialVersionUID = 1L;

    private final String worldName;
    private final int x;
    private final int y;
    private final int z;

    private OwnedBlock(String worldName, int x, int y, int z) {
        this.worldName = worldName;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static OwnedBlock newInstance(Block block) {
        return new OwnedBlock(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }

    public static OwnedBlock newInstance(String worldName, int x, int y, int z) {
        return new OwnedBlock(worldName, x, y, z);
    }

    @Override
    public String getWorldName() {
        return worldName;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Block getBlock() throws InvalidWorldNameException {
        return getWorld().getBlockAt(x, y, z);
    }

    /**
     * The block's type name is parsed back into the plug-in's Material; parseMaterial tries block
     * materials first, so a block type name resolves as a block material.
     */
    public Material getMaterial() throws InvalidWorldNameException {
        return Material.parseMaterial(getBlock().getType().name());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OwnedBlock)) {
            return false;
        }
        OwnedBlock other = (OwnedBlock) o;
        // The three ints are compared before the world name, so the string comparison only runs
        // when the coordinates already match.
        return x == other.x && y == other.y && z == other.z && worldName.equals(other.worldName);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal blocks hash alike. Each coordinate gets a
        // different power of 31, so (1,2,3) and (3,2,1) in one world hash differently. Overflow
        // just wraps around.
        return ((worldName.hashCode() * 31 + x) * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "block " + worldName + " " + x + " " + y + " " + z;
    }
}
