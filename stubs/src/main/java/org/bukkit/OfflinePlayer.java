// Stand-in for the Bukkit API: only what the BlockOwn plug-in calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    /** The name, or null when the server never saw this player. */
    String getName();

    boolean hasPlayedBefore();

    boolean isOnline();
}
