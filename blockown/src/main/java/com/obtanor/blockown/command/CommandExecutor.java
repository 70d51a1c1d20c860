/*
 * Shared base of the command classes: it holds the Setting, Database and Protection that BlockOwn
 * passes to every command, plus small checks on the sender and on a player. Subclasses supply
 * onCommand from Bukkit's CommandExecutor interface.
 */
package com.obtanor.blockown.command;

import com.obtanor.blockown.Setting;
import com.obtanor.blockown.database.Database;
import com.obtanor.blockown.output.Output;
import com.obtanor.blockown.protection.Protection;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

/**
 * Base of the plug-in's commands.
 */
public abstract class CommandExecutor implements org.bukkit.command.CommandExecutor {
	
	protected final Setting setting;
	protected final Database database;
	protected final Protection protection;
	
	protected CommandExecutor(Setting setting, Database database, Protection protection) {
		this.setting = setting;
		this.database = database;
		this.protection = protection;
	}
	
	protected Output getOutput() {
		return setting.getOutput();
	}
	
	protected boolean isPlayer(CommandSender sender) {
		return sender instanceof Player;
	}
	
	protected boolean isConsole(CommandSender sender) {
		return sender instanceof ConsoleCommandSender;
	}
	
	/**
	 * A player counts when he has played on this server before or is online now.
	 */
	protected boolean isValid(OfflinePlayer player) {
		// hasPlayedBefore is false during a player's first session, so being online is accepted as
		// well.
		return player.hasPlayedBefore() || player.isOnline();
	}
}
