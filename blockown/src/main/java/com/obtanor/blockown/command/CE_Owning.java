/*
 * Sets the per-player owning flag in the shared settings. On or off sets it directly, no argument
 * flips the current value, and anything else returns false so Bukkit prints the usage text. Only
 * players may use it; the console gets true and no message.
 */
package com.obtanor.blockown.command;

import com.obtanor.blockown.Message;
import com.obtanor.blockown.Setting;
import com.obtanor.blockown.User;
import com.obtanor.blockown.database.Database;
import com.obtanor.blockown.protection.Protection;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CE_Owning extends CommandExecutor {
	
	private static final String PARAM_ON = "on";
	private static final String PARAM_OFF = "off";

	public CE_Owning(Setting setting, Database database,
			Protection protection) {
		super(setting, database, protection);
	}

	public boolean onCommand(CommandSender sender, Command cmd, String cmdName, String[] args) {
		if(!isPlayer(sender)) {
			return true;
		}
		Player player = (Player) sender;
		User user = User.getInstance(player.getUniqueId());
		
		boolean turnOn;
		if(args.length == 1) {
			if(args[0].equalsIgnoreCase(PARAM_ON)) {
				turnOn = true;
			}
			else if(args[0].equalsIgnoreCase(PARAM_OFF)) {
				turnOn = false;
			}
			else {
				return false;
			}
		}
		else if(args.length == 0) {
			turnOn = !setting.isOwning(user);
		}
		else {
			return false;
		}
		
		setting.setOwning(user, turnOn);
		// The confirmation reuses the literal on and off parameter words rather than the ON and
		// OFF messages.
		player.sendMessage(Message.COMMAND_OWNING_SUCCESS.getMessage(turnOn ? PARAM_ON : PARAM_OFF));
		return true;
	}

}
