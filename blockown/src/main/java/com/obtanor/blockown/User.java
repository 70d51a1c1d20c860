/*
 * Represents a player by UUID, with one instance per UUID kept in a static concurrent map, so
 * users compare equal by id and serve as keys in Setting's sets and maps. readResolve keeps that
 * rule for deserialized users. An OfflinePlayer can be attached so that getName needs no lookup.
 */
package com.obtanor.blockown;

import com.obtanor.blockown.protection.Protection;
import com.obtanor.blockown.protection.ProtectionCause;

import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * A player, one instance a UUID.
 */
public final class User implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Entries are never removed, so the map holds every distinct UUID asked for during the run.
     */
    private static final ConcurrentMap<UUID, User> INSTANCES = new ConcurrentHashMap<>();

    private final UUID uniqueId;
    /**
     * Not serialized, and volatile so that a player stored by one thread is seen by getName on
     * another.
     */
    private transient volatile OfflinePlayer player;

    private User(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public static User getInstance(UUID uniqueId) {
        return INSTANCES.computeIfAbsent(uniqueId, User::new);
    }

    /**
     * Same as {@link #getInstance(UUID)}, and remembers the player for {@link #getName()}.
     */
    public static User getInstance(UUID uniqueId, OfflinePlayer player) {
        User user = getInstance(uniqueId);
        // Overwrites any player stored earlier, so the last caller's player is the one kept.
        user.player = player;
        return user;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        OfflinePlayer known = player;
        // The field is read once into a local so that the null check and the use see the same
        // value. Without a stored player it falls back to Bukkit's lookup by UUID.
        return (known != null ? known : Bukkit.getOfflinePlayer(uniqueId)).getName();
    }

    /**
     * Whether this user may use a thing of the given material that owner owns.
     */
    public ProtectionCause getAccess(Material material, User owner) {
        return Protection.getAccess(this, material, owner);
    }

    private Object readResolve() {
        // Replaces a deserialized copy with the one instance held for its UUID.
        return getInstance(uniqueId);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof User && uniqueId.equals(((User) o).uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    @Override
    public String toString() {
        return uniqueId.toString();
    }
}
