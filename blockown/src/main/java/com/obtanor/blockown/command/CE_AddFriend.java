/*
 * Lets a player name another player as a friend. It checks that the sender is a player and that
 * there is exactly one argument, then resolves that name to an offline player. It does not write
 * anything directly; it queues a friend ProtectAction on the shared protection queue. Console
 * senders get true back, so no usage text is shown.
 */
package com.obtanor.blockown.command;

import com.obtanor.blockown.Message;
import com.obtanor.blockown.Setting;
import com.obtanor.blockown.User;
import com.obtanor.blockown.database.Database;
import com.obtanor.blockown.protection.ProtectAction;
import com.obtanor.blockown.protection.Protection;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CE_AddFriend extends CommandExecutor {
	
	public CE_AddFriend(Setting setting, Database database,
			Protection protection) {
		super(setting, database, protection);
	}

	public boolean onCommand(CommandSender sender, Command cmd, String cmdName, String[] args) {
		if(!isPlayer(sender)) {
			return true;
		}
		Player player = (Player) sender;
		
		if(args.length != 1) {
			return false;
		}
		User user = User.getInstance(player.getUniqueId());
		OfflinePlayer friendPlayer = Bukkit.getServer().getOfflinePlayer(args[0]);
		// An unknown name gets its own message and then false, so Bukkit also prints the usage
		// text.
		if(! isValid(friendPlayer)) {
			player.sendMessage(Message.COMMAND_INVALID_PLAYER.getMessage(args[0]));
			return false;
		}
		User friend = User.getInstance(friendPlayer.getUniqueId());
		ProtectAction protectAction = new ProtectAction.Builder(user).friend(friend).build();
		protection.enqueue(protectAction);
		player.sendMessage(Message.COMMAND_ADDFRIEND_SUCCESS.getMessage(friendPlayer.getName()));
		return true;
	}
}
