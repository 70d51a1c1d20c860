// Stand-in server: not a Minecraft server, only what drives the BlockOwn plug-in.
package standin;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/** A player who has joined (so is online), standing at 0 0 0 of its world. */
final class StandInPlayer extends StandInEntity implements Player {
    private final String name;
    private final StandInServer server;
    final Set<String> granted = ConcurrentHashMap.newKeySet();
    volatile boolean op;
    volatile Block target;

    StandInPlayer(String name, StandInServer server, StandInWorld world) {
        super(StandInServer.uuid("OfflinePlayer:" + name), EntityType.PLAYER, world, 0, 0, 0);
        this.name = name;
        this.server = server;
    }

    public String getName() {
        return name;
    }

    public boolean hasPlayedBefore() {
        return true;
    }

    public boolean isOnline() {
        return true;
    }

    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    public boolean hasPermission(String node) {
        String n = node.toLowerCase(Locale.ROOT);
        return !granted.contains("-" + n) && (op || granted.contains(n) || server.grantedByDefault(n));
    }

    /** The block set by the last look line; the arguments are not used. */
    public Block getTargetBlock(Set<Material> transparent, int maxDistance) {
        return target;
    }
}
