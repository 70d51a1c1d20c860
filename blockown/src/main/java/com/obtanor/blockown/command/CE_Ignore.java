/*
 * Switches a player's ignoring flag in the shared settings. The sender can give on or off, give no
 * argument to toggle it, or, from the console, name an online player to toggle. Parsing settles
 * the target state first. Only the final block, reached for on, off and the no-argument form,
 * requires a player sender and stores the flag.
 */
package com.obtanor.blockown.command;

import com.obtanor.blockown.Message;
import com.obtanor.blockown.Setting;
import com.obtanor.blockown.User;
import com.obtanor.blockown.database.Database;
import com.obtanor.blockown.protection.Protection;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class CE_Ignore extends CommandExecutor {
	
	private static final String PARAM_ON = "on";
	private static final String PARAM_OFF = "off";

	public CE_Ignore(Setting setting, Database database,
			Protection protection) {
		super(setting, database, protection);
	}

	public boolean onCommand(CommandSender sender, Command cmd, String cmdName, String[] args) {
		
		boolean turnOn;
		if(args.length == 1) {
			if(args[0].equalsIgnoreCase(PARAM_ON)) {
				turnOn = true;
			}
			else if(args[0].equalsIgnoreCase(PARAM_OFF)) {
				turnOn = false;
			}
			else {
				// Any single word other than on or off is read as a player name, and only the
				// console may use that form; a player sender gets true with no message.
				if(!isConsole(sender)) {
					return true;
				}
				String playerName = args[0];
				Player player = Bukkit.getPlayer(playerName);
				if(player != null) {
					User user = User.getInstance(player.getUniqueId(), player);
					// Toggles rather than sets: a player who is ignoring is switched off, and both
					// the console and that player are told the new state.
					boolean newState = !setting.isIgnoring(user);
					setting.setIgnoring(user, newState);
					sender.sendMessage(Message.COMMAND_IGNORE_SUCCESS.getMessage(newState ? Message.ON : Message.OFF));
					player.sendMessage(Message.COMMAND_IGNORE_SUCCESS.getMessage(newState ? Message.ON : Message.OFF));
					return true;
				}
				else {
					sender.sendMessage(Message.COMMAND_INVALID_PLAYER.getMessage());
					return false;
				}
			}
		}
		else if(args.length == 0) {
			if(!isPlayer(sender)) {
				sender.sendMessage(Message.COMMAND_PLAYERS_ONLY.getMessage());
				return false;
			}
			Player player = (Player) sender;
			User user = User.getInstance(player.getUniqueId());
			turnOn = !setting.isIgnoring(user);
		}
		else {
			return false;
		}
		
		// Reached only once turnOn is decided, so the console using on or off is refused here with
		// a players-only message.
		if(!isPlayer(sender)) {
			sender.sendMessage(Message.COMMAND_PLAYERS_ONLY.getMessage());
			return false;
		}
		Player player = (Player) sender;
		User user = User.getInstance(player.getUniqueId());
		setting.setIgnoring(user, turnOn);
		player.sendMessage(Message.COMMAND_IGNORE_SUCCESS.getMessage(turnOn ? Message.ON : Message.OFF));
		return true;
	}
}
