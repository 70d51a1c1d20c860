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

import org.apache.commons.lang.NullArgumentException;

/**
 * Database using MySql.
 */
public class MySqlDatabase extends CachedDatabase {

  /**
   * Each block has at most one owner row, because the key is world plus x, y and z. player_id
   * holds a UUID in its 36-character string form, which is 32 hex digits and 4 hyphens.
   */
  private static final String CREATE_BLOCK_TABLE_QUERY = String.format(
      "CREATE TABLE IF NOT EXISTS %1$s (%2$s VARCHAR(50), %3$s INT, %4$s INT, %5$s INT, "
          + "%6$s CHAR(36) NOT NULL, PRIMARY KEY (%2$s, %3$s, %4$s, %5$s));",
      BLOCK_TABLE, WORLD_COLUMN, X_COLUMN,
      Y_COLUMN, Z_COLUMN, PLAYER_ID_COLUMN);

  /**
   * The key is entity_id alone, so an entity has one row whatever world is stored with it.
   */
  private static final String CREATE_ENTITY_TABLE_QUERY = String.format(
      "CREATE TABLE IF NOT EXISTS %1$s (%2$s VARCHAR(50) NOT NULL, %3$s CHAR(36), %4$s CHAR(36) "
          + "NOT NULL, PRIMARY KEY (%3$s));",
      ENTITY_TABLE, WORLD_COLUMN,
      ENTITY_ID_COLUMN, PLAYER_ID_COLUMN);

  private static final String GET_BLOCK_OWNER_QUERY = String.format(
      "SELECT %1$s FROM %2$s WHERE %3$s=? AND %4$s=? AND %5$s=? AND %6$s=?;",
      PLAYER_ID_COLUMN, BLOCK_TABLE,
      WORLD_COLUMN, X_COLUMN,
      Y_COLUMN, Z_COLUMN);

  /**
   * Only entity_id must match, so an entity that changed worlds keeps its owner.
   */
  private static final String GET_ENTITY_OWNER_QUERY = String.format(
      "SELECT %1$s FROM %2$s WHERE %3$s=?;",
      PLAYER_ID_COLUMN, ENTITY_TABLE,
      ENTITY_ID_COLUMN);

  private static final String UNOWN_BLOCK_QUERY = String.format(
      "DELETE FROM %1$s WHERE %2$s=? AND %3$s=? AND %4$s=? AND %5$s=?;",
      BLOCK_TABLE, WORLD_COLUMN,
      X_COLUMN, Y_COLUMN, Z_COLUMN);

  private static final String UNOWN_ENTITY_QUERY = String.format("DELETE FROM %1$s WHERE %2$s=?;",
      ENTITY_TABLE,
      ENTITY_ID_COLUMN);

  /**
   * ON DUPLICATE KEY UPDATE lets owning an already owned block replace its owner instead of
   * failing on the primary key. SqliteDatabase gets the same result with INSERT OR REPLACE.
   */
  private static final String OWN_BLOCK_QUERY = String.format(
      "INSERT INTO %1$s(%2$s, %3$s, %4$s, %5$s, %6$s) VALUES(?, ?, ?, ?, ?) "
          + "ON DUPLICATE KEY UPDATE %2$s=VALUES(%2$s), %3$s=VALUES(%3$s), %4$s=VALUES(%4$s), "
          + "%5$s=VALUES(%5$s), %6$s=VALUES(%6$s);",
      BLOCK_TABLE,
      WORLD_COLUMN, X_COLUMN,
      Y_COLUMN, Z_COLUMN, PLAYER_ID_COLUMN);

  /**
   * A duplicate entity_id overwrites both the world and the owner, so re-owning an entity after it
   * changed worlds updates its stored world.
   */
  private static final String OWN_ENTITY_QUERY = String.format(
      "INSERT INTO %1$s(%2$s, %3$s, %4$s) VALUES(?, ?, ?) ON DUPLICATE KEY UPDATE %2$s=VALUES(%2$s), "
          + "%3$s=VALUES(%3$s), %4$s=VALUES(%4$s);",
      ENTITY_TABLE,
      WORLD_COLUMN, ENTITY_ID_COLUMN,
      PLAYER_ID_COLUMN);

  /**
   * Dropping a user needs this and DROP_USER_ENTITY_QUERY, one for each table.
   */
  private static final String DROP_USER_BLOCK_QUERY = String.format("DELETE FROM %1$s WHERE %2$s=?;",
      BLOCK_TABLE, PLAYER_ID_COLUMN);

  private static final String DROP_USER_ENTITY_QUERY = String.format("DELETE FROM %1$s WHERE %2$s=?;",
      ENTITY_TABLE, PLAYER_ID_COLUMN);

  /**
   * Builder for MySqlDatabases. Lets the programmer choose how to connect to the database.
   */
  public static class Builder {

    private final Output output;
    /**
     * These are the defaults used for any setter not called. userName and password stay null
     * unless set, and go to Hikari as they are.
     */
    private File pluginFolder = new File("plugins/BlockOwn");
    private String host = "localhost";
    private int port = 3306;
    private String databaseName = "BlockOwn";
    private String userName = null;
    private String password = null;

    /**
     * Constructor with required instance fields.
     *
     * @param output An Output to get the log printed to. Can't be null.
     */
    public Builder(Output output) {
      if (output == null) {
        throw new NullArgumentException("output");
      }
      this.output = output;
    }

    /**
     * Set the plugin folder.
     *
     * @param pluginFolder The folder. Can't be null.
     * @return this builder
     */
    public Builder pluginFolder(File pluginFolder) {
      if (pluginFolder == null) {
        throw new NullArgumentException("pluginFolder");
      }
      this.pluginFolder = pluginFolder;
      return this;
    }

    /**
     * Which host the database is connected to.
     *
     * @param host The host name
     * @return this builder
     */
    public Builder host(String host) {
      if (host == null) {
        throw new NullArgumentException("host");
      }
      this.host = host;
      return this;
    }

    /**
     * Which port the MySQL service listens to.
     *
     * @param port The port number
     * @return this builder
     */
    public Builder port(int port) {
      // The port is not range-checked here. A bad value only fails when build() connects.
      this.port = port;
      return this;
    }

    /**
     * Which database to use. If you want to share the database with another plugin, make sure that no
     * table names conflict with the ones used by this plugin (block_table and entity_table).
     *
     * @param databaseName The database to use
     * @return this builder
     */
    public Builder database(String databaseName) {
      if (databaseName == null) {
        throw new NullArgumentException("databaseName");
      }
      this.databaseName = databaseName;
      return this;
    }

    /**
     * The user name for connecting.
     *
     * @param userName The user name
     * @return this builder
     */
    public Builder user(String userName) {
      if (userName == null) {
        throw new NullArgumentException("userName");
      }
      this.userName = userName;
      return this;
    }

    /**
     * The password for connecting.
     *
     * @param password The password
     * @return this builder
     */
    public Builder password(String password) {
      if (password == null) {
        throw new NullArgumentException("password");
      }
      this.password = password;
      return this;
    }

    /**
     * Build a new instance. This builder may be reused to create multiple instances.
     *
     * @return The built MySqlDatabase instance.
     * @throws ClassNotFoundException If the MySQL driver cannot be found.
     * @throws SQLException           If there is a general problem connecting to the database.
     */
    public MySqlDatabase build() throws ClassNotFoundException, SQLException {
      if (host == null) {
        throw new NullArgumentException("host");
      }
      // Every call opens a new connection pool, so two builds from one builder give two
      // independent pools.
      return new MySqlDatabase(output, pluginFolder, host, port, databaseName, userName, password);
    }
  }

  /**
   * Constructor with full parameter list.
   *
   * @param output       The output for log output. Can't be null.
   * @param pluginFolder The plugin folder
   * @param host         The host that the database is running on.
   * @param port         The port number to connect to
   * @param databaseName The database name to use
   * @param username     The user name to connect as
   * @param password     The password for this user
   * @throws SQLException If there is a problem connecting to the database
   */
  private MySqlDatabase(Output output, File pluginFolder, String host, int port, String databaseName,
      String username, String password) throws SQLException, ClassNotFoundException {
    // connectionPool must be assigned before createTables(), because the create statements are
    // prepared through getConnection().
    super(output, pluginFolder);
    connectionPool = connect(host, port, databaseName, username, password);
    createTables();
  }

  /**
   * Connect to a MySQL instance.
   *
   * @param host         The host
   * @param port         The port
   * @param databaseName The database to connect to (which should exist already)
   * @param username     Which user to connect as
   * @param password     The password for the user
   * @return The connection pool
   */
  private HikariDataSource connect(String host, int port, String databaseName, String username, String password)
      throws SQLException {
    HikariConfig config = new HikariConfig();
    // The driver is named by its data source class, so the JDBC URL goes in as a data source
    // property, not through setJdbcUrl.
    config.setDataSourceClassName("com.mysql.jdbc.jdbc2.optional.MysqlDataSource");
    config.setUsername(username);
    config.setPassword(password);
    config.addDataSourceProperty("url", "jdbc:mysql://" + host + ":" + port + "/" + databaseName);
    // Every method below prepares a fresh statement per call. Connector/J's statement cache lets
    // repeats reuse the parsed form: up to 250 statements, each at most 2048 characters of SQL.
    config.addDataSourceProperty("cachePrepStmts", "true");
    config.addDataSourceProperty("prepStmtCacheSize", "250");
    config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
    return new HikariDataSource(config);
  }


  @Override
  PreparedStatement[] createCreateTablesStatements() throws SQLException {
    // Both create statements come from the same connection.
    Connection connection = getConnection();
    return new PreparedStatement[]{
        connection.prepareStatement(CREATE_BLOCK_TABLE_QUERY),
        connection.prepareStatement(CREATE_ENTITY_TABLE_QUERY)
    };
  }

  /**
   * Parameters are bound in placeholder order: world, then x, y, z for blocks, or the entity id
   * for entities.
   */
  @Override
  PreparedStatement createGetOwnerStatement(Ownable ownable) throws SQLException {
    PreparedStatement stmnt;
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
      // UUIDs are bound as their 36-character string form to match the CHAR(36) columns.
      stmnt.setString(1, entity.getUniqueId().toString());
    } else {
      // Only blocks and entities map to a table. Any other Ownable is rejected.
      throw new IllegalArgumentException("Invalid Ownable type");
    }
    return stmnt;
  }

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
        // The owner is stored as the user's UUID string, the only value the conflict update
        // changes in practice.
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

  @Override
  PreparedStatement[] createDropUserStatements(User user) throws SQLException {
    Connection connection = getConnection();
    // Both statements are bound to the same user id string.
    PreparedStatement stmnt1 = connection.prepareStatement(DROP_USER_BLOCK_QUERY);
    stmnt1.setString(1, user.getUniqueId().toString());
    PreparedStatement stmnt2 = connection.prepareStatement(DROP_USER_ENTITY_QUERY);
    stmnt2.setString(1, user.getUniqueId().toString());

    return new PreparedStatement[]{stmnt1, stmnt2};
  }
}
