/*
 * Keeps each owner's protection listing in one map. The constructor loads the map by Java
 * deserialization and makes this instance the one the static getAccess consults. enqueue merges a
 * ProtectAction in and rewrites the file, while isListed and getAccess answer lookups. Every
 * access to the map is synchronized on the instance, and the static getAccess locks the active
 * instance for the same reason.
 */
package com.obtanor.blockown.protection;

import com.obtanor.blockown.Material;
import com.obtanor.blockown.User;
import com.obtanor.blockown.output.Output;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Every user's protected and locked materials and friends. Kept in protection.dat in the plug-in
 * folder: read when it is built, written on every change.
 */
public class Protection {

    private static final String FILENAME = "protection.dat";

    /** The protection User.getAccess asks: the one built last. */
    private static volatile Protection active;

    private final File file;
    private final Output output;
    private final Map<User, Listing> listings;

    public Protection(File pluginFolder, Output output) {
        this.file = new File(pluginFolder, FILENAME);
        this.output = output;
        this.listings = load();
        // Set last, after the map is loaded, so getAccess never sees this instance without its
        // listings; building another Protection replaces it.
        active = this;
    }

    /**
     * Applies the action to its user's protection and saves.
     */
    public synchronized void enqueue(ProtectAction action) {
        Listing listing = listings.get(action.user);
        // On an owner's first change an empty listing is created, and it is kept even if the
        // action adds nothing.
        if (listing == null) {
            listing = new Listing();
            listings.put(action.user, listing);
        }
        // Adds before removing, so a material in both protect and unprotect ends up unprotected;
        // lock and unlock work the same way. Friends are only ever added here.
        listing.protect.addAll(action.protect);
        listing.protect.removeAll(action.unprotect);
        listing.lock.addAll(action.lock);
        listing.lock.removeAll(action.unlock);
        listing.friends.addAll(action.friends);
        // The whole map is rewritten on each call. A failed write is only logged, and the change
        // stays in memory.
        save();
    }

    /**
     * @return whether owner protects or locks the material
     */
    public synchronized boolean isListed(User owner, Material material) {
        Listing listing = listings.get(owner);
        return listing != null && (listing.protect.contains(material) || listing.lock.contains(material));
    }

    /**
     * NONE for the owner himself; a locked material refuses everybody else, a protected one all
     * but the owner's friends.
     */
    public static ProtectionCause getAccess(User user, Material material, User owner) {
        Protection protection = active;
        // The owner always passes, and so does everyone before any Protection has been built.
        if (user.equals(owner) || protection == null) {
            return ProtectionCause.NONE;
        }
        synchronized (protection) {
            Listing listing = protection.listings.get(owner);
            if (listing == null) {
                return ProtectionCause.NONE;
            }
            // Lock is checked before friendship, so a locked material refuses the owner's friends
            // too; only protected materials let friends through.
            if (listing.lock.contains(material)) {
                return ProtectionCause.LOCKED;
            }
            if (listing.protect.contains(material) && !listing.friends.contains(user)) {
                return ProtectionCause.PROTECTED;
            }
            return ProtectionCause.NONE;
        }
    }

    public synchronized void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(listings);
        } catch (IOException e) {
            output.printException("Couldn't save " + file, e);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<User, Listing> load() {
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                // A file holding anything other than a HashMap fails this cast and falls into the
                // catch below.
                return (HashMap<User, Listing>) in.readObject();
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                // After any read failure the plug-in starts with an empty map, and the next save
                // overwrites the unreadable file.
                output.printException("Couldn't read " + file + ", starting without protections", e);
            }
        }
        return new HashMap<>();
    }

    private static class Listing implements Serializable {
        private static final long serialVersionUID = 1L;

        private final Set<Material> protect = new HashSet<>();
        private final Set<Material> lock = new HashSet<>();
        private final Set<User> friends = new HashSet<>();
    }
}
