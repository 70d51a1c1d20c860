// Stand-in for the Bukkit API: only what the BlockOwn plug-in calls.
package org.bukkit.event.hanging;

import org.bukkit.block.Block;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's, holds no block face or placed item stack.
 */
public class HangingPlaceEvent extends Event implements Cancellable {
    private final Hanging entity;
    private final Player player;
    private final Block block;

    public HangingPlaceEvent(Hanging entity, Player player, Block block) {
        this.entity = entity;
        this.player = player;
        this.block = block;
    }

    public Hanging getEntity() {
        return entity;
    }

    public Player getPlayer() {
        return player;
    }

    public Block getBlock() {
        return block;
    }
}
