// Stand-in for the Bukkit API: only what the BlockOwn plug-in calls.
package org.bukkit.entity;

import java.util.Set;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;

public interface Player extends Entity, OfflinePlayer, CommandSender {
    /** The block this player looks at, or null if none. */
    Block getTargetBlock(Set<Material> transparent, int maxDistance);
}
