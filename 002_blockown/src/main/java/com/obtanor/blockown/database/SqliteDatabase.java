/*
 * Stores block and entity ownership in an SQLite file in the plugin folder. The constructor sets
 * up a Hikari pool with one connection to world.db and then creates both tables. The overrides
 * only prepare statements and bind their parameters, from an Ownable, a DatabaseAction or a User;
 * they never execute them. Blocks are keyed by world plus x, y and z, and entities by their id
 * alone.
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

/**
 * Database using SQLite. File "world.db" is generated in the plugin folder.
 */
public class SqliteDatabase extends CachedDatabase {
  /**
   * Joined onto the absolute plugin folder in the constructor to form the JDBC url.
   */
  private static final String FILENAME = "world.db";

  /**
   * The primary key is world plus x, y and z, so a block position holds at most one owner row;
   * player_id holds the 36-character text form of a UUID.
   */
  private static final String CREATE_BLOCK_TABLE_QUERY = String.format(
      "CREATE TABLE IF NOT EXISTS %1$s (%2$s VARCHAR(50), %3$s INT, %4$s INT, %5$s INT, "
          + "%6$s CHAR(36) NOT NULL, PRIMARY KEY (%2$s, %3$s, %4$s, %5$s));",
      "block_table", "world", "x",
      "y", "z", "player_id");

  /**
   * Only entity_id is the key: the world is stored but is not part of the key, so one entity has
   * one row whatever its world.
   */
  private static final String CREATE_ENTITY_TABLE_QUERY = String.format(
      "CREATE TABLE IF NOT EXISTS %1$s (%2$s VARCHAR(50) NOT NULL, %3$s CHAR(36), %4$s CHAR(36) "
          + "NOT NULL, PRIMARY KEY (%3$s));",
      "entity_table", "world",
      "entity_id", "player_id");

  private static final String GET_BLOCK_OWNER_QUERY = String.format(
      "SELECT %1$s FROM %2$s WHERE %3$s=? AND %4$s=? AND %5$s=? AND %6$s=?;",
      "player_id", "block_table",
      "world", "x",
      "y", "z");

  /**
   * Only entity_id must match, so the world an entity is in does not affect the lookup.
   */
  private static final String GET_ENTITY_OWNER_QUERY = String.format(
          "SELECT %1$s FROM %2$s WHERE %3$s=?;",
          "player_id", "entity_table",
          "entity_id");

  private static final String UNOWN_BLOCK_QUERY = String.format(
      "DELETE FROM %1$s WHERE %2$s=? AND %3$s=? AND %4$s=? AND %5$s=?;",
      "block_table", "world",
      "x", "y", "z");

  private static final String UNOWN_ENTITY_QUERY = String.format("DELETE FROM %1$s WHERE %2$s=?;",
      "entity_table",
      "entity_id");

  /**
   * INSERT OR REPLACE makes SQLite drop any row with the same world and coordinates before
   * inserting, so owning an owned block moves it to the new owner instead of failing on the key.
   */
  private static final String OWN_BLOCK_QUERY = String.format(
      "INSERT OR REPLACE INTO %1$s(%2$s, %3$s, %4$s, %5$s, %6$s) VALUES(?, ?, ?, ?, ?);",
      "block_table",
      "world", "x",
      "y", "z", "player_id");

  /**
   * As for blocks, but the conflict is on entity_id, and the stored world is overwritten with the
   * new one.
   */
  private static final String OWN_ENTITY_QUERY = String.format(
      "INSERT OR REPLACE INTO %1$s(%2$s, %3$s, %4$s) VALUES(?, ?, ?);",
      "entity_table",
      "world", "entity_id",
      "player_id");

  /**
   * Removes every block row owned by one player id; paired with the entity query below.
   */
  private static final String DROP_USER_BLOCK_QUERY = String.format("DELETE FROM %1$s WHERE %2$s=?;",
      "block_table", "player_id");

  private static final String DROP_USER_ENTITY_QUERY = String.format("DELETE FROM %1$s WHERE %2$s=?;",
      "entity_table", "player_id");

  private final File pluginDataFolder;


  /**
   * Constructor.
   *
   * @param output       The output for log output
   * @param pluginFolder The plugin folder
   * @throws SQLException           If there is a problem connecting to the database
   * @throws ClassNotFoundException If the SQLite driver cannot be found
   */
  public SqliteDatabase(Output output, File pluginFolder) throws SQLException, ClassNotFoundException {
    super(output, pluginFolder);
    // An absolute folder keeps the url independent of the working directory.
    pluginDataFolder = pluginFolder.getAbsoluteFile();
    HikariConfig config = new HikariConfig();
    config.setDataSourceClassName("org.sqlite.SQLiteDataSource");
    File file = new File(pluginDataFolder, FILENAME);
    // For a folder /srv/plugins/BlockOwn this gives jdbc:sqlite:/srv/plugins/BlockOwn/world.db.
    config.addDataSourceProperty("url", "jdbc:sqlite:" + file.getPath());
    config.setConnectionTestQuery("SELECT 1;");
    // At most one connection is pooled, so all statements go through the same SQLite connection.
    config.setMaximumPoolSize(1);
    
    // Loads the SQLite driver class through the class loader of the plugin's loader. If no plugin
    // named BlockOwn is registered, getPlugin returns null, and the resulting NullPointerException
    // is swallowed so construction goes on.
    try {
      Plugin plugin = Bukkit.getPluginManager().getPlugin("BlockOwn");
      ClassLoader classLoader = plugin.getPluginLoader().getClass().getClassLoader();
      classLoader.loadClass("org.sqlite.SQLiteDataSource");
    } catch (NullPointerException e) {
      // Plugin not available, skip preloading the driver class
    }
    
    // The pool is assigned before createTables runs, because the table statements are prepared
    // through a connection.
    connectionPool = new HikariDataSource(config);
    createTables();
  }

  @Override
  PreparedStatement[] createCreateTablesStatements() throws SQLException {
    // Both statements come from one connection and take no parameters; the block table comes
    // first.
    Connection connection = getConnection();
    PreparedStatement[] stmnts = new PreparedStatement[]{
        connection.prepareStatement(CREATE_BLOCK_TABLE_QUERY),
        connection.prepareStatement(CREATE_ENTITY_TABLE_QUERY)
    };

    return stmnts;
  }

  /**
   * Parameters are bound in placeholder order: world, then x, y, z for blocks, or the entity id
   * for entities.
   */
  @Override
  PreparedStatement createGetOwnerStatement(Ownable ownable) throws SQLException {
    PreparedStatement stmnt;
    // The branch is chosen by runtime type, and any other Ownable throws. A block in "world" at
    // (10, 64, -3) binds "world", 10, 64 and -3 to placeholders 1 to 4.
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

  @Override
  PreparedStatement createSetOwnerStatement(DatabaseAction databaseAction) throws SQLException {
    PreparedStatement stmnt;
    // UNOWN prepares a delete and OWN prepares an upsert. Any other action type is logged and
    // yields null rather than an exception.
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
        // The owner's UUID string fills the fifth placeholder, player_id.
        stmnt.setString(5, databaseAction.getUser().getUniqueId().toString());

      } else if (databaseAction.getOwnable() instanceof OwnedEntity) {
        OwnedEntity entity = (OwnedEntity) databaseAction.getOwnable();
        stmnt = getConnection().prepareStatement(OWN_ENTITY_QUERY);
        // The binding order world, entity id, player id follows the column list of
        // OWN_ENTITY_QUERY.
        stmnt.setString(1, entity.getWorldName());
        stmnt.setString(2, entity.getUniqueId().toString());
        stmnt.setString(3, databaseAction.getUser().getUniqueId().toString());

      } else {
        throw new IllegalArgumentException("Invalid Ownable type");
      }
    } else {
      // The caller receives null here and must handle it.
      getOutput().printException(new IllegalArgumentException("Invalid DatabaseActionType"));
      return null;
    }
    return stmnt;
  }

  @Override
  PreparedStatement[] createDropUserStatements(User user) throws SQLException {
    // Returns the block delete and then the entity delete, both bound to the same player UUID
    // string.
    Connection connection = getConnection();
    PreparedStatement stmnt1 = connection.prepareStatement(DROP_USER_BLOCK_QUERY);
    stmnt1.setString(1, user.getUniqueId().toString());
    PreparedStatement stmnt2 = connection.prepareStatement(DROP_USER_ENTITY_QUERY);
    stmnt2.setString(1, user.getUniqueId().toString());

    return new PreparedStatement[]{stmnt1, stmnt2};
  }
}
