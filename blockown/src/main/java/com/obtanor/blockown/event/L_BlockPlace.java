package com.obtanor.blockown.event;

import com.google.common.base.Optional;
import com.obtanor.blockown.InvalidWorldNameException;
import com.obtanor.blockown.OwnedBlock;
import com.obtanor.blockown.OwnedEntity;
import com.obtanor.blockown.Permission;
import com.obtanor.blockown.Setting;
import com.obtanor.blockown.User;
import com.obtanor.blockown.database.Database;
import com.obtanor.blockown.database.DatabaseAction;
import com.obtanor.blockown.protection.Protection;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.world.StructureGrowEvent;

/**
 * Handles setting the owner of blocks and entities.
 */
public class L_BlockPlace extends Listener {
    public L_BlockPlace(Setting setting, Database database, Protection protection) {
        super(setting, database, protection);
    }

    /**
     * Handles adding an owner of a block.
     * @param event the event the caused the block coming into exsistance
     * @see BlockPlaceEvent
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Runs at MONITOR and skips cancelled events, so ownership is recorded only for placements
        // that went through. By then onBlockPlaceNearChest, at HIGH, has already had its chance to
        // cancel.
        Player player = event.getPlayer();
        if (!setting.isEnabledIn(player.getWorld())
                || !player.hasPermission(Permission.OWN_PLACE.toString())) {
            return;
        }

        User user = User.getInstance(player.getUniqueId());
        if (!setting.isOwning(user)) {
            return;
        }

        OwnedBlock block = OwnedBlock.newInstance(event.getBlock());
        try {
            // The material lookup can throw InvalidWorldNameException. In that case the error is
            // logged and no owner is recorded.
            if (!setting.isOwnEnabled(block.getMaterial())) {
                return;
            }
            DatabaseAction databaseAction = DatabaseAction.newOwnInstance(block, user);
            database.enqueue(databaseAction);
        } catch (InvalidWorldNameException e) {
            getOutput().printError(
                    "This should never happen! L_BLOCKPLACE", e
            );
        }
    }

    /**
     * Handles adding an owner of a hanging entity.
     * @param event the event the caused the entity coming into existance
     * @see HangingPlaceEvent
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHangingPlace(HangingPlaceEvent event) {
        if (!setting.isEnabledIn(event.getBlock().getWorld())
                || !event.getPlayer().hasPermission(Permission.OWN_PLACE.toString())) {
            return;
        }

        User owner = User.getInstance(event.getPlayer().getUniqueId());
        if (!setting.isOwning(owner)) {
            return;
        }

        OwnedEntity entity = OwnedEntity.newInstance(event.getEntity());
        try {
            if (!setting.isOwnEnabled(entity.getMaterial())) {
                return;
            }
            DatabaseAction databaseAction = DatabaseAction.newOwnInstance(entity, owner);
            database.enqueue(databaseAction);
        } catch (InvalidWorldNameException e) {
            getOutput().printError("This should never happen! L_BLOCKPLACE", e);
        }
    }

    /**
     * Handles adding a owner of multiple blocks at once.
     * @param event the event that caused the blocks coming into exsistance
     * @see BlockMultiPlaceEvent
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockMultiPlace(BlockMultiPlaceEvent event) {
        Player player = event.getPlayer();
        if (!setting.isEnabledIn(player.getWorld())
                || !player.hasPermission(Permission.OWN_PLACE.toString())) {
            return;
        }

        User user = User.getInstance(player.getUniqueId());
        if (!setting.isOwning(user)) {
            return;
        }

        // Each replaced state's location now holds a placed part, so every position gets its own
        // own action. A material that is not own-enabled skips only that position, not the rest.
        for (BlockState state : event.getReplacedBlockStates()) {
            OwnedBlock block = OwnedBlock.newInstance(state.getBlock());

            try {
                if (!setting.isOwnEnabled(block.getMaterial())) {
                    continue;
                }
                DatabaseAction databaseAction = DatabaseAction.newOwnInstance(block, user);
                database.enqueue(databaseAction);
            } catch (InvalidWorldNameException e) {
                setting.getOutput().printError(
                        "This should never happen! L_BLOCKPLACE", e
                );
            }
        }
    }

    /**
     * Handles adding an owner of a blocks when new blocks are grown. Will copy the owner from the origin to the
     * products.
     * @param event the event that caused the blocks coming into exsistance
     * @see StructureGrowEvent
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onStructureGrow(StructureGrowEvent event) {
        if (!setting.isEnabledIn(event.getWorld())) {
            return;
        }
        // The owner comes from the block at the grow origin and is looked up once. Every resulting
        // block gets that owner, with no permission or isOwnEnabled check. An unowned origin
        // leaves all products unowned.
        OwnedBlock block = OwnedBlock.newInstance(event.getLocation().getBlock());
        Optional<User> owner = database.getOwner(block);
        if (!owner.isPresent()) {
            return;
        }

        for (BlockState state : event.getBlocks()) {
            block = OwnedBlock.newInstance(state.getBlock());
            DatabaseAction databaseAction = DatabaseAction.newOwnInstance(block, owner.get());
            database.enqueue(databaseAction);
        }
    }

    /**
     * Handles adding an owner of a block when a block grows. Only applies to sugar cane and cacti. Will copy the
     * owner from the block below the grown block to the grown block.
     * @param event the event that caused the block coming into exsistance
     * @see BlockGrowEvent
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockGrow(BlockGrowEvent event) {
        if (!setting.isEnabledIn(event.getBlock().getWorld())) {
            return;
        }

        // The check uses the new state because the event's block still has its pre-growth type.
        Material material = event.getNewState().getType();
        if (material != Material.SUGAR_CANE_BLOCK
                && material != Material.CACTUS) {
            return;
        }

        // Sugar cane and cactus grow upward, so the owner is taken from the block directly below.
        // If that block has no owner, the new segment stays unowned.
        Block lowerBlock = event.getBlock().getRelative(BlockFace.DOWN);
        OwnedBlock lowerOwned = OwnedBlock.newInstance(lowerBlock);
        Optional<User> owner = database.getOwner(lowerOwned);
        if (!owner.isPresent()) {
            return;
        }

        OwnedBlock owned = OwnedBlock.newInstance(event.getBlock());
        DatabaseAction databaseAction = DatabaseAction.newOwnInstance(owned, owner.get());
        database.enqueue(databaseAction);
    }

    /**
     * Stops placing a chest or hopper next to a chest owned by another user who has its material listed in their
     * protection. Hoppers are also checked against chests above and below them.
     * @param event the event that caused the block coming into exsistance
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlaceNearChest(BlockPlaceEvent event) {
        // Runs at HIGH, before the MONITOR handler that records ownership, so a cancel here also
        // keeps the chest or hopper from being owned. Only the neighbours' owners are consulted,
        // not the placer's own permission or owning setting.
        Player player = event.getPlayer();
        Block block = event.getBlock();
        if (!setting.isEnabledIn(player.getWorld())) {
            return;
        }
        if (block.getType() != Material.CHEST && block.getType() != Material.HOPPER) {
            return;
        }

        User user = User.getInstance(event.getPlayer().getUniqueId());

        // A chest joins a double chest with a chest on any horizontal side, and a hopper can face
        // one sideways, so all four sides are checked. The first blocked neighbour cancels the
        // event and ends the check.
        Block eastBlock = block.getRelative(BlockFace.EAST);
        if (eastBlock.getType() == Material.CHEST) {
            if (invalidPlacement(eastBlock, user)) {
                event.setCancelled(true);
                return;
            }
        }
        Block westBlock = block.getRelative(BlockFace.WEST);
        if (westBlock.getType() == Material.CHEST) {
            if (invalidPlacement(westBlock, user)) {
                event.setCancelled(true);
                return;
            }
        }
        Block northBlock = block.getRelative(BlockFace.NORTH);
        if (northBlock.getType() == Material.CHEST) {
            if (invalidPlacement(northBlock, user)) {
                event.setCancelled(true);
                return;
            }
        }
        Block southBlock = block.getRelative(BlockFace.SOUTH);
        if (southBlock.getType() == Material.CHEST) {
            if (invalidPlacement(southBlock, user)) {
                event.setCancelled(true);
                return;
            }
        }

        // Only a hopper is checked vertically, since it can feed into or draw from a chest above
        // or below it.
        if (block.getType() == Material.HOPPER) {
            Block under = block.getRelative(BlockFace.DOWN);
            if (under.getType() == Material.CHEST) {
                if (invalidPlacement(under, user)) {
                    event.setCancelled(true);
                    return;
                }
            }
            Block top = block.getRelative(BlockFace.UP);
            if (top.getType() == Material.CHEST) {
                if (invalidPlacement(top, user)) {
                    event.setCancelled(true);
                    return;
                }
            }
        }
    }

    /**
     * Check if a placement is invalid. A placement is invalid if the chest is owned by another user who has the
     * chest's material listed in their protection.
     * @param nativeBlock chest to check
     * @param user user trying to place next to the chest
     * @return true if the placement is invalid, otherwise false
     */
    private boolean invalidPlacement(Block nativeBlock, User user) {
        // An unowned chest or one owned by the placer never blocks. Otherwise the owner's
        // protection list for the chest's material decides.
        OwnedBlock block = OwnedBlock.newInstance(nativeBlock);
        Optional<User> owner = database.getOwner(block);
        if (!owner.isPresent()) {
            return false;
        }
        if (owner.get().equals(user)) {
            return false;
        }

        try {
            return protection.isListed(owner.get(), block.getMaterial());
        } catch (InvalidWorldNameException e) {
            setting.getOutput().printError("This should never happen! L_BLOCKPLACE", e);
            // If the material cannot be resolved, the placement is treated as invalid, so it is
            // blocked rather than allowed.
            return true;
        }
    }
}
