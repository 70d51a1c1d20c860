// Stand-in for the Bukkit API: only what the BlockOwn plug-in calls.
package org.bukkit.event;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
    EventPriority priority() default EventPriority.NORMAL;

    /** Skip this handler once the event is cancelled. */
    boolean ignoreCancelled() default false;
}
