/*
 * Lets a player claim ownership of blocks in three ways: the single block in sight, a WorldEdit
 * selection, or, with e or b, a later clicked entity or block through a waiting state kept in
 * settings. Worlds where the plugin is disabled are refused first. A single block is claimed by
 * queueing a DatabaseAction, after checking that its material may be owned and that nobody owns it
 * yet unless the player is ignoring. Selections go to an OwnRunner on a new thread, so walking the
 * region happens outside the command call.
 */
package com.obtanor.blockown.command;

import com.google.common.base.Optional;
import com.obtanor.blockown.InvalidWorldNameException;
import com.obtanor.blockown.Message;
import com.obtanor.blockown.OwnedBlock;
import com.obtanor.blockown.Permission;
import com.obtanor.blockown.Setting;
import com.obtanor.blockown.User;
import com.obtanor.blockown.WaitType;
import com.obtanor.blockown.database.Database;
import com.obtanor.blockown.database.DatabaseAction;
import com.obtanor.blockown.protection.Protection;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.bukkit.selections.Selection;

import java.util.Iterator;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CE_Own extends CommandExecutor {
	
	private static final String PARAM_SELECTION = "selection";
	private static final String PARAM_ENTITY = "e";
	private static final String PARAM_BLOCK = "b";

	/**
	 * Looked up once when each instance is created; it is null when WorldEdit is not loaded, which
	 * ownSelection checks before any use.
	 */
	private final WorldEditPlugin worldEdit = (WorldEditPlugin) Bukkit.getServer().getPluginManager().getPlugin("WorldEdit");
	
	public CE_Own(Setting setting, Database database, Protection protection) {
		super(setting, database, protection);
	}

	public boolean onCommand(CommandSender sender, Command cmd, String cmdName, String[] args) {
		if(!isPlayer(sender)) {
			return true;
		}
		Player player = (Player) sender;
		
		if(!setting.isEnabledIn(player.getWorld())) {
			player.sendMessage(Message.COMMAND_DISABLED_IN_WORLD.getMessage());
			return true;
		}
		
		User user = User.getInstance(player.getUniqueId());
		if(args.length == 1) {
			if(args[0].equalsIgnoreCase(PARAM_SELECTION)) {
				if(!player.hasPermission(Permission.OWN_OWNSELECTION.toString())) {
					player.sendMessage(Message.COMMAND_NO_PERMISSION.getMessage(Permission.OWN_OWNSELECTION.toString()));
					return true;
				}
				return ownSelection(user, player);
			}
			else if(args[0].equalsIgnoreCase(PARAM_ENTITY)) {
				if(setting.isWaiting(user, WaitType.OWN_ENTITY)) {
					setting.removeWaiting(user);
					player.sendMessage(Message.COMMAND_NO_MORE_CLICK_WAITING.getMessage());
				}
				else {
					setting.addWaiting(user, WaitType.OWN_ENTITY);
					player.sendMessage(Message.COMMAND_OWN_CLICK_ENTITY.getMessage());
				}
				return true;
			}
			else if(args[0].equalsIgnoreCase(PARAM_BLOCK)) {
				if(setting.isWaiting(user, WaitType.OWN_BLOCK)) {
					setting.removeWaiting(user);
					player.sendMessage(Message.COMMAND_NO_MORE_CLICK_WAITING.getMessage());
				}
				else {
					setting.addWaiting(user, WaitType.OWN_BLOCK);
					player.sendMessage(Message.COMMAND_OWN_CLICK_BLOCK.getMessage());
				}
				return true;
			}
		}
		else if(args.length == 0) {
			// Looks up to 20 blocks ahead, treating only air as transparent.
			Block targetBlock = player.getTargetBlock((Set) null, 20);
			if(targetBlock != null && targetBlock.getType() != org.bukkit.Material.AIR) {
				OwnedBlock block = OwnedBlock.newInstance(targetBlock);
				try {
					if(!setting.isOwnEnabled(block.getMaterial())) {
						return false;
					}
					// An existing owner blocks the claim unless the player has ignoring switched
					// on; in that case the block is queued for the player anyway.
					Optional<User> owner = database.getOwner(block);
					if(owner.isPresent() && !setting.isIgnoring(user)) {
						player.sendMessage(Message.COMMAND_OWN_NOPERMISSIONFOROTHERS.getMessage(owner.get().getName()));
						return false;
					}
					DatabaseAction databaseAction = DatabaseAction.newOwnInstance(block, user);
					database.enqueue(databaseAction);
					player.sendMessage(Message.COMMAND_OWN_BLOCKSUCCESS.getMessage(block.getMaterial().getName()));
					return true;
				}
				catch (InvalidWorldNameException e) {
					getOutput().printError("This should never happen! CE_OWN", e);
					return false;
				}
			}
			else {
				player.sendMessage(Message.COMMAND_NOTARGET.getMessage());
				return false;
			}
		}
		else {
			return false;
		}
		// Reached only by a single argument other than selection, e or b, so Bukkit shows the
		// usage text.
		return false;
	}
	
	private boolean ownSelection(User user, Player player) {
		if(worldEdit != null) {
			Selection selection = worldEdit.getSelection(player);
			if(selection == null) {
				player.sendMessage(Message.COMMAND_OWN_SELECTION_NOSELECTION.getMessage());
				return true;
			}
			// A positive limit caps the selection area, and zero or less turns the check off; with
			// a limit of 1000, a 10 by 10 by 12 selection has area 1200 and is refused.
			int maxSelection = setting.DATABASE.MAX_SELECTION;
			if(maxSelection > 0) {
				int areaSize = selection.getArea();
				if(areaSize > maxSelection) {
					player.sendMessage(Message.COMMAND_OWN_SELECTION_TOO_BIG.getMessage(maxSelection));
					return true;
				}
			}
			Location min = selection.getMinimumPoint();
			Location max = selection.getMaximumPoint();
			// OwnRunner walks the region from the minimum to the maximum corner on a separate
			// named thread, together with the success message, and the command returns true at
			// once.
			Iterator<Block> region = new RegionIterator(min, max);
			Thread thread = new Thread(new OwnRunner(setting, database, region, user, player, Message.COMMAND_OWN_SELECTION_SUCCESS), "OwnselectionThread");
			thread.start();
			return true;
		}
		else {
			player.sendMessage(Message.COMMAND_OWN_SELECTION_NOWORLDEDIT.getMessage());
			return true;
		}
	}

}
