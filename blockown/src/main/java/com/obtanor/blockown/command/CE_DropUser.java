/*
 * Looks up a player by name, checks that he has played on this server or is online, and queues a
 * DROP action for that user on the database. The reply is sent right after queueing, so it tells
 * that the removal was requested.
 */
package com.obtanor.blockown.command;

import com.obtanor.blockown.Message;
import com.obtanor.blockown.Setting;
import com.obtanor.blockown.User;
import com.obtanor.blockown.database.Database;
import com.obtanor.blockown.database.DatabaseAction;
import com.obtanor.blockown.protection.Protection;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/**
 * Removes every owning of the named player.
 */
public class CE_DropUser extends CommandExecutor {
	
	public CE_DropUser(Setting setting, Database database, Protection protection) {
		super(setting, database, protection);
	}
	
	public boolean onCommand(CommandSender sender, Command cmd, String cmdName, String[] args) {
		if(args.length != 1) {
			return false;
		}
		// Looking up by name gives an OfflinePlayer even for a name never seen on this server,
		// which is why isValid checks it next.
		OfflinePlayer player = Bukkit.getOfflinePlayer(args[0]);
		if(! isValid(player)) {
			sender.sendMessage(Message.COMMAND_INVALID_PLAYER.getMessage(args[0]));
			// false also makes Bukkit show the usage text after the error message.
			return false;
		}
		// Passing the player stores it on the User, so the name can later come from it without
		// another lookup.
		database.enqueue(DatabaseAction.newDropInstance(User.getInstance(player.getUniqueId(), player)));
		sender.sendMessage(Message.COMMAND_DROPUSER_SUCCESS.getMessage(player.getName()));
		return true;
	}
}
