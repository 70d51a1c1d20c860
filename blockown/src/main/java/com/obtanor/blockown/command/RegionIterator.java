/*
 * Walks every block of the box from corner min to corner max, in min's world, with x changing
 * fastest, then z, then y. Each coordinate of min is taken as the low end and each of max as the
 * high end.
 */
package com.obtanor.blockown.command;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Every block of the box between two corners, both corners included.
 */
class RegionIterator implements Iterator<Block> {
	
	private final World world;
	private final int minX, minZ, maxX, maxY, maxZ;
	private int x, y, z;
	
	RegionIterator(Location min, Location max) {
		this.world = min.getWorld();
		this.minX = min.getBlockX();
		this.minZ = min.getBlockZ();
		this.maxX = max.getBlockX();
		this.maxY = max.getBlockY();
		this.maxZ = max.getBlockZ();
		this.x = minX;
		this.y = min.getBlockY();
		this.z = minZ;
	}
	
	@Override
	public boolean hasNext() {
		// y is the slowest coordinate, so once it passes maxY every layer has been returned.
		return y <= maxY;
	}
	
	@Override
	public Block next() {
		if(!hasNext()) {
			throw new NoSuchElementException();
		}
		Block block = world.getBlockAt(x, y, z);
		// Advances x, wraps it into z, and wraps z into y. For the box (0,0,0) to (1,0,1) this
		// gives (0,0,0), (1,0,0), (0,0,1) and (1,0,1), after which y becomes 1 and hasNext is
		// false.
		if(++x > maxX) {
			x = minX;
			if(++z > maxZ) {
				z = minZ;
				y++;
			}
		}
		return block;
	}
}
