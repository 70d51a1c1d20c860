/*
 * Base for the plug-in tests. Each test gets a fresh temporary folder, starts a StandInServer
 * there with the plug-in loaded from target/classes, and feeds it script lines, while everything
 * printed goes to one in-memory stream. run and its helpers return only the lines their own
 * commands printed, after the database's queued work is drained. The owner helpers read the
 * plug-in's database directly.
 */
package com.obtanor.blockown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.common.base.Optional;
import com.obtanor.blockown.database.Database;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Runs the real plug-in on the stand-in server, fed the same lines a user types.
 */
abstract class PluginTest {

    @TempDir
    File dir;
    StandInServer server;
    BlockOwn plugin;
    private ByteArrayOutputStream out;

    /** Starts the server with the plug-in; the lines, if any, are its config.yml. */
    void start(String... config) throws Exception {
        // With no lines, no config.yml is written here, and one written by an earlier start in the
        // same folder is kept; that is how restart keeps the test's config.
        if (config.length > 0) {
            File folder = new File(dir, "plugins/BlockOwn");
            folder.mkdirs();
            Files.write(new File(folder, "config.yml").toPath(), Arrays.asList(config));
        }
        // A new stream on each start, so after a restart the printed lines count from zero again.
        out = new ByteArrayOutputStream();
        server = new StandInServer(dir, new PrintStream(out, true, "UTF-8"));
        plugin = (BlockOwn) server.load(new File("target/classes"));
    }

    void restart() throws Exception {
        server.stop();
        start();
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the lines, lets the database finish their work, and gives what they printed. */
    List<String> run(String... lines) throws Exception {
        // Counted before running, so the result holds only the lines these commands added.
        int from = printed().size();
        for (String line : lines) {
            server.run(line);
        }
        drain();
        List<String> printed = printed();
        // Copied, because subList is only a view of the list.
        return new ArrayList<>(printed.subList(from, printed.size()));
    }

    /** Like run, for lines whose output doesn't matter. */
    void given(String... lines) throws Exception {
        run(lines);
    }

    /** Waits until a line is printed that starts with the prefix, as from the selection thread. */
    String awaitLine(String prefix) throws Exception {
        // Polls up to 100 times at 50 ms, about five seconds in all. The whole output is searched,
        // so a prefix printed earlier matches at once.
        for (int i = 0; i < 100; i++) {
            for (String line : printed()) {
                if (line.startsWith(prefix)) {
                    drain();
                    return line;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing printed starting with " + prefix);
    }

    /** Runs the line while another program holds world.db locked for four seconds. */
    void runWhileDatabaseLocked(String line) throws Exception {
        try (Connection other = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "plugins/BlockOwn/world.db"));
                Statement statement = other.createStatement()) {
            statement.execute("BEGIN EXCLUSIVE");
            // The deadline is set before the line runs, so the lock lasts four seconds in all; max
            // keeps the sleep from going negative if the line took longer.
            long until = System.currentTimeMillis() + 4000;
            server.run(line);
            Thread.sleep(Math.max(0, until - System.currentTimeMillis()));
            statement.execute("COMMIT");
        }
        // Drained only after COMMIT, once the waiting plug-in can write.
        drain();
    }

    private void drain() throws Exception {
        // getDeclaredMethod finds the method only if Database itself declares it, and
        // setAccessible lets the call pass its access modifier.
        Method reset = Database.class.getDeclaredMethod("resetThreadPool");
        reset.setAccessible(true);
        reset.invoke(plugin.database);
    }

    private List<String> printed() throws Exception {
        List<String> lines = new ArrayList<>();
        for (String line : out.toString("UTF-8").split("\n")) {
            // INFO and WARNING log lines are dropped, leaving player messages and lines such as
            // cancelled.
            if (!line.isEmpty() && !line.startsWith("[INFO]") && !line.startsWith("[WARNING]")) {
                lines.add(line);
            }
        }
        return lines;
    }

    static User user(String name) {
        // A given name always yields the same UUID, so expected owners can be built without asking
        // the server.
        return User.getInstance(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    static UUID entity(String label) {
        return UUID.nameUUIDFromBytes(("Entity:" + label).getBytes(StandardCharsets.UTF_8));
    }

    Optional<User> owner(int x, int y, int z) {
        return plugin.database.getOwner(OwnedBlock.newInstance("world", x, y, z));
    }

    Optional<User> owner(String label) {
        return plugin.database.getOwner(OwnedEntity.newInstance(entity(label), "world"));
    }

    void assertOwner(String name, int x, int y, int z) {
        assertEquals(Optional.of(user(name)), owner(x, y, z), "owner of " + x + " " + y + " " + z);
    }

    void assertUnowned(int x, int y, int z) {
        assertFalse(owner(x, y, z).isPresent(), x + " " + y + " " + z + " is owned");
    }
}
