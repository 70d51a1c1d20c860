// Stand-in for the Bukkit API: only what the BlockOwn plug-in calls.
package org.bukkit.plugin.java;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginLoader;

/** Base of a plug-in's main class; the server builds it with the no-argument constructor, then calls init. */
public abstract class JavaPlugin implements Plugin {
    private final Logger logger = Logger.getAnonymousLogger();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private Map<?, ?> description;
    private File dataFolder;
    private URLClassLoader classLoader;
    private PluginLoader loader;
    private FileConfiguration config;

    /**
     * Called once by the server before onEnable. The description is the parsed plugin.yml; classLoader
     * is the one holding the plug-in's jar or folder (null for a plug-in built into the server).
     */
    public final void init(Server server, Map<?, ?> description, File dataFolder, URLClassLoader classLoader,
            PluginLoader loader) {
        if (this.server != null) {
            throw new IllegalStateException("already initialized");
        }
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.loader = loader;
        logger.setUseParentHandlers(false);
        Object declared = description.get("commands");
        if (declared instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) declared).entrySet()) {
                Map<?, ?> c = e.getValue() instanceof Map ? (Map<?, ?>) e.getValue() : Collections.emptyMap();
                String name = String.valueOf(e.getKey()).toLowerCase(Locale.ROOT);
                commands.put(name, new PluginCommand(name, string(c.get("usage")), string(c.get("permission"))));
            }
        }
    }

    private static String string(Object o) {
        return o == null ? null : o.toString();
    }

    /** The parsed plugin.yml. */
    public Map<?, ?> getDescription() {
        return description;
    }

    public String getName() {
        return String.valueOf(description.get("name"));
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public PluginLoader getPluginLoader() {
        return loader;
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** A command declared in plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    private InputStream resource(String name) throws IOException {
        URL url = classLoader == null ? null : classLoader.findResource(name);
        if (url == null) {
            return null;
        }
        URLConnection c = url.openConnection();
        c.setUseCaches(false);
        return c.getInputStream();
    }

    /** Copies the bundled config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = resource("config.yml")) {
            if (in != null) {
                dataFolder.mkdirs();
                Files.copy(in, file.toPath());
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + file, e);
        }
    }

    /** The data folder's config.yml, falling back per key to the bundled one. */
    public synchronized FileConfiguration getConfig() {
        if (config == null) {
            FileConfiguration defaults = new FileConfiguration(null, null);
            File file = new File(dataFolder, "config.yml");
            try {
                InputStream bundled = resource("config.yml");
                if (bundled != null) {
                    defaults = FileConfiguration.load(bundled, null);
                }
                config = file.isFile() ? FileConfiguration.load(new FileInputStream(file), defaults)
                        : new FileConfiguration(null, defaults);
            } catch (IOException | RuntimeException e) {
                logger.log(Level.SEVERE, "Could not load " + file, e);
                config = new FileConfiguration(null, defaults);
            }
        }
        return config;
    }
}
