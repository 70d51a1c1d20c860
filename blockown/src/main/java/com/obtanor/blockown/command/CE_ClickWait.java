/*
 * Serves the unown, showowner, unprotect and unlock commands with one class; each instance is
 * built with its own entity and block wait types and prompts. The player's single argument, e or
 * b, picks which pair is used. Running the same command with the same argument again cancels the
 * wait, and running a different one replaces it, because Setting keeps one wait per user.
 */
package com.obtanor.blockown.command;

import com.obtanor.blockown.Message;
import com.obtanor.blockown.Setting;
import com.obtanor.blockown.User;
import com.obtanor.blockown.WaitType;
import com.obtanor.blockown.database.Database;
import com.obtanor.blockown.protection.Protection;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * "e" or "b" toggles waiting for a click on an entity or a block, for one of the click actions
 * (unown, show owner, unprotect, unlock).
 */
public class CE_ClickWait extends CommandExecutor {
	
	private static final String PARAM_ENTITY = "e";
	private static final String PARAM_BLOCK = "b";
	
	private final WaitType entityWait;
	private final Message entityPrompt;
	private final WaitType blockWait;
	private final Message blockPrompt;
	
	public CE_ClickWait(Setting setting, Database database, Protection protection,
			WaitType entityWait, Message entityPrompt, WaitType blockWait, Message blockPrompt) {
		super(setting, database, protection);
		this.entityWait = entityWait;
		this.entityPrompt = entityPrompt;
		this.blockWait = blockWait;
		this.blockPrompt = blockPrompt;
	}
	
	public boolean onCommand(CommandSender sender, Command cmd, String cmdName, String[] args) {
		// Non-players get true and no message, so Bukkit prints no usage text for them.
		if(!isPlayer(sender)) {
			return true;
		}
		// Returning false makes Bukkit show the command's usage text.
		if(args.length != 1) {
			return false;
		}
		WaitType waitType;
		Message prompt;
		if(args[0].equalsIgnoreCase(PARAM_ENTITY)) {
			waitType = entityWait;
			prompt = entityPrompt;
		}
		else if(args[0].equalsIgnoreCase(PARAM_BLOCK)) {
			waitType = blockWait;
			prompt = blockPrompt;
		}
		else {
			return false;
		}
		Player player = (Player) sender;
		// The user is looked up without the player object, so no name source is stored here.
		User user = User.getInstance(player.getUniqueId());
		// The wait is only cancelled when the same wait is pending. For example, after /unown b, a
		// second /unown b cancels it, while /unown e switches to waiting for an entity.
		if(setting.isWaiting(user, waitType)) {
			setting.removeWaiting(user);
			player.sendMessage(Message.COMMAND_NO_MORE_CLICK_WAITING.getMessage());
		}
		else {
			setting.addWaiting(user, waitType);
			player.sendMessage(prompt.getMessage());
		}
		return true;
	}
}
