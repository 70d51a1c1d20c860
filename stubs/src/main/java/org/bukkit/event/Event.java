// Stand-in for the Bukkit API: only what the BlockOwn plug-in calls.
package org.bukkit.event;

/** Base of the events; the cancel flag serves those that are {@link Cancellable}. */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
