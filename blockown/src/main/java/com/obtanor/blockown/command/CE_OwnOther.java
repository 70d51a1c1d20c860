/*
 * Lets a player give ownership to another named player, either for the block in sight or, with
 * selection as the second argument, for a whole WorldEdit selection. The sender must be a player
 * in an enabled world, and the first argument must resolve to a valid player. The check against an
 * existing owner uses the sender's ignoring flag, while the queued DatabaseAction or the OwnRunner
 * carries the target user as the owner.
 */
package com.obtanor.blockown.command;

import com.google.common.base.Optional;
import com.obtanor.blockown.InvalidWorldNameException;
import com.obtanor.blockown.Message;
import com.obtanor.blockown.OwnedBlock;
import com.obtanor.blockown.Permission;
import com.obtanor.blockown.Setting;
import com.obtanor.blockown.User;
import com.obtanor.blockown.database.Database;
import com.obtanor.blockown.database.DatabaseAction;
import com.obtanor.blockown.protection.Protection;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.bukkit.selections.Selection;

import java.util.Iterator;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CE_OwnOther extends CommandExecutor {
	
	private static final String PARAM_SELECTION = "selection";

	private final WorldEditPlugin worldEdit = (WorldEditPlugin) Bukkit.getServer().getPluginManager().getPlugin("WorldEdit");
	
	public CE_OwnOther(Setting setting, Database database, Protection protection) {
		super(setting, database, protection);
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if(!isPlayer(sender)) {
			return true;
		}
		Player player = (Player) sender;
		
		if(!setting.isEnabledIn(player.getWorld())) {
			player.sendMessage(Message.COMMAND_DISABLED_IN_WORLD.getMessage());
			return true;
		}
		
		if(args.length < 1) {
			return false;
		}
		
		// The name is resolved to an offline player, so the target need not be online; both users
		// are then fetched along with their player objects.
		OfflinePlayer targetPlayer = Bukkit.getOfflinePlayer(args[0]);
		if(! isValid(targetPlayer)) {
			player.sendMessage(Message.COMMAND_INVALID_PLAYER.getMessage(args[0]));
			return false;
		}
		
		User targetUser = User.getInstance(targetPlayer.getUniqueId(), targetPlayer);
		User user = User.getInstance(player.getUniqueId(), player);
		// Two arguments are accepted only when the second is selection; any other second word, or
		// three or more arguments, ends in false and the usage text.
		if(args.length == 2) {
			if(args[1].equalsIgnoreCase(PARAM_SELECTION)) {
				if(!player.hasPermission(Permission.OWN_OWNSELECTION.toString())) {
					player.sendMessage(Message.COMMAND_NO_PERMISSION.getMessage(Permission.OWN_OWNSELECTION.toString()));
					return true;
				}
				return ownSelection(targetUser, player);
			}
			else {
				return false;
			}
		}
		else if(args.length == 1) {
			Block targetBlock = player.getTargetBlock((Set) null, 20);
			if(targetBlock != null && targetBlock.getType() != org.bukkit.Material.AIR) {
				OwnedBlock block = OwnedBlock.newInstance(targetBlock);
				try {
					if(!setting.isOwnEnabled(block.getMaterial())) {
						return false;
					}
					Optional<User> owner = database.getOwner(block);
					// An owned block is refused with a message and true, so no usage text follows;
					// a sender with ignoring on overrides the existing owner.
					if(owner.isPresent() && !setting.isIgnoring(user)) {
						player.sendMessage(Message.COMMAND_OWN_NOPERMISSIONFOROTHERS.getMessage(owner.get().getName()));
						return true;
					}
					DatabaseAction databaseAction = DatabaseAction.newOwnInstance(block, targetUser);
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
		return false;
	}
	
	private boolean ownSelection(User user, Player player) {
		if(worldEdit != null) {
			Selection selection = worldEdit.getSelection(player);
			if(selection == null) {
				player.sendMessage(Message.COMMAND_OWN_SELECTION_NOSELECTION.getMessage());
				return true;
			}
			// A positive MAX_SELECTION caps the area: a 20 by 10 by 5 selection is 1000 blocks,
			// which passes a limit of 1000 but not 999.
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
			
			// OwnRunner receives the target user as owner and the sender as player, and it runs on
			// its own thread so the command returns at once.
			Iterator<Block> region = new RegionIterator(min, max);
			Thread thread = new Thread(new OwnRunner(setting, database, region,
					user, player, Message.COMMAND_OWNOTHER_SELECTION_SUCCESS), "OwnselectionThread");
			thread.start();
			return true;
		}
		else {
			player.sendMessage(Message.COMMAND_OWN_SELECTION_NOWORLDEDIT.getMessage());
			return true;
		}
	}
}
