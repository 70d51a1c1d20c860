// Stand-in for the Bukkit API: only what the BlockOwn plug-in calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
