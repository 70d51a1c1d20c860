/*
 * Checks that Database.getOwnings yields every stored owning, each rendered as the ownable's text
 * plus its owner. ownSomeThings creates two block owners and three entity owners, and
 * expectedOwnings builds the same strings independently for comparison.
 */
package com.obtanor.blockown;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.base.Optional;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Database.getOwnings on SQLite and MySQL, and MySQL as the store.
 */
class DatabaseTest extends PluginTest {

    /**
     * Config lines that point the store at the local test database; they stay in config.yml across
     * a restart.
     */
    private static final String[] MYSQL = {"database:", "  type: mysql", "  host: 127.0.0.1", "  port: 3306",
            "  name: test", "  user: root", "  password: ''"};

    @Test
    void getOwningsListsEveryBlockAndEntityOwning() throws Exception {
        start();
        ownSomeThings();
        assertEquals(expectedOwnings(), ownings());
        // Asked twice, so a second getOwnings call must give the same set again.
        assertEquals(expectedOwnings(), ownings());
    }

    @Test
    void withMysqlTheOwningsGoToMariadb() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
                Statement statement = connection.createStatement()) {
            // Drops the plug-in's two tables so that rows from an earlier run can't enter the set.
            statement.executeUpdate("DROP TABLE IF EXISTS block_table, entity_table");
        }
        start(MYSQL);
        ownSomeThings();
        // After the restart, the owner is read back from the MySQL tables.
        restart();
        assertOwner("alice", 0, 64, 0);
        assertEquals(expectedOwnings(), ownings());
    }

    private void ownSomeThings() throws Exception {
        given("join alice", "join bob", "place alice STONE 0 64 0", "place bob DIRT 1 64 0",
                "hang alice PAINTING picture 0 65 0", "hang bob ITEM_FRAME frame 1 65 0", "hang bob PAINTING other 2 65 0");
    }

    private Set<String> expectedOwnings() {
        Set<String> expected = new HashSet<>();
        expected.add(OwnedBlock.newInstance("world", 0, 64, 0) + " " + user("alice"));
        expected.add(OwnedBlock.newInstance("world", 1, 64, 0) + " " + user("bob"));
        expected.add(OwnedEntity.newInstance(entity("picture"), "world") + " " + user("alice"));
        expected.add(OwnedEntity.newInstance(entity("frame"), "world") + " " + user("bob"));
        expected.add(OwnedEntity.newInstance(entity("other"), "world") + " " + user("bob"));
        return expected;
    }

    private Set<String> ownings() throws Exception {
        Set<String> ownings = new HashSet<>();
        Iterator<OwningState> iterator = plugin.database.getOwnings();
        while (iterator.hasNext()) {
            OwningState state = iterator.next();
            // Null entries from the iterator are skipped, and owner.get() expects every other
            // entry to have an owner.
            if (state != null) {
                Optional<User> owner = state.getOwner();
                ownings.add(state.getOwnable() + " " + owner.get());
            }
        }
        return ownings;
    }
}
