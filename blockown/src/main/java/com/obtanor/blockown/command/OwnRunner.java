package com.obtanor.blockown.command;

import com.google.common.base.Optional;
import com.obtanor.blockown.InvalidWorldNameException;
import com.obtanor.blockown.Message;
import com.obtanor.blockown.OwnedBlock;
import com.obtanor.blockown.Setting;
import com.obtanor.blockown.User;
import com.obtanor.blockown.database.Database;
import com.obtanor.blockown.database.DatabaseAction;

import java.util.Iterator;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Owns the blocks of a region for owner, then tells the player how many. Blocks of a material that
 * is never owned are left out, and so are blocks somebody else owns, unless the player ignores.
 */
class OwnRunner implements Runnable {
	
	private final Setting setting;
	private final Database database;
	private final Iterator<Block> region;
	private final User owner;
	private final Player player;
	private final Message done;
	
	OwnRunner(Setting setting, Database database, Iterator<Block> region, User owner, Player player, Message done) {
		this.setting = setting;
		this.database = database;
		this.region = region;
		this.owner = owner;
		this.player = player;
		this.done = done;
	}
	
	@Override
	public void run() {
		User user = User.getInstance(player.getUniqueId(), player);
		int count = 0;
		while(region.hasNext()) {
			OwnedBlock block = OwnedBlock.newInstance(region.next());
			try {
				if(!setting.isOwnEnabled(block.getMaterial())) {
					continue;
				}
			}
			catch (InvalidWorldNameException e) {
				setting.getOutput().printError("This should never happen! OWNRUNNER", e);
				return;
			}
			Optional<User> current = database.getOwner(block);
			if(current.isPresent() && !current.get().equals(owner) && !setting.isIgnoring(user)) {
				continue;
			}
			database.enqueue(DatabaseAction.newOwnInstance(block, owner));
			count++;
		}
		player.sendMessage(done.getMessage(count));
	}
}
