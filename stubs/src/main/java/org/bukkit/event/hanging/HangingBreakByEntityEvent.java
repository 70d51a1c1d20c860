// Stand-in for the Bukkit API: only what the BlockOwn plug-in calls.
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's, extends Event directly and holds no removal cause.
 */
public class HangingBreakByEntityEvent extends Event implements Cancellable {
    private final Hanging entity;
    private final Entity remover;

    public HangingBreakByEntityEvent(Hanging entity, Entity remover) {
        this.entity = entity;
        this.remover = remover;
    }

    public Hanging getEntity() {
        return entity;
    }

    public Entity getRemover() {
        return remover;
    }
}
