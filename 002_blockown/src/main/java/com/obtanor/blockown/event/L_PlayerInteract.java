/*
 * Enforces per-owner access on blocks and entities, and runs the owner, unown, protect and lock
 * commands that wait for a player's next click. The four handlers for clicks, right clicks on
 * entities, damage and hanging removal each wrap the clicked target as an OwnedBlock or
 * OwnedEntity and pass it to a checkValidity overload, which asks the database for the owner and
 * the User for access; a false result cancels the event. The two choose handlers read the player's
 * pending WaitType from the shared setting, cancel the click and act on it through database or
 * protection queues.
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
 * The setting, database and protection fields used throughout come from the Listener base class
 * through the constructor below.
 */
public class L_PlayerInteract extends Listener {

    public L_PlayerInteract(Setting setting, Database database,
            Protection protection) {
        super(setting, database, protection);
    }
    
    /**
     * Returns true when the player may interact, false when access is denied, sending a denial
     * message if enabled. Checks run cheapest first: air, a world without the plugin, an ignoring
     * user, then the owner lookup, so the database is only queried when those three pass.
     */
    private boolean checkValidity(Player player, @Nonnull OwnedBlock block)
            throws InvalidWorldNameException {
        // Air is never owned, so clicks on it pass without a lookup.
        if(block.getBlock().getType() == Material.AIR)
            return true;
        if(!setting.isEnabledIn(block.getWorld())){
            return true;
        }
        
        // This overload passes the Player as well as the UUID, unlike the choose handlers below,
        // which pass only the UUID.
        User user = User.getInstance(player.getUniqueId(), player);
        
        if(setting.isIgnoring(user)) {
            return true;
        }
        
        Optional<User> owner = database.getOwner(block);
        if(!owner.isPresent()) {
            return true; // No owner => everyone can interact
        }
        
        // Any cause other than NONE means the owner's settings deny this user access to this
        // material; the cause also builds the message text, filled with the owner's name.
        ProtectionCause cause = user.getAccess(block.getMaterial(), owner.get());
        if(cause != ProtectionCause.NONE) {
            if (setting.PROTECTION.ENABLE_MESSAGES)
            player.sendMessage(cause.getMessage(Message.BLOCK.getMessage(),
                    owner.get().getName()));
            return false;
        }
        return true; // No denied permissions or owner =>  interaction is allowed
    }
    
    /**
     * Same order of checks as the block overload, except there is no air check, and denial
     * messages use the entity text instead of the block text.
     */
    private boolean checkValidity(Player player, @Nonnull OwnedEntity entity)
            throws InvalidWorldNameException {
        if(!setting.isEnabledIn(entity.getWorld())){
            return true;
        }
        
        User user = User.getInstance(player.getUniqueId(), player);
        
        if(setting.isIgnoring(user)) {
            return true;
        }
        
        Optional<User> owner = database.getOwner(entity);
        if(!owner.isPresent()) {
            return true; // No owner => everyone can interact
        }
        
        ProtectionCause cause = user.getAccess(entity.getMaterial(), owner.get());
        if(cause != ProtectionCause.NONE) {
            if (setting.PROTECTION.ENABLE_MESSAGES)
                player.sendMessage(cause.getMessage(Message.ENTITY.getMessage(),
                        owner.get().getName()));
            return false;
        }
        return true; // No denied permissions or owner =>  interaction is allowed
    }

    
    /**
     * LOWEST priority runs this before most other plugins' handlers, and ignoreCancelled skips
     * events that are already cancelled. An InvalidWorldNameException is swallowed, which leaves
     * the event uncancelled, so the interaction goes ahead.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled=true)
    public void onPlayerBlockInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        // Interactions that hit no block, such as clicking air, carry a null clicked block and are
        // not checked.
        if (block == null) return;

        OwnedBlock ownedBlock = OwnedBlock.newInstance(block);
        
        try {
            // The allow list only exempts right clicks: if the clicked material is in it, a
            // RIGHT_CLICK_BLOCK returns at once, while a left click on the same block still goes
            // through checkValidity.
            if (setting.PROTECTION.ALLOW_RIGHT_CLICKS_ON.contains(
                    ownedBlock.getMaterial())
                    && event.getAction().equals(Action.RIGHT_CLICK_BLOCK)) {
                return;
            }
            
            if (!checkValidity(event.getPlayer(), ownedBlock)) {
                event.setCancelled(true);
            }
        } catch (InvalidWorldNameException e) {
        }
    }

    /**
     * This event is always a right click on an entity, so the allow list is checked without
     * looking at the action.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled=true)
    public void onPlayerEntityInteract(PlayerInteractEntityEvent event) {

        OwnedEntity entity = OwnedEntity.newInstance(event.getRightClicked());

        try {
            if (setting.PROTECTION.ALLOW_RIGHT_CLICKS_ON.contains(
                    entity.getMaterial())) {
                return;
            }
            
            if (!checkValidity(event.getPlayer(), entity)) {
                event.setCancelled(true);
            }
        } catch (InvalidWorldNameException e) {
        }
    }
    
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled=true)
    public void onPlayerDamageEntity(EntityDamageByEntityEvent event) {
        // Only damage dealt directly by a Player is checked; any other damager returns here and
        // the damage goes ahead.
        if (!(event.getDamager() instanceof Player))
            return;

        Player player = (Player) event.getDamager();

        OwnedEntity entity = OwnedEntity.newInstance(event.getEntity());

        try {
            if (!checkValidity(player, entity)) {
                event.setCancelled(true);
            }
        } catch (InvalidWorldNameException e) {
        }
    }
    
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled=true)
    public void onPlayerBreakHanging(HangingBreakByEntityEvent event) {
        // Hanging entities removed by anything other than a Player are not checked here.
        if (!(event.getRemover() instanceof Player))
            return;

        Player player = (Player) event.getRemover();

        OwnedEntity entity = OwnedEntity.newInstance(event.getEntity());

        try {
            if (!checkValidity(player, entity)) {
                event.setCancelled(true);
            }
        } catch (InvalidWorldNameException e) {
        }
    }
    
    /*
     * Entity section
     */ 


    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerChooseEntity(PlayerInteractEntityEvent event) {
        // Has no ignoreCancelled flag, so it still sees right clicks that another handler has
        // already cancelled. It listens to the same event as onPlayerEntityInteract at the same
        // priority.
        if(!setting.isEnabledIn(event.getRightClicked().getWorld())){
            return;
        }
        
        User user =  User.getInstance(event.getPlayer().getUniqueId());
        WaitType waitType = setting.getWaiting(user);
        // A null wait type means the player has no pending click command, so the click is left to
        // the protection handlers.
        if (waitType == null)
            return;

        // Once a command is pending, the click is always consumed, even if a later step returns
        // early or the wait type is a block kind that falls to the default case.
        event.setCancelled(true);

        OwnedEntity entity = OwnedEntity.newInstance(event.getRightClicked());

        com.obtanor.blockown.Material material;
        try {
            material = entity.getMaterial();
        } catch (InvalidWorldNameException e) {
            // An InvalidWorldNameException here abandons the command with an error log; the event
            // stays cancelled and the wait is not cleared.
            getOutput().printError("This should never happen! L_PLAYERINTERACT", e);
            return;
        }

        // Materials not enabled for ownership are ignored silently; the wait stays in place so the
        // player can click another target.
        if (!setting.isOwnEnabled(material))
            return;

        Optional<User> owner = database.getOwner(entity);
        Player player = event.getPlayer();
        
        switch (waitType) {
            // The show, own and unown cases never call removeWaiting, so the player keeps this
            // mode and each further right click repeats the command.
            case SHOW_OWNER_ENTITY:
                if (!owner.isPresent())
                    player.sendMessage(
                            Message.COMMAND_SHOWOWNER_ENTITY_UNOWNED
                                    .getMessage(material.getName()));
                else
                    player.sendMessage(
                            Message.COMMAND_SHOWOWNER_ENTITY_FOUND.getMessage(
                                    owner.get().getName(), material.getName()));
                break;
            case OWN_ENTITY:
                // Ownership is only queued for unowned entities. If the entity already belongs to
                // this user, nothing is queued and no message is sent; only another user's entity
                // produces the refusal.
                if (!owner.isPresent()) {
                    DatabaseAction databaseAction = DatabaseAction
                            .newOwnInstance(entity, user);
                    database.enqueue(databaseAction);
                    player.sendMessage(
                            Message.COMMAND_OWN_ENTITYSUCCESS.getMessage(material.getName()));
                } else {
                    if (!owner.get().equals(user))
                        player.sendMessage(
                                Message.COMMAND_OWN_NOPERMISSIONFOROTHERS.getMessage());
                }
                break;
            case UNOWN_ENTITY:
                // The request is refused only when all three hold: an owner exists, it is someone
                // else, and the player lacks the admin unown permission. Otherwise unown is
                // queued, even for an entity with no owner, and the success message is sent.
                if (owner.isPresent() && !owner.get().equals(user)
                        && !player.hasPermission(
                                Permission.ADMIN_UNOWN.toString())) {
                    player.sendMessage(
                            Message.COMMAND_UNOWN_FOROTHERS_NOTALLOWED.getMessage());
                } else {
                    DatabaseAction databaseAction = DatabaseAction
                            .newUnownInstance(entity);
                    database.enqueue(databaseAction);
                    player.sendMessage(
                            Message.COMMAND_UNOWN_ENTITYSUCCESS.getMessage(
                                    material.getName()));
                }
                break;
            case PROTECT_ENTITY:
                // The protect, unprotect, lock and unlock actions are built from the user and the
                // material only, not from this entity's identity, so they act on the material as a
                // whole. Each of these cases then clears the wait, so it runs once per command.
                ProtectAction protectAction = new ProtectAction.Builder(
                        user).protect(material).build();
                protection.enqueue(protectAction);
                player.sendMessage(
                        Message.COMMAND_PROTECT_SUCCESS.getMessage(material.getName()));
                player.sendMessage(
                        Message.COMMAND_NO_MORE_CLICK_WAITING.getMessage());
                setting.removeWaiting(user);
                break;
            case UNPROTECT_ENTITY:
                protectAction = new ProtectAction.Builder(
                        user).unprotect(material).build();
                protection.enqueue(protectAction);
                player.sendMessage(
                        Message.COMMAND_UNPROTECT_SUCCESS.getMessage(material.getName()));
                player.sendMessage(
                        Message.COMMAND_NO_MORE_CLICK_WAITING.getMessage());
                setting.removeWaiting(user);
                break;
            case LOCK_ENTITY:
                protectAction = new ProtectAction.Builder(
                        user).lock(material).build();
                protection.enqueue(protectAction);
                player.sendMessage(
                        Message.COMMAND_LOCK_SUCCESS.getMessage(material.getName()));
                player.sendMessage(
                        Message.COMMAND_NO_MORE_CLICK_WAITING.getMessage());
                setting.removeWaiting(user);
                break;
            case UNLOCK_ENTITY:
                protectAction = new ProtectAction.Builder(
                        user).unlock(material).build();
                protection.enqueue(protectAction);
                player.sendMessage(
                        Message.COMMAND_UNLOCK_SUCCESS.getMessage(material.getName()));
                player.sendMessage(
                        Message.COMMAND_NO_MORE_CLICK_WAITING.getMessage());
                setting.removeWaiting(user);
                break;
            default:
                break;
        }
    }


    /*
     * Block section
     */ 
    
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerChooseBlock(PlayerInteractEvent event) {
        // Only right clicks on a block take part in the click commands; left clicks and clicks on
        // air return before the world check.
        if (!event.getAction().equals(Action.RIGHT_CLICK_BLOCK))
            return;
        
        // For RIGHT_CLICK_BLOCK, Bukkit always supplies the clicked block, so the getWorld call
        // below has a block to read.
        Block nativeBlock = event.getClickedBlock();
        if(!setting.isEnabledIn(nativeBlock.getWorld())){
            return;
        }
        
        User user =  User.getInstance(event.getPlayer().getUniqueId());
        WaitType waitType = setting.getWaiting(user);
        if (waitType == null)
            return;

        // Cancels the click before the material checks below, so a block is not used even when its
        // material turns out not to be enabled for ownership.
        event.setCancelled(true);
        
        // Mirrors the entity flow above with block wait types and block messages; entity wait
        // types reach the default case and only the cancellation takes effect.
        OwnedBlock block = OwnedBlock.newInstance(nativeBlock);

        com.obtanor.blockown.Material material;
        try {
            material = block.getMaterial();
        } catch (InvalidWorldNameException e) {
            // If the material cannot be resolved, the command is dropped, the click stays
            // cancelled and the player keeps waiting.
            getOutput().printError("This should never happen! L_PLAYERINTERACT", e);
            return;
        }

        if (!setting.isOwnEnabled(material))
            return;
        
        Optional<User> owner = database.getOwner(block);
        Player player = event.getPlayer();
        
        switch (waitType) {
            case SHOW_OWNER_BLOCK:
                if (!owner.isPresent())
                    player.sendMessage(
                            Message.COMMAND_SHOWOWNER_BLOCK_UNOWNED
                                    .getMessage(material.getName()));
                else
                    player.sendMessage(
                            Message.COMMAND_SHOWOWNER_BLOCK_FOUND.getMessage(
                                    owner.get().getName(), material.getName()));
                break;
            case OWN_BLOCK:
                // For example, if A has OWN_BLOCK pending and clicks a block owned by B, A gets
                // the no-permission message. If the block is unowned, an own action for A is
                // queued, and if it is A's own block, nothing happens.
                if (!owner.isPresent()) {
                    DatabaseAction databaseAction = DatabaseAction
                            .newOwnInstance(block, user);
                    database.enqueue(databaseAction);
                    player.sendMessage(
                            Message.COMMAND_OWN_BLOCKSUCCESS.getMessage(material.getName()));
                } else {
                    if (!owner.get().equals(user))
                        player.sendMessage(
                                Message.COMMAND_OWN_NOPERMISSIONFOROTHERS.getMessage());
                }
                break;
            case UNOWN_BLOCK:
                // An admin with the unown permission passes this test for anyone's block and falls
                // through to the queued unown below.
                if (owner.isPresent() && !owner.get().equals(user)
                        && !player.hasPermission(
                                Permission.ADMIN_UNOWN.toString())) {
                    player.sendMessage(
                            Message.COMMAND_UNOWN_FOROTHERS_NOTALLOWED.getMessage());
                } else {
                    DatabaseAction databaseAction = DatabaseAction
                            .newUnownInstance(block);
                    database.enqueue(databaseAction);
                    player.sendMessage(
                            Message.COMMAND_UNOWN_BLOCKSUCCESS.getMessage(
                                    material.getName()));
                }
                break;
            // As in the entity section, each of these four cases ends the waiting mode after
            // queueing its action, unlike the show, own and unown cases above.
            case PROTECT_BLOCK:
                ProtectAction protectAction = new ProtectAction.Builder(
                        user).protect(material).build();
                protection.enqueue(protectAction);
                player.sendMessage(
                        Message.COMMAND_PROTECT_SUCCESS.getMessage(material.getName()));
                player.sendMessage(
                        Message.COMMAND_NO_MORE_CLICK_WAITING.getMessage());
                setting.removeWaiting(user);
                break;
            case UNPROTECT_BLOCK:
                protectAction = new ProtectAction.Builder(
                        user).unprotect(material).build();
                protection.enqueue(protectAction);
                player.sendMessage(
                        Message.COMMAND_UNPROTECT_SUCCESS.getMessage(material.getName()));
                player.sendMessage(
                        Message.COMMAND_NO_MORE_CLICK_WAITING.getMessage());
                setting.removeWaiting(user);
                break;
            case LOCK_BLOCK:
                protectAction = new ProtectAction.Builder(
                        user).lock(material).build();
                protection.enqueue(protectAction);
                player.sendMessage(
                        Message.COMMAND_LOCK_SUCCESS.getMessage(material.getName()));
                player.sendMessage(
                        Message.COMMAND_NO_MORE_CLICK_WAITING.getMessage());
                setting.removeWaiting(user);
                break;
            case UNLOCK_BLOCK:
                protectAction = new ProtectAction.Builder(
                        user).unlock(material).build();
                protection.enqueue(protectAction);
                player.sendMessage(
                        Message.COMMAND_UNLOCK_SUCCESS.getMessage(material.getName()));
                player.sendMessage(
                        Message.COMMAND_NO_MORE_CLICK_WAITING.getMessage());
                setting.removeWaiting(user);
                break;
            default:
                break;
        }
    }
}
