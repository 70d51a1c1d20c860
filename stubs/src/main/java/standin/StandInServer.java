// Stand-in server: not a Minecraft server, only what drives the BlockOwn plug-in.
//
// It loads plug-ins, then performs input lines; words are split on whitespace, blank lines and
// lines starting with # are ignored. Positions are in the acting player's world; a <world> is
// created when missing.
//   join <player> [op] [<node>|-<node> ...]   comes online in "world" (again: new op/permissions); -<node> denies it
//   cmd <player|console> <command> [args...]  the sender types /<command> args
//   place <player> <MATERIAL> <x> <y> <z>     BlockPlaceEvent
//   placemulti <player> <MATERIAL> <x> <y> <z> <x2> <y2> <z2>   BlockMultiPlaceEvent
//   hang <player> <PAINTING|ITEM_FRAME> <label> <x> <y> <z>     HangingPlaceEvent
//   rightclick|leftclick <player> [<x> <y> <z>]  PlayerInteractEvent on a block or into the air
//   look <player> <x> <y> <z>                 getTargetBlock gives that block from now on
//   interact|hit|break <player> <label>       PlayerInteractEntityEvent, EntityDamageByEntityEvent,
//                                             HangingBreakByEntityEvent
//   world <player> <world>                    the player moves to that world
//   select <player> <x1> <y1> <z1> <x2> <y2> <z2>  the player's WorldEdit selection
//   growtree <world> <x> <y> <z>              StructureGrowEvent: LOG at y..y+3, LEAVES at y+4
//   grow <world> <x> <y> <z> <MATERIAL>       BlockGrowEvent: the block becomes MATERIAL
//   spawn <world> <ENTITY_TYPE> <label> <x> <y> <z>  an entity appears (no event)
//   wait <milliseconds>                       sleep
//   stop                                      disable all plug-ins
// What an event does to the world is done, or undone, unless the event is cancelled; then
// "cancelled" is printed. Messages print as "[<name>] <message>"; bad lines as "error: ...".
package standin;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.bukkit.selections.Selection;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.*;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.event.block.*;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.hanging.*;
import org.bukkit.event.player.*;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** The server, which is also the loader of the plug-ins. */
public final class StandInServer implements Server, PluginLoader {
    private final File directory;
    private final PrintStream out;
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final WorldEditPlugin worldEdit = new WorldEditPlugin();
    private final Map<String, StandInWorld> worlds = new ConcurrentHashMap<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>(); // lower-case name
    private final Map<String, StandInEntity> entities = new ConcurrentHashMap<>(); // by label
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>(); // by name
    private final Set<String> defaults = ConcurrentHashMap.newKeySet(); // nodes non-ops have
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        public String getName() {
            return "console";
        }

        public boolean hasPermission(String node) {
            return true;
        }
    };
    private volatile boolean stopped;

    /** A server keeping plug-in data in directory/plugins/; it becomes Bukkit's server. */
    public StandInServer(File directory, PrintStream out) {
        this.directory = directory;
        this.out = out;
        Bukkit.setServer(this);
        worldEdit.init(this, Collections.singletonMap("name", "WorldEdit"), new File(directory, "plugins/WorldEdit"),
                null, this);
        enable(worldEdit);
        world("world");
    }

    static UUID uuid(String key) {
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    void error(String what, Throwable t) {
        synchronized (out) {
            out.println("error: " + what);
            t.printStackTrace(out);
            out.flush();
        }
    }

    boolean grantedByDefault(String node) {
        return defaults.contains(node);
    }

    /** Loads and enables one plug-in: a jar, or a classes folder holding plugin.yml. */
    public Plugin load(File jarOrFolder) throws Exception {
        URLClassLoader classLoader = new URLClassLoader(new URL[] {jarOrFolder.toURI().toURL()},
                StandInServer.class.getClassLoader());
        URL yml = classLoader.findResource("plugin.yml");
        if (yml == null) {
            throw new FileNotFoundException("no plugin.yml in " + jarOrFolder);
        }
        URLConnection connection = yml.openConnection();
        connection.setUseCaches(false);
        Object root;
        try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        }
        Map<?, ?> description = map(root);
        if (description.get("name") == null || description.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml in " + jarOrFolder + " lacks name or main");
        }
        JavaPlugin plugin = Class.forName(description.get("main").toString(), true, classLoader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        File dataFolder = new File(directory, "plugins/" + description.get("name"));
        dataFolder.mkdirs();
        plugin.init(this, description, dataFolder, classLoader, this);
        enable(plugin);
        return plugin;
    }

    private void enable(final JavaPlugin plugin) {
        pluginManager.add(plugin);
        final SimpleFormatter formatter = new SimpleFormatter();
        plugin.getLogger().addHandler(new Handler() {
            public void publish(LogRecord r) {
                synchronized (out) {
                    out.println("[" + r.getLevel().getName() + "] [" + plugin.getName() + "] "
                            + formatter.formatMessage(r));
                    if (r.getThrown() != null) {
                        r.getThrown().printStackTrace(out);
                    }
                    out.flush();
                }
            }

            public void flush() {
                out.flush();
            }

            public void close() {
            }
        });
        // Only the names under "commands" are registered; "aliases" listed in plugin.yml are never
        // added to this map, so a plug-in's alias answers "Unknown command" here, while Bukkit
        // would run the command for it.
        for (Map.Entry<?, ?> e : map(plugin.getDescription().get("commands")).entrySet()) {
            if (commands.putIfAbsent(lower(e.getKey()), plugin.getCommand(e.getKey().toString())) != null) {
                print("error: " + plugin.getName() + " declares /" + e.getKey() + ", which is taken");
            }
        }
        // Only each node's own "default" is read; the "children" of a node in plugin.yml are
        // ignored, whereas Bukkit also grants or denies a node's children when that node is set.
        for (Map.Entry<?, ?> e : map(plugin.getDescription().get("permissions")).entrySet()) {
            String value = lower(map(e.getValue()).get("default")).replaceAll("[^a-z!]", "");
            if (value.equals("true") || value.startsWith("!") || value.startsWith("not")) {
                defaults.add(lower(e.getKey()));
            }
        }
        try {
            // Only onEnable is called, and right after this plug-in's own load; Bukkit first calls
            // onLoad on each plug-in and orders enabling by depend and softdepend, while here the
            // order is simply the order of the load calls.
            plugin.onEnable();
        } catch (Throwable t) {
            error("could not enable " + plugin.getName(), t);
        }
    }

    private static Map<?, ?> map(Object o) {
        return o instanceof Map ? (Map<?, ?>) o : Collections.emptyMap();
    }

    private static String lower(Object o) {
        return String.valueOf(o).toLowerCase(Locale.ROOT);
    }

    /** Disables every plug-in, last loaded first; does nothing the second time. */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        List<Plugin> all = pluginManager.all();
        Collections.reverse(all);
        for (Plugin plugin : all) {
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                error("could not disable " + plugin.getName(), t);
            }
        }
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer p = players.get(lower(name));
        return p != null ? p : stranger(uuid("OfflinePlayer:" + name), name);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer p : players.values()) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return stranger(id, null);
    }

    /** A player this server has never seen. */
    private static OfflinePlayer stranger(final UUID id, final String name) {
        return new OfflinePlayer() {
            public UUID getUniqueId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public boolean hasPlayedBefore() {
                return false;
            }

            public boolean isOnline() {
                return false;
            }
        };
    }

    public OfflinePlayer[] getOfflinePlayers() {
        return players.values().toArray(new OfflinePlayer[0]);
    }

    public Player getPlayer(String name) {
        // Only an exact, case-insensitive name match is found; Bukkit's getPlayer(String) also
        // falls back to the online player whose name starts with the given text.
        return players.get(lower(name));
    }

    public World getWorld(String name) {
        // The lookup is case-sensitive on the name as typed; Bukkit's server looks worlds up by
        // lower-cased name.
        return worlds.get(name);
    }

    private StandInWorld world(String name) {
        return worlds.computeIfAbsent(name, StandInWorld::new);
    }

    private StandInPlayer player(String name) {
        StandInPlayer p = players.get(lower(name));
        if (p == null) {
            throw new IllegalArgumentException("no player " + name + " has joined");
        }
        return p;
    }

    private StandInEntity entity(String label) {
        StandInEntity e = entities.get(label);
        if (e == null) {
            throw new IllegalArgumentException("no entity " + label);
        }
        return e;
    }

    /** Calls the event; prints "cancelled" and returns true when it was cancelled. */
    private boolean cancelled(Event event) {
        pluginManager.callEvent(event);
        boolean cancelled = event instanceof Cancellable && ((Cancellable) event).isCancelled();
        if (cancelled) {
            print("cancelled");
        }
        return cancelled;
    }

    /** Performs one input line. */
    public void run(String line) {
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty() || a[0].startsWith("#")) {
            return;
        }
        try {
            perform(a);
        } catch (RuntimeException e) {
            print("error: " + line.trim() + ": " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void words(String[] a, int min, int max) {
        if (a.length < min || a.length > max) {
            throw new IllegalArgumentException("wrong number of words");
        }
    }

    private static int i(String s) {
        return Integer.parseInt(s);
    }

    private static Block at(World w, String[] a, int from) {
        return w.getBlockAt(i(a[from]), i(a[from + 1]), i(a[from + 2]));
    }

    private static Material material(String s) {
        return Material.valueOf(s.toUpperCase(Locale.ROOT));
    }

    private void perform(String[] a) throws InterruptedException {
        switch (a[0]) {
        case "join":
            words(a, 2, Integer.MAX_VALUE);
            StandInPlayer joining = players.get(lower(a[1]));
            if (joining == null) {
                joining = new StandInPlayer(a[1], this, world("world"));
                world("world").entities.add(joining);
                players.put(lower(a[1]), joining);
            }
            joining.op = a.length > 2 && a[2].equals("op");
            joining.granted.clear();
            for (int k = joining.op ? 3 : 2; k < a.length; k++) {
                joining.granted.add(lower(a[k]));
            }
            break;
        case "cmd":
            words(a, 3, Integer.MAX_VALUE);
            command(a[1].equalsIgnoreCase("console") ? console : player(a[1]), a[2],
                    Arrays.copyOfRange(a, 3, a.length));
            break;
        case "place": {
            words(a, 6, 6);
            StandInPlayer p = player(a[1]);
            Material m = material(a[2]);
            Block b = at(p.getWorld(), a, 3);
            BlockState old = new StandInWorld.State(b, b.getType());
            b.setType(m);
            if (cancelled(new BlockPlaceEvent(p, b))) {
                b.setType(old.getType());
            }
            break;
        }
        case "placemulti": {
            words(a, 9, 9);
            StandInPlayer p = player(a[1]);
            Material m = material(a[2]);
            Block b = at(p.getWorld(), a, 3);
            Block b2 = at(p.getWorld(), a, 6);
            List<BlockState> old = Arrays.<BlockState>asList(new StandInWorld.State(b, b.getType()),
                    new StandInWorld.State(b2, b2.getType()));
            b.setType(m);
            b2.setType(m);
            if (cancelled(new BlockMultiPlaceEvent(p, b, old))) {
                b2.setType(old.get(1).getType());
                b.setType(old.get(0).getType());
            }
            break;
        }
        case "hang":
        case "spawn": {
            words(a, 7, 7);
            boolean hang = a[0].equals("hang");
            StandInPlayer p = hang ? player(a[1]) : null;
            StandInWorld w = hang ? (StandInWorld) p.getWorld() : world(a[1]);
            EntityType type = EntityType.valueOf(a[2].toUpperCase(Locale.ROOT));
            if (type == EntityType.PLAYER || entities.containsKey(a[3])) {
                throw new IllegalArgumentException(type == EntityType.PLAYER ? "players join" : "label in use");
            }
            StandInEntity e = StandInEntity.create(a[3], type, w, i(a[4]), i(a[5]), i(a[6]));
            if (hang && !(e instanceof Hanging)) {
                throw new IllegalArgumentException(type + " does not hang");
            }
            if (!hang || !cancelled(new HangingPlaceEvent((Hanging) e, p, e.getLocation().getBlock()))) {
                entities.put(a[3], e);
                w.entities.add(e);
            }
            break;
        }
        case "rightclick":
        case "leftclick": {
            words(a, 2, 5);
            StandInPlayer p = player(a[1]);
            Block b = a.length == 2 ? null : at(p.getWorld(), a, 2);
            boolean right = a[0].equals("rightclick");
            Action action = b == null ? (right ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR)
                    : (right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK);
            cancelled(new PlayerInteractEvent(p, action, b));
            break;
        }
        case "look":
            words(a, 5, 5);
            player(a[1]).target = at(player(a[1]).getWorld(), a, 2);
            break;
        case "interact":
            words(a, 3, 3);
            cancelled(new PlayerInteractEntityEvent(player(a[1]), entity(a[2])));
            break;
        case "hit":
            words(a, 3, 3);
            cancelled(new EntityDamageByEntityEvent(player(a[1]), entity(a[2])));
            break;
        case "break": {
            words(a, 3, 3);
            StandInPlayer p = player(a[1]);
            StandInEntity e = entity(a[2]);
            if (!(e instanceof Hanging)) {
                throw new IllegalArgumentException(a[2] + " does not hang");
            }
            if (!cancelled(new HangingBreakByEntityEvent((Hanging) e, p))) {
                entities.remove(a[2]);
                ((StandInWorld) e.getWorld()).entities.remove(e);
            }
            break;
        }
        case "world":
            words(a, 3, 3);
            player(a[1]).moveTo(world(a[2]));
            break;
        case "select": {
            words(a, 8, 8);
            StandInPlayer p = player(a[1]);
            worldEdit.setSelection(p, new Selection(at(p.getWorld(), a, 2).getLocation(),
                    at(p.getWorld(), a, 5).getLocation()));
            break;
        }
        case "growtree": {
            words(a, 5, 5);
            Block sapling = at(world(a[1]), a, 2);
            List<BlockState> grown = new ArrayList<>();
            for (int dy = 0; dy <= 4; dy++) {
                grown.add(new StandInWorld.State(sapling.getWorld().getBlockAt(sapling.getX(), sapling.getY() + dy,
                        sapling.getZ()), dy < 4 ? Material.LOG : Material.LEAVES));
            }
            if (!cancelled(new StructureGrowEvent(sapling.getLocation(), grown))) {
                for (BlockState s : grown) {
                    s.getBlock().setType(s.getType());
                }
            }
            break;
        }
        case "grow": {
            words(a, 6, 6);
            Block b = at(world(a[1]), a, 2);
            BlockState grown = new StandInWorld.State(b, material(a[5]));
            if (!cancelled(new BlockGrowEvent(b, grown))) {
                b.setType(grown.getType());
            }
            break;
        }
        case "wait":
            words(a, 2, 2);
            Thread.sleep(Long.parseLong(a[1]));
            break;
        case "stop":
            words(a, 1, 1);
            stop();
            break;
        default:
            throw new IllegalArgumentException("unknown line");
        }
    }

    private void command(CommandSender sender, String typed, String[] args) {
        String label = lower(typed);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command /" + label + ".");
            return;
        }
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage("You lack the permission " + command.getPermission() + " for /" + label + ".");
            return;
        }
        boolean done;
        try {
            done = command.getExecutor() != null && command.getExecutor().onCommand(sender, command, label, args);
        } catch (Throwable t) {
            error("/" + label + " failed", t);
            return;
        }
        if (!done && !command.getUsage().isEmpty()) {
            for (String usage : command.getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(usage);
            }
        }
    }

    /** Loads each argument as a plug-in, then runs the lines of standard input until stop or its end. */
    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        StandInServer server = new StandInServer(new File("").getAbsoluteFile(), System.out);
        for (String arg : args) {
            try {
                server.load(new File(arg));
            } catch (Exception e) {
                server.error("could not load " + arg, e);
            }
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !server.stopped; line = in.readLine()) {
            server.run(line);
        }
        server.stop();
        System.exit(0);
    }
}
