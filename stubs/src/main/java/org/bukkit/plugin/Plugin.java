// Stand-in for the Bukkit API: only what the BlockOwn plug-in calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    String getName();

    File getDataFolder();

    /** The server's loader; its class is a server class. */
    PluginLoader getPluginLoader();

    Server getServer();

    void onEnable();

    void onDisable();

    Logger getLogger();
}
