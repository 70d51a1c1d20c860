package com.obtanor.blockown.database;

import com.google.common.base.Optional;
import com.obtanor.blockown.Ownable;
import com.obtanor.blockown.OwnedBlock;
import com.obtanor.blockown.OwnedEntity;
import com.obtanor.blockown.OwningState;
import com.obtanor.blockown.User;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.UUID;

/**
 * Iterator for OwningState instances.
 */
class OwningIterator implements Iterator<OwningState> {
  /**
   * One Statement serves both queries. Block rows are read first (state 0), then entity rows
   * (state 1); state 2 means finished.
   */
  private final Statement stmnt;
  private ResultSet rs;

  // possible states: iterating through blocks (0), iterating through entities (1), and iterator
  // that has reached the end of all elements (2);
  private int state = 0;

  OwningIterator(Statement stmnt) {
    this.stmnt = stmnt;
    rs = getBlockOwnings();
    if (rs == null) {
      rs = getEntityOwnings();
    }
  }

  /**
   * Get a ResultSet object for all block Ownings in the plugin database. This method is thread-safe.
   *
   * @return The ResultSet object or null if an error occurred
   */
  private synchronized ResultSet getBlockOwnings() {
    try {
      String query = "SELECT * \n"
          + "FROM block_table;";
      // Running a new query on this Statement closes the ResultSet it returned before. So the
      // block results must be used up before the entity query runs.
      return stmnt.executeQuery(query);
    } catch (SQLException e) {
      return null;
    }
  }

  /**
   * Get a ResultSet object for all entity Ownings in the plugin database. This method is
   * thread-safe.
   *
   * @return The ResultSet object or null if an error occurred
   */
  private synchronized ResultSet getEntityOwnings() {
    try {
      String query = "SELECT * \n"
          + "FROM entity_table;";
      return stmnt.executeQuery(query);
    } catch (SQLException e) {
      return null;
    }
  }

  @Override
  protected void finalize() throws Throwable {
    if (stmnt != null) {
      stmnt.getConnection().close();
    }
  }

  @Override
  public synchronized boolean hasNext() {
    return state < 2;
  }

  /**
   * Gives null instead of throwing when finished or on an SQLException, so callers must check for
   * null. When the block rows run out, the same call goes on to return the first entity row.
   */
  @Override
  public synchronized OwningState next() {
    if (state == 2) {
      return null;
    }

    if (state == 0 && rs == null) {

      rs = getEntityOwnings();
      state++;

      if (rs == null) {
        state++;
        return null;
      }
    }

    try {
      if (state == 0) {
        if (rs.next()) {
          // Read the ResultSet
          String worldName = rs.getString(Database.WORLD_COLUMN);
          int x = rs.getInt(Database.X_COLUMN);
          int y = rs.getInt(Database.Y_COLUMN);
          int z = rs.getInt(Database.Z_COLUMN);
          // A player_id that is not a valid UUID string makes UUID.fromString throw
          // IllegalArgumentException, which is not caught here.
          UUID id = UUID.fromString(rs.getString(Database.PLAYER_ID_COLUMN));

          // Generate an OwningState object
          Ownable ownable = OwnedBlock.newInstance(worldName, x, y, z);
          User user = User.getInstance(id);
          return new OwningState(ownable, Optional.of(user));

        } else {
          rs = getEntityOwnings();
          state++;
          if (rs == null) {
            state++;
            stmnt.getConnection().close();
            return null;
          }
        }
      }

      if (state == 1) {
        if (rs.next()) {
          // Read the ResultSet
          String worldName = rs.getString(Database.WORLD_COLUMN);
          UUID entityId = UUID.fromString(rs.getString(Database.ENTITY_ID_COLUMN));
          UUID playerId = UUID.fromString(rs.getString(Database.PLAYER_ID_COLUMN));

          // Generate an OwningState object
          Ownable ownable = OwnedEntity.newInstance(entityId, worldName);
          User user = User.getInstance(playerId);
          return new OwningState(ownable, Optional.of(user));

        } else {
          // No new elements
          state++;
          stmnt.getConnection().close();
          return null;
        }
      }

      stmnt.getConnection().close();
      return null;
    } catch (SQLException e) {
      return null;
    }
  }

  @Override
  public void remove() {
    // The iterator is read-only. Ownings are changed through the database, not through here.
    throw new IllegalStateException("Can't remove elements through read-only iterator");
  }
}
