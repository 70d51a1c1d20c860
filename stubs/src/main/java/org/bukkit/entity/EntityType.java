// Stand-in for the Bukkit API: only what the BlockOwn plug-in calls.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, PAINTING, ITEM_FRAME, COW, PIG, SHEEP, HORSE, WOLF, VILLAGER, MINECART, BOAT, ARMOR_STAND
}
