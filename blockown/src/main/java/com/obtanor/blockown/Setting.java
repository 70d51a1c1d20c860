/*
 * Reads the config once at construction into fixed settings: disabled worlds, never-owned
 * materials, protection options and database options. It also keeps per-user state that commands
 * change, namely who ignores ownership, who has turned owning off, and one pending click wait per
 * user. Unknown material names in the config are logged and skipped instead of stopping startup.
 * BlockOwn creates one instance and shares it with every listener and command.
 */
package com.obtanor.blockown;

import com.obtanor.blockown.output.Output;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * The settings from the config, and the per-user state that commands set. The per-user state is
 * kept in memory only and may be used from any thread.
 */
public class Setting {

    public final ProtectionSetting PROTECTION;
    public final DatabaseSetting DATABASE;

    /**
     * output has to be assigned before parseMaterials is called in the constructor, because that
     * method reports bad names through it.
     */
    private final Output output;
    private final Set<String> disabledWorlds;
    private final Set<Material> notOwned;
    private final Set<User> ignoring = Collections.newSetFromMap(new ConcurrentHashMap<User, Boolean>());
    /**
     * Holds the users who turned owning off rather than on, so every user owns placed blocks by
     * default and the set only has entries for users who opted out.
     */
    private final Set<User> notOwning = Collections.newSetFromMap(new ConcurrentHashMap<User, Boolean>());
    private final Map<User, WaitType> waiting = new ConcurrentHashMap<>();

    public Setting(FileConfiguration config, Output output) {
        this.output = output;
        // A missing key yields an empty list, so then no world is disabled.
        this.disabledWorlds = new HashSet<>(config.getStringList("disabled worlds"));
        this.notOwned = parseMaterials(config, "never owned");
        this.PROTECTION = new ProtectionSetting(config.getBoolean("protection.enable messages"),
                parseMaterials(config, "protection.allow right clicks on"));
        this.DATABASE = new DatabaseSetting(config);
    }

    private Set<Material> parseMaterials(FileConfiguration config, String path) {
        Set<Material> materials = new HashSet<>();
        for (String name : config.getStringList(path)) {
            try {
                materials.add(Material.parseMaterial(name));
            } catch (IllegalArgumentException e) {
                output.printException("Unknown material " + name + " in " + path, e);
            }
        }
        // Wrapped as unmodifiable because ProtectionSetting exposes its set as a public field.
        return Collections.unmodifiableSet(materials);
    }

    public Output getOutput() {
        return output;
    }

    public boolean isEnabledIn(World world) {
        // Matches the world name exactly, case included, against the configured names.
        return !disabledWorlds.contains(world.getName());
    }

    public boolean isOwnEnabled(Material material) {
        return !notOwned.contains(material);
    }

    public boolean isIgnoring(User user) {
        return ignoring.contains(user);
    }

    public void setIgnoring(User user, boolean ignore) {
        if (ignore) {
            ignoring.add(user);
        } else {
            ignoring.remove(user);
        }
    }

    public boolean isOwning(User user) {
        return !notOwning.contains(user);
    }

    public void setOwning(User user, boolean owning) {
        if (owning) {
            notOwning.remove(user);
        } else {
            notOwning.add(user);
        }
    }

    /**
     * A user waits for one click at a time; this replaces any earlier wait.
     */
    public void addWaiting(User user, WaitType waitType) {
        waiting.put(user, waitType);
    }

    public void removeWaiting(User user) {
        waiting.remove(user);
    }

    /**
     * When the user has no wait, get returns null, which never equals a non-null WaitType, so the
     * result is false.
     */
    public boolean isWaiting(User user, WaitType waitType) {
        return waitType == waiting.get(user);
    }

    /**
     * @return the click the user waits for, or null
     */
    public WaitType getWaiting(User user) {
        return waiting.get(user);
    }

    public static class ProtectionSetting {
        public final boolean ENABLE_MESSAGES;
        public final Set<Material> ALLOW_RIGHT_CLICKS_ON;

        ProtectionSetting(boolean enableMessages, Set<Material> allowRightClicksOn) {
            this.ENABLE_MESSAGES = enableMessages;
            this.ALLOW_RIGHT_CLICKS_ON = allowRightClicksOn;
        }
    }

    /**
     * A missing key reads as 0 for the int fields and as null for the string fields; a null TYPE
     * makes BlockOwn use SQLite.
     */
    public static class DatabaseSetting {
        /** The most blocks one selection may own; 0 or less: no limit. */
        public final int MAX_SELECTION;
        public final String TYPE;
        public final String HOST;
        public final int PORT;
        public final String NAME;
        public final String USER;
        public final String PASSWORD;

        DatabaseSetting(FileConfiguration config) {
            this.MAX_SELECTION = config.getInt("database.max selection");
            this.TYPE = config.getString("database.type");
            this.HOST = config.getString("database.host");
            this.PORT = config.getInt("database.port");
            this.NAME = config.getString("database.name");
            this.USER = config.getString("database.user");
            this.PASSWORD = config.getString("database.password");
        }
    }
}
