/*
 * Handles the protect command for players, built the same way as lock. With e or b it toggles
 * waiting for a later click on an entity or block, with a material name it protects that material,
 * and with no argument it protects the material of the block in sight. Protection is requested by
 * queueing a ProtectAction built with protect on the shared protection queue; console senders get
 * true and nothing else.
 */
package com.obtanor.blockown.command;

import com.obtanor.blockown.InvalidWorldNameException;
import com.obtanor.blockown.Material;
import com.obtanor.blockown.Message;
import com.obtanor.blockown.OwnedBlock;
import com.obtanor.blockown.Setting;
import com.obtanor.blockown.User;
import com.obtanor.blockown.WaitType;
import com.obtanor.blockown.database.Database;
import com.obtanor.blockown.protection.ProtectAction;
import com.obtanor.blockown.protection.Protection;

import java.util.Set;

import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CE_Protect extends CommandExecutor {
	
	private static final String PARAM_ENTITY = "e";
	private static final String PARAM_BLOCK = "b";
	
	public CE_Protect(Setting setting, Database database, Protection protection) {
		super(setting, database, protection);
	}

	public boolean onCommand(CommandSender sender, Command cmd, String cmdName, String[] args) {
		if(!isPlayer(sender)) {
			return true;
		}
		Player player = (Player) sender;
		if(args.length == 1) {
			User user = User.getInstance(player.getUniqueId());
			if(args[0].equalsIgnoreCase(PARAM_ENTITY)) {
				// A second e while already waiting to protect an entity cancels the wait and says
				// so.
				if(setting.isWaiting(user, WaitType.PROTECT_ENTITY)) {
					setting.removeWaiting(user);
					player.sendMessage(Message.COMMAND_NO_MORE_CLICK_WAITING.getMessage());
				}
				else {
					setting.addWaiting(user, WaitType.PROTECT_ENTITY);
					player.sendMessage(Message.COMMAND_PROTECT_CLICK_ENTITY.getMessage());
				}
				return true;
			}
			else if(args[0].equalsIgnoreCase(PARAM_BLOCK)) {
				if(setting.isWaiting(user, WaitType.PROTECT_BLOCK)) {
					setting.removeWaiting(user);
					player.sendMessage(Message.COMMAND_NO_MORE_CLICK_WAITING.getMessage());
				}
			else {
					setting.addWaiting(user, WaitType.PROTECT_BLOCK);
					player.sendMessage(Message.COMMAND_PROTECT_CLICK_BLOCK.getMessage());
				}
				return true;
			}
			// Any other word is parsed as a material; an unknown name raises
			// IllegalArgumentException, which is reported as an invalid material with false.
			try {
				Material material = Material.parseMaterial(args[0]);
				ProtectAction protectAction = new ProtectAction.Builder(user).protect(material).build();
				protection.enqueue(protectAction);
				player.sendMessage(Message.COMMAND_PROTECT_SUCCESS.getMessage(material.getName()));
				return true;
			}
			catch(IllegalArgumentException e) {
				player.sendMessage(Message.COMMAND_INVALID_MATERIAL.getMessage(args[0]));
				return false;
			}
		}
		else if(args.length == 0) {
			// Searches up to 20 blocks with only air transparent; if no solid block is in range,
			// the player gets the no-target message.
			Block targetBlock = player.getTargetBlock((Set) null, 20);
			if(targetBlock != null && targetBlock.getType() != org.bukkit.Material.AIR) {
				try {
					Material material = OwnedBlock.newInstance(targetBlock).getMaterial();
					User user = User.getInstance(player.getUniqueId());
					ProtectAction protectAction = new ProtectAction.Builder(user).protect(material).build();
					protection.enqueue(protectAction);
					player.sendMessage(Message.COMMAND_PROTECT_SUCCESS.getMessage(material.getName()));
					return true;
				}
				catch (InvalidWorldNameException e) {
					getOutput().printError("This should never happen! CE_PROTECT", e);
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
	}
}
