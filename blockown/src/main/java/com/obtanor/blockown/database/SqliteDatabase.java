/*
 * Stores block and entity owners in an SQLite file, world.db in the plugin folder, through a
 * HikariCP pool holding one connection. The constructor lets CachedDatabase build the cache, then
 * opens the pool and creates both tables if they are missing. Each create method takes a
 * connection from the pool and prepares statements on it, binding parameters from the Ownable or
 * action. Database then runs them and closes the statement's connection, which hands it back. With
 * one pooled connection, that close must happen before the next statement is created, or
 * getConnection waits for it.
 */
package com.obtanor.blockown.database;

import com.obtanor.blockown.Ownable;
import com.obtanor.blockown.OwnedBlock;
import com.obtanor.blockown.OwnedEntity;
import com.obtanor.blockown.User;
import com.obtanor.blockown.output.Output;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class SqliteDatabase extends CachedDatabase {

    /**
     * Created under the plugin folder; SQLite creates the file on first connection if it does not
     * exist.
     */
    private static final String FILENAME = "world.db";

    /**
     * Blocks are keyed by world name and coordinates, so a block has at most one owner row; the
     * owner column holds the 36-character player UUID string.
     */
    private static final String CREATE_BLOCK_TABLE_QUERY = String.format("CREATE TABLE IF NOT EXISTS %1$s (%2$s VARCHAR(50), %3$s INT, %4$s INT, %5$s INT, %6$s CHAR(36) NOT NULL, PRIMARY KEY (%2$s, %3$s, %4$s, %5$s));",
            BLOCK_TABLE, WORLD_COLUMN, X_COLUMN, Y_COLUMN, Z_COLUMN, PLAYER_ID_COLUMN);
    /**
     * Entities are keyed by their UUID alone. The world is stored but not matched in lookups, so
     * an entity that changed worlds keeps its owner.
     */
    private static final String CREATE_ENTITY_TABLE_QUERY = String.format("CREATE TABLE IF NOT EXISTS %1$s (%2$s VARCHAR(50) NOT NULL, %3$s CHAR(36), %4$s CHAR(36) NOT NULL, PRIMARY KEY (%3$s));",
            ENTITY_TABLE, WORLD_COLUMN, ENTITY_ID_COLUMN, PLAYER_ID_COLUMN);
    /**
     * Parameters are world, x, y, z, in that order; they form the primary key, so at most one row
     * can match.
     */
    private static final String GET_BLOCK_OWNER_QUERY = String.format("SELECT %1$s FROM %2$s WHERE %3$s=? AND %4$s=? AND %5$s=? AND %6$s=?;",
            PLAYER_ID_COLUMN, BLOCK_TABLE, WORLD_COLUMN, X_COLUMN, Y_COLUMN, Z_COLUMN);
    private static final String GET_ENTITY_OWNER_QUERY = String.format("SELECT %1$s FROM %2$s WHERE %3$s=?;",
            PLAYER_ID_COLUMN, ENTITY_TABLE, ENTITY_ID_COLUMN);
    /**
     * Deleting a row that isn't there changes nothing and raises no error, so unowning an unowned
     * block still counts as success.
     */
    private static final String UNOWN_BLOCK_QUERY = String.format("DELETE FROM %1$s WHERE %2$s=? AND %3$s=? AND %4$s=? AND %5$s=?;",
            BLOCK_TABLE, WORLD_COLUMN, X_COLUMN, Y_COLUMN, Z_COLUMN);
    private static final String UNOWN_ENTITY_QUERY = String.format("DELETE FROM %1$s WHERE %2$s=?;",
            ENTITY_TABLE, ENTITY_ID_COLUMN);
    /**
     * INSERT OR REPLACE overwrites the row with the same primary key, so owning an owned block
     * hands it to the new owner.
     */
    private static final String OWN_BLOCK_QUERY = String.format("INSERT OR REPLACE INTO %1$s(%2$s, %3$s, %4$s, %5$s, %6$s) VALUES(?, ?, ?, ?, ?);",
            BLOCK_TABLE, WORLD_COLUMN, X_COLUMN, Y_COLUMN, Z_COLUMN, PLAYER_ID_COLUMN);
    /**
     * The entity row is replaced as a whole, so its world column also takes the new value.
     */
    private static final String OWN_ENTITY_QUERY = String.format("INSERT OR REPLACE INTO %1$s(%2$s, %3$s, %4$s) VALUES(?, ?, ?);",
            ENTITY_TABLE, WORLD_COLUMN, ENTITY_ID_COLUMN, PLAYER_ID_COLUMN);
    /**
     * Removes every block row of the player, matched by UUID string; the entity query below does
     * the same for entities.
     */
    private static final String DROP_USER_BLOCK_QUERY = String.format("DELETE FROM %1$s WHERE %2$s=?;",
            BLOCK_TABLE, PLAYER_ID_COLUMN);
    private static final String DROP_USER_ENTITY_QUERY = String.format("DELETE FROM %1$s WHERE %2$s=?;",
            ENTITY_TABLE, PLAYER_ID_COLUMN);

    private final File pluginDataFolder;

    /**
     * Calling super first builds the cache without touching the database; createTables comes last
     * because it takes its connection from the pool built just before it.
     */
    public SqliteDatabase(Output output, File pluginFolder) throws SQLException, ClassNotFoundException {
        super(output, pluginFolder);
        this.pluginDataFolder = pluginFolder.getAbsoluteFile();

        HikariConfig config = new HikariConfig();
        config.setDataSourceClassName("org.sqlite.SQLiteDataSource");
        File file = new File(this.pluginDataFolder, FILENAME);
        config.addDataSourceProperty("url", "jdbc:sqlite:" + file.getPath());
        config.setConnectionTestQuery("SELECT 1;");
        // A single connection means every caller of the pool takes turns on the SQLite file.
        config.setMaximumPoolSize(1);
		// A NullPointerException here, as when no plugin named BlockOwn is loaded, is ignored and
		// the pool is built regardless.
		try {
			// load the SQLite data source through the plugin loader's class loader
			Plugin plugin = Bukkit.getPluginManager().getPlugin("BlockOwn");
			plugin.getPluginLoader().getClass().getClassLoader().loadClass("org.sqlite.SQLiteDataSource");
		} catch (NullPointerException e) {
		}
        connectionPool = new HikariDataSource(config);
        createTables();
    }

    @Override
    PreparedStatement[] createCreateTablesStatements() throws SQLException {
    	// Both statements share this one connection, so createTables commits them together and
    	// closes it once; a second getConnection before that close would wait on the single pooled
    	// connection.
    	Connection connection = getConnection();
        return new PreparedStatement[] {
	        connection.prepareStatement(CREATE_BLOCK_TABLE_QUERY),
	        connection.prepareStatement(CREATE_ENTITY_TABLE_QUERY)
        };
    }

    /**
     * Parameter order follows the WHERE clauses: world, x, y, z for blocks, and the entity UUID
     * for entities. Any other Ownable type throws IllegalArgumentException, which getDatabaseOwner
     * reports as absent.
     */
    @Override
    PreparedStatement createGetOwnerStatement(Ownable ownable) throws SQLException {
        PreparedStatement stmnt;
        // A connection is taken only after the type matches, so the exception branch below holds
        // no pooled connection.
        if (ownable instanceof OwnedBlock) {
            OwnedBlock block = (OwnedBlock) ownable;
            stmnt = getConnection().prepareStatement(GET_BLOCK_OWNER_QUERY);
            stmnt.setString(1, block.getWorldName());
            stmnt.setInt(2, block.getX());
            stmnt.setInt(3, block.getY());
            stmnt.setInt(4, block.getZ());
        } else if (ownable instanceof OwnedEntity) {
            OwnedEntity entity = (OwnedEntity) ownable;
            stmnt = getConnection().prepareStatement(GET_ENTITY_OWNER_QUERY);
            stmnt.setString(1, entity.getUniqueId().toString());
        } else {
            throw new IllegalArgumentException("Invalid Ownable type");
        }
        return stmnt;
    }

    /**
     * For own actions the player UUID is bound after the key columns; for entities the world comes
     * first, matching the column order of OWN_ENTITY_QUERY. Any action type other than UNOWN or
     * OWN is logged and yields null without taking a connection; drops are run through
     * createDropUserStatements instead.
     */
    @Override
    PreparedStatement createSetOwnerStatement(DatabaseAction databaseAction) throws SQLException {
        PreparedStatement stmnt;
        if (databaseAction.getActionType() == DatabaseAction.Type.UNOWN) {
            if (databaseAction.getOwnable() instanceof OwnedBlock) {
                OwnedBlock block = (OwnedBlock) databaseAction.getOwnable();
                stmnt = getConnection().prepareStatement(UNOWN_BLOCK_QUERY);
                stmnt.setString(1, block.getWorldName());
                stmnt.setInt(2, block.getX());
                stmnt.setInt(3, block.getY());
                stmnt.setInt(4, block.getZ());
            } else if (databaseAction.getOwnable() instanceof OwnedEntity) {
                OwnedEntity entity = (OwnedEntity) databaseAction.getOwnable();
                stmnt = getConnection().prepareStatement(UNOWN_ENTITY_QUERY);
                stmnt.setString(1, entity.getUniqueId().toString());
            } else {
                throw new IllegalArgumentException("Invalid Ownable type");
            }
        } else if (databaseAction.getActionType() == DatabaseAction.Type.OWN) {
            if (databaseAction.getOwnable() instanceof OwnedBlock) {
                OwnedBlock block = (OwnedBlock) databaseAction.getOwnable();
                stmnt = getConnection().prepareStatement(OWN_BLOCK_QUERY);
                stmnt.setString(1, block.getWorldName());
                stmnt.setInt(2, block.getX());
                stmnt.setInt(3, block.getY());
                stmnt.setInt(4, block.getZ());
                stmnt.setString(5, databaseAction.getUser().getUniqueId().toString());
            } else if (databaseAction.getOwnable() instanceof OwnedEntity) {
                OwnedEntity entity = (OwnedEntity) databaseAction.getOwnable();
                stmnt = getConnection().prepareStatement(OWN_ENTITY_QUERY);
                stmnt.setString(1, entity.getWorldName());
                stmnt.setString(2, entity.getUniqueId().toString());
                stmnt.setString(3, databaseAction.getUser().getUniqueId().toString());
            } else {
                throw new IllegalArgumentException("Invalid Ownable type");
            }
        } else {
            getOutput().printException(new IllegalArgumentException("Invalid DatabaseActionType"));
            return null;
        }
        return stmnt;
    }

	/**
	 * Both deletes share one connection, which dropDatabaseUserData closes once after running
	 * them; binding the same UUID string to each clears the player's blocks and entities.
	 */
	@Override
	PreparedStatement[] createDropUserStatements(User user) throws SQLException {
    	Connection connection = getConnection();
    	PreparedStatement stmnt1 = connection.prepareStatement(DROP_USER_BLOCK_QUERY);
        stmnt1.setString(1, user.getUniqueId().toString());
    	PreparedStatement stmnt2 = connection.prepareStatement(DROP_USER_ENTITY_QUERY);
        stmnt2.setString(1, user.getUniqueId().toString());
        return new PreparedStatement[] {
        		stmnt1,
        		stmnt2
        };
	}
}
