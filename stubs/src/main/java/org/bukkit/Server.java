// Stand-in for the Bukkit API: only what the BlockOwn plug-in calls.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();

    OfflinePlayer getOfflinePlayer(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    /** Every player who has played on this server. */
    OfflinePlayer[] getOfflinePlayers();

    /** The online player of that name, or null. */
    Player getPlayer(String name);

    /** The loaded world of that name, or null. */
    World getWorld(String name);
}
