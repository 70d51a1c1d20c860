// Stand-in server: not a Minecraft server, only what drives the BlockOwn plug-in.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.*;
import org.bukkit.event.*;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** Keeps the loaded plug-ins and dispatches events to their handlers. */
final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Class<?>, List<Handler>> handlers = new HashMap<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    private static final class Handler {
        final Object listener;
        final Method method;
        final EventHandler info;

        Handler(Object listener, Method method, EventHandler info) {
            this.listener = listener;
            this.method = method;
            this.info = info;
        }
    }

    synchronized void add(Plugin plugin) {
        if (plugins.containsKey(plugin.getName())) {
            throw new IllegalStateException("a plug-in named " + plugin.getName() + " is loaded already");
        }
        plugins.put(plugin.getName(), plugin);
    }

    synchronized List<Plugin> all() {
        return new ArrayList<>(plugins.values());
    }

    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Registers the listener's public @EventHandler methods that take one Event. */
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, while Bukkit also registers a listener's non-public
        // declared @EventHandler methods.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            Class<?>[] params = m.getParameterTypes();
            if (info != null && params.length == 1 && Event.class.isAssignableFrom(params[0])) {
                m.setAccessible(true);
                List<Handler> list = handlers.computeIfAbsent(params[0], k -> new ArrayList<>());
                list.add(new Handler(listener, m, info));
                // LOWEST first, MONITOR last; within a priority by method name, then registration order
                list.sort(Comparator.comparing((Handler h) -> h.info.priority())
                        .thenComparing(h -> h.method.getName()));
            }
        }
    }

    /** Runs the handlers registered for exactly this event's class. */
    public void callEvent(Event event) {
        List<Handler> list;
        synchronized (this) {
            // Only handlers for the event's exact class run; in Bukkit a subclass without its own
            // handler list, such as BlockMultiPlaceEvent, also reaches its parent's handlers.
            list = new ArrayList<>(handlers.getOrDefault(event.getClass(), Collections.<Handler>emptyList()));
        }
        for (Handler h : list) {
            if (h.info.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                server.error(h.method + " failed", e.getCause());
            } catch (IllegalAccessException e) {
                server.error(h.method + " failed", e);
            }
        }
    }
}
