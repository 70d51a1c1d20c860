/*
 * Stops players from using, damaging or breaking blocks and entities that someone else owns, and
 * completes the click that a pending command is waiting for. The four protection handlers run at
 * LOWEST priority and each sends its target through one of the two checkValidity overloads, which
 * look up the owner in the database and ask the clicking user for a ProtectionCause. Any cause
 * other than NONE cancels the event. The two choose handlers read the user's wait type from
 * setting, cancel the click, and then enqueue own or unown actions on the database, report the
 * owner, or enqueue protect, unprotect, lock or unlock actions on protection.
 */
package com.obtanor.blockown.event;

import com.google.common.base.Optional;
import com.obtanor.blockown.InvalidWorldNameException;
import com.obtanor.blockown.Message;
import com.obtanor.blockown.OwnedBlock;
import com.obtanor.blockown.OwnedEntity;
import com.obtanor.blockown.Permission;
import com.obtanor.blockown.Setting;
import com.obtanor.blockown.User;
import com.obtanor.blockown.WaitType;
import com.obtanor.blockown.database.Database;
import com.obtanor.blockown.database.DatabaseAction;
import com.obtanor.blockown.protection.ProtectAction;
import com.obtanor.blockown.protection.Protection;
import com.obtanor.blockown.protection.ProtectionCause;

import javax.annotation.Nonnull;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Handles preventing players from using other players' blocks and entities, and handles the clicks that commands
 * wait for.
 */
public class L_PlayerInteract extends Listener {
    /**
     * The shared setting, database and protection objects are handed to the base Listener, and
     * every handler below reads them from there.
     */
    public L_PlayerInteract(Setting setting, Database database, Protection protection) {
        super(setting, database, protection);
    }

    /**
     * Checks if an action should be prevented or not. Only applies to blocks. Allows everything if the block is air.
     * @param player the player that tries to perform the action
     * @param block  the block the action is performed at
     * @return whether the action should be allowed. True if the action is allowed.
     * @throws InvalidWorldNameException thrown if the world is not found
     */
    private boolean checkValidity(Player player, @Nonnull OwnedBlock block) throws InvalidWorldNameException {
        // Air is allowed before any world check or database lookup, so clicks on empty space never
        // cost an owner query.
        if (block.getBlock().getType() == Material.AIR) {
            return true;
        }
        // In worlds where the plugin is disabled, every action is allowed.
        if (!setting.isEnabledIn(block.getWorld())) {
            return true;
        }

        // Users that setting marks as ignoring skip all ownership checks.
        User user = User.getInstance(player.getUniqueId(), player);
        if (setting.isIgnoring(user)) {
            return true;
        }

        // Unowned blocks are open to everyone, so only owned blocks can reach the access check.
        Optional<User> owner = database.getOwner(block);
        if (!owner.isPresent()) {
            return true;
        }

        // The cause comes from the user's access to this material on the owner's blocks. Any value
        // except NONE denies. The message flag only controls whether the player is told why, and
        // the result is false either way.
        ProtectionCause cause = user.getAccess(block.getMaterial(), owner.get());
        if (cause != ProtectionCause.NONE) {
            if (setting.PROTECTION.ENABLE_MESSAGES) {
                // The block message template is filled by the cause along with the owner's name.
                player.sendMessage(
                        cause.getMessage(Message.BLOCK.getMessage(), owner.get().getName())
                );
            }
            return false;
        }

        return true;
    }

    /**
     * Checks if an action should be prevented or not. Only applies to entities.
     * @param player the player that tries to perform the action
     * @param entity the entity the action is performed at
     * @return whether the action should be allowed. True if the action is allowed.
     * @throws InvalidWorldNameException thrown if the world is not found
     */
    private boolean checkValidity(Player player, @Nonnull OwnedEntity entity) throws InvalidWorldNameException {

        // Unlike the block overload there is no air shortcut here; an entity always goes on to the
        // world check.
        if (!setting.isEnabledIn(entity.getWorld())) {
            return true;
        }

        User user = User.getInstance(player.getUniqueId(), player);
        if (setting.isIgnoring(user)) {
            return true;
        }

        // An entity without an owner is allowed for everyone.
        Optional<User> owner = database.getOwner(entity);
        if (!owner.isPresent()) {
            return true;
        }

        // The decision works as in the block overload, but the message uses the entity template.
        ProtectionCause cause = user.getAccess(entity.getMaterial(), owner.get());
        if (cause != ProtectionCause.NONE) {
            if (setting.PROTECTION.ENABLE_MESSAGES) {
                player.sendMessage(
                        cause.getMessage(Message.ENTITY.getMessage(), owner.get().getName())
                );
            }
            return false;
        }

        return true;
    }

    /**
     * Handles preventing to use a players' blocks.
     *
     * @param event the event that causes the player to interact with interactable block
     * @see PlayerInteractEvent
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlayerBlockInteract(PlayerInteractEvent event) {
        // The clicked block is null for clicks that hit no block, such as clicking into the air,
        // and there is nothing to protect then.
        Block block = event.getClickedBlock();
        if (block == null) {
            return;
        }
        OwnedBlock ownedBlock = OwnedBlock.newInstance(block);

        try {
            // Materials in ALLOW_RIGHT_CLICKS_ON skip the owner check only for right clicks on a
            // block. A left click on the same owned block by another user still goes through
            // checkValidity and can be cancelled.
            if (setting.PROTECTION.ALLOW_RIGHT_CLICKS_ON.contains(ownedBlock.getMaterial())
                    && event.getAction().equals(Action.RIGHT_CLICK_BLOCK)) {
                return;
            }
            // A false result cancels the event. A true result leaves the event as it was, so this
            // handler never un-cancels anything.
            if (!checkValidity(event.getPlayer(), ownedBlock)) {
                event.setCancelled(true);
            }
        } catch (InvalidWorldNameException ignored) {
            //Should never happen
        }
    }

    /**
     * Handles preventing to use a players' entities.
     * @param event the event that caused the player to interact with and interactable entity
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlayerEntityInteract(PlayerInteractEntityEvent event) {
        // The wrapper is built before the try block because only getMaterial and checkValidity can
        // throw the world-name exception.
        OwnedEntity entity = OwnedEntity.newInstance(event.getRightClicked());

        try {
            // Entity interaction events carry no action type, so a listed material is allowed here
            // with no further check.
            if (setting.PROTECTION.ALLOW_RIGHT_CLICKS_ON.contains(entity.getMaterial())) {
                return;
            }
            if (!checkValidity(event.getPlayer(), entity)) {
                event.setCancelled(true);
            }
        } catch (InvalidWorldNameException ignored) {
            //Should never happen
        }
    }

    /**
     * Handles preventing to damage a players' entities.
     * @param event the event that caused the entity taking damage
     * @see EntityDamageByEntityEvent
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlayerDamageEntity(EntityDamageByEntityEvent event) {
        // Only a damager that is itself a Player is checked. Any other damager returns with no
        // check.
        if (!(event.getDamager() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getDamager();

        // The damaged entity goes through the same entity check used for right clicks, so one
        // denial rule covers both using and hurting.
        OwnedEntity entity = OwnedEntity.newInstance(event.getEntity());

        try {
            if (!checkValidity(player, entity)) {
                event.setCancelled(true);
            }
        } catch (InvalidWorldNameException ignored) {
            //Should never happen
        }
    }

    /**
     * Handles preventing to break a players' hanging entities.
     * @param event the event that caused the hanging entity to be broken
     * @see HangingBreakByEntityEvent
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlayerBreakHanging(HangingBreakByEntityEvent event) {
        // As with damage, the check only runs when the remover is a Player.
        if (!(event.getRemover() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getRemover();

        OwnedEntity entity = OwnedEntity.newInstance(event.getEntity());

        try {
            // A denied removal cancels the break, and the hanging entity stays in place.
            if (!checkValidity(player, entity)) {
                event.setCancelled(true);
            }
        } catch (InvalidWorldNameException ignored) {
            //Should never happen
        }
    }

    /**
     * Handles interactions that are being waited for with entities such as owning or "unowning". Cancels the
     * event when the player is waiting for a click.
     * @param event the event that caused the entity to be interacted with
     * @see PlayerInteractEntityEvent
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerChooseEntity(PlayerInteractEntityEvent event) {
        // Unlike the protection handlers, this one has no ignoreCancelled, so it still handles
        // clicks that were cancelled earlier.
        if (!setting.isEnabledIn(event.getRightClicked().getWorld())) {
            return;
        }

        User user = User.getInstance(event.getPlayer().getUniqueId());
        WaitType waitType = setting.getWaiting(user);
        // A null wait type means no command is waiting for this player, and the click goes on as
        // usual.
        if (waitType == null) {
            return;
        }

        // The event is cancelled before the material and own-enabled checks. So while a command is
        // waiting, every right click on an entity is swallowed, even when the material is not
        // own-enabled and nothing else happens.
        event.setCancelled(true);
        OwnedEntity entity = OwnedEntity.newInstance(event.getRightClicked());
        com.obtanor.blockown.Material material;
        try {
            material = entity.getMaterial();
        } catch (InvalidWorldNameException e) {
            getOutput().printError("This should never happen! L_PLAYERINTERACT", e);
            return;
        }
        // Materials that are not own-enabled end the handler here without any message, and the
        // wait stays in place.
        if (!setting.isOwnEnabled(material)) {
            return;
        }

        // The owner is looked up once, and every branch of the switch shares that result.
        Optional<User> owner = database.getOwner(entity);
        Player player = event.getPlayer();
        ProtectAction protectAction;
        switch (waitType) {
            case OWN_ENTITY:
                // An entity is only claimed when it has no owner. If the user already owns it,
                // nothing is sent; if someone else owns it, the user is told they may not.
                if (!owner.isPresent()) {
                    DatabaseAction databaseAction = DatabaseAction.newOwnInstance(entity, user);
                    database.enqueue(databaseAction);
                    player.sendMessage(Message.COMMAND_OWN_ENTITYSUCCESS.getMessage(material.getName()));
                } else {
                    if (!owner.get().equals(user)) {
                        player.sendMessage(Message.COMMAND_OWN_NOPERMISSIONFOROTHERS.getMessage());
                    }
                }
                break;
            case UNOWN_ENTITY:
                // Unowning goes ahead when the entity is unowned, owned by this user, or the
                // player holds ADMIN_UNOWN. An unowned entity still gets an unown action queued
                // and a success message.
                if (owner.isPresent() && !owner.get().equals(user)
                        && !player.hasPermission(Permission.ADMIN_UNOWN.toString())) {
                    player.sendMessage(Message.COMMAND_UNOWN_FOROTHERS_NOTALLOWED.getMessage());
                    break;
                }
                // Own, unown and show-owner branches leave the wait set, so the player can keep
                // clicking further targets until the wait is removed elsewhere.
                DatabaseAction databaseAction = DatabaseAction.newUnownInstance(entity);
                database.enqueue(databaseAction);
                player.sendMessage(Message.COMMAND_UNOWN_ENTITYSUCCESS.getMessage(material.getName()));
                break;
            case SHOW_OWNER_ENTITY:
                if (!owner.isPresent()) {
                    player.sendMessage(Message.COMMAND_SHOWOWNER_ENTITY_UNOWNED.getMessage(material.getName()));
                } else {
                    player.sendMessage(
                            Message.COMMAND_SHOWOWNER_ENTITY_FOUND.getMessage(
                                    owner.get().getName(),
                                    material.getName()
                            )
                    );
                }
                break;
            case PROTECT_ENTITY:
                // The protect, unprotect, lock and unlock branches act on the clicked material for
                // this user, not on the single entity. They also clear the wait after one click
                // and tell the player so.
                protectAction = new ProtectAction.Builder(user).protect(material).build();
                protection.enqueue(protectAction);
                player.sendMessage(Message.COMMAND_PROTECT_SUCCESS.getMessage(material.getName()));
                player.sendMessage(Message.COMMAND_NO_MORE_CLICK_WAITING.getMessage());
                setting.removeWaiting(user);
                break;
            case UNPROTECT_ENTITY:
                protectAction = new ProtectAction.Builder(user).unprotect(material).build();
                protection.enqueue(protectAction);
                player.sendMessage(Message.COMMAND_UNPROTECT_SUCCESS.getMessage(material.getName()));
                player.sendMessage(Message.COMMAND_NO_MORE_CLICK_WAITING.getMessage());
                setting.removeWaiting(user);
                break;
            case LOCK_ENTITY:
                protectAction = new ProtectAction.Builder(user).lock(material).build();
                protection.enqueue(protectAction);
                player.sendMessage(Message.COMMAND_LOCK_SUCCESS.getMessage(material.getName()));
                player.sendMessage(Message.COMMAND_NO_MORE_CLICK_WAITING.getMessage());
                setting.removeWaiting(user);
                break;
            case UNLOCK_ENTITY:
                protectAction = new ProtectAction.Builder(user).unlock(material).build();
                protection.enqueue(protectAction);
                player.sendMessage(Message.COMMAND_UNLOCK_SUCCESS.getMessage(material.getName()));
                player.sendMessage(Message.COMMAND_NO_MORE_CLICK_WAITING.getMessage());
                setting.removeWaiting(user);
                break;
            // Block wait types land here when an entity is clicked. The event was already
            // cancelled above, so the click is consumed without any action.
            default:
                break;
        }
    }

    /**
     * Handles interactions that are being waited for with blocks such as owning or "unowning". Cancels the
     * event when the player is waiting for a click.
     * @param event the event that caused the block to be interacted with
     * @see PlayerInteractEvent
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerChooseBlock(PlayerInteractEvent event) {
        // Only right clicks on a block can complete a waiting command. For this action the clicked
        // block is always present, which the world lookup below relies on.
        if (!event.getAction().equals(Action.RIGHT_CLICK_BLOCK)) {
            return;
        }
        Block nativeBlock = event.getClickedBlock();
        if (!setting.isEnabledIn(nativeBlock.getWorld())) {
            return;
        }

        // The wait type is looked up by the player's UUID, the same key the entity handler uses,
        // so one pending command applies to both blocks and entities.
        User user = User.getInstance(event.getPlayer().getUniqueId());
        WaitType waitType = setting.getWaiting(user);
        if (waitType == null) {
            return;
        }

        // As in the entity handler, cancelling before the material check means every right click
        // on a block is swallowed while a command waits.
        event.setCancelled(true);
        OwnedBlock block = OwnedBlock.newInstance(nativeBlock);
        com.obtanor.blockown.Material material;
        try {
            material = block.getMaterial();
        } catch (InvalidWorldNameException e) {
            getOutput().printError("This should never happen! L_PLAYERINTERACT", e);
            return;
        }
        // A material that is not own-enabled ends the click silently, and the wait remains.
        if (!setting.isOwnEnabled(material)) {
            return;
        }

        Optional<User> owner = database.getOwner(block);
        Player player = event.getPlayer();
        ProtectAction protectAction;
        switch (waitType) {
            case OWN_BLOCK:
                // A block is claimed only if no one owns it yet. A block the user already owns
                // gets no reply at all.
                if (!owner.isPresent()) {
                    DatabaseAction databaseAction = DatabaseAction.newOwnInstance(block, user);
                    database.enqueue(databaseAction);
                    player.sendMessage(Message.COMMAND_OWN_BLOCKSUCCESS.getMessage(material.getName()));
                } else {
                    if (!owner.get().equals(user)) {
                        player.sendMessage(Message.COMMAND_OWN_NOPERMISSIONFOROTHERS.getMessage());
                    }
                }
                break;
            case UNOWN_BLOCK:
                // The same three-way rule as for entities applies here: unowned, owned by the
                // user, or the admin unown permission.
                if (owner.isPresent() && !owner.get().equals(user)
                        && !player.hasPermission(Permission.ADMIN_UNOWN.toString())) {
                    player.sendMessage(Message.COMMAND_UNOWN_FOROTHERS_NOTALLOWED.getMessage());
                    break;
                }
                DatabaseAction databaseAction = DatabaseAction.newUnownInstance(block);
                database.enqueue(databaseAction);
                player.sendMessage(Message.COMMAND_UNOWN_BLOCKSUCCESS.getMessage(material.getName()));
                break;
            case SHOW_OWNER_BLOCK:
                if (!owner.isPresent()) {
                    player.sendMessage(Message.COMMAND_SHOWOWNER_BLOCK_UNOWNED.getMessage(material.getName()));
                } else {
                    player.sendMessage(
                            Message.COMMAND_SHOWOWNER_BLOCK_FOUND.getMessage(
                                    owner.get().getName(),
                                    material.getName()
                            )
                    );
                }
                break;
            case PROTECT_BLOCK:
                // Protection actions are queued on the protection object rather than the database,
                // and they change the user's settings for the whole material.
                protectAction = new ProtectAction.Builder(user).protect(material).build();
                protection.enqueue(protectAction);
                player.sendMessage(Message.COMMAND_PROTECT_SUCCESS.getMessage(material.getName()));
                player.sendMessage(Message.COMMAND_NO_MORE_CLICK_WAITING.getMessage());
                setting.removeWaiting(user);
                break;
            case UNPROTECT_BLOCK:
                protectAction = new ProtectAction.Builder(user).unprotect(material).build();
                protection.enqueue(protectAction);
                player.sendMessage(Message.COMMAND_UNPROTECT_SUCCESS.getMessage(material.getName()));
                player.sendMessage(Message.COMMAND_NO_MORE_CLICK_WAITING.getMessage());
                setting.removeWaiting(user);
                break;
            case LOCK_BLOCK:
                protectAction = new ProtectAction.Builder(user).lock(material).build();
                protection.enqueue(protectAction);
                player.sendMessage(Message.COMMAND_LOCK_SUCCESS.getMessage(material.getName()));
                player.sendMessage(Message.COMMAND_NO_MORE_CLICK_WAITING.getMessage());
                setting.removeWaiting(user);
                break;
            case UNLOCK_BLOCK:
                protectAction = new ProtectAction.Builder(user).unlock(material).build();
                protection.enqueue(protectAction);
                player.sendMessage(Message.COMMAND_UNLOCK_SUCCESS.getMessage(material.getName()));
                player.sendMessage(Message.COMMAND_NO_MORE_CLICK_WAITING.getMessage());
                setting.removeWaiting(user);
                break;
            // Entity wait types reach this default when a block is clicked, and the
            // already-cancelled click does nothing more.
            default:
                break;
        }
    }
}
