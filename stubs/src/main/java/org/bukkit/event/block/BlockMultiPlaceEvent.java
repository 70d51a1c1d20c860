// Stand-in for the Bukkit API: only what the BlockOwn plug-in calls.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;

/** A placement that fills several positions at once. */
public class BlockMultiPlaceEvent extends BlockPlaceEvent {
    private final List<BlockState> replaced;

    public BlockMultiPlaceEvent(Player player, Block block, List<BlockState> replaced) {
        super(player, block);
        this.replaced = replaced;
    }

    /** One state per position the placement fills, holding what was there before. */
    public List<BlockState> getReplacedBlockStates() {
        return replaced;
    }
}
