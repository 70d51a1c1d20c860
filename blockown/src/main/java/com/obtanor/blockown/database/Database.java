package com.obtanor.blockown.database;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.obtanor.blockown.Ownable;
import com.obtanor.blockown.OwningState;
import com.obtanor.blockown.User;
import com.obtanor.blockown.output.Output;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Base store for ownership. It runs DatabaseActions on a cached thread pool and uses a
 * HikariDataSource that subclasses assign. Every instance registers a JVM shutdown hook that calls
 * disable().
 */
public abstract class Database implements AutoCloseable {

    static final String PLAYER_ID_COLUMN = "player_id";
    static final String WORLD_COLUMN = "world";
    static final String ENTITY_ID_COLUMN = "entity_id";
    static final String X_COLUMN = "x";
    static final String Y_COLUMN = "y";
    static final String Z_COLUMN = "z";

    static final String BLOCK_TABLE = "block_table";
    static final String ENTITY_TABLE = "entity_table";

    @VisibleForTesting
    ExecutorService threadPool;
    
    
    final Output output;
    
    HikariDataSource connectionPool;

    Database(Output output) {
        this.output = output;
        threadPool = Executors.newCachedThreadPool();
        Runtime.getRuntime().addShutdownHook(
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Database.this.disable();
                    }
                }, "Database shutdown thread"));
    }

    Output getOutput() {
        return output;
    }

    public void enqueue(DatabaseAction databaseAction) {
        try {
            threadPool.execute(new DatabaseOperation(this, databaseAction));
        } catch (RejectedExecutionException e) {
            getOutput().printConsole("Couldn't execute DatabaseAction");
        }
    }

    public Optional<User> getOwner(Ownable ownable) {
        try {
            return getDatabaseOwner(ownable);
        } catch (SQLException e) {
            return Optional.absent();
        }
    }

    ExecutorService getThreadPool() {
        return threadPool;
    }

    public Iterator<OwningState> getOwnings() throws SQLException {
        return  new OwningIterator(getConnection().createStatement());
    }

    /**
     * Stops accepting actions and waits up to 10 seconds for running ones. close() then interrupts
     * anything still running. An interrupt ends the wait early.
     */
    public void disable() {
        threadPool.shutdown();
        getOutput().debugMessage("Waiting for database actions termination");
        try {
            threadPool.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
        close();
    }

    /**
     * Requires at least one statement, all sharing one connection. Autocommit is turned off on it,
     * and everything is committed together at the end; the connection is closed also when a
     * statement fails.
     */
    void createTables() throws SQLException {
        Connection connection = null;
        try {
            for (PreparedStatement stmnt : createCreateTablesStatements()) {
                connection = stmnt.getConnection();
                connection.setAutoCommit(false);
                stmnt.executeUpdate();
            }
            connection.commit();
        } finally {
            if (connection != null)
                connection.close();
        }
    }

    /**
     * Returns absent when no row exists, on a stored id that UUID.fromString rejects, and on an
     * unsupported Ownable type. SQL errors are thrown, so the cache does not keep them as absent.
     * The finally block returns the connection to the pool, which SqliteDatabase limits to one
     * connection.
     */
    Optional<User> getDatabaseOwner(Ownable ownable) throws SQLException {
    	PreparedStatement stmnt = null;
        try {
            stmnt = createGetOwnerStatement(ownable);
            ResultSet rs = stmnt.executeQuery();
            if (rs.next()) {
                User owner = User.getInstance(UUID.fromString(rs.getString(PLAYER_ID_COLUMN)));
                return Optional.of(owner);
            }
            return Optional.absent();
        } catch (SQLException e) {
            getOutput().printException("Couldn't retrieve owner of ownable " + ownable, e);
            throw e;
        } catch (IllegalArgumentException e) {
            getOutput().printException("Couldn't retrieve owner of ownable " + ownable, e);
            return Optional.absent();
        } finally {
        	try {
        		if(stmnt != null)
        			stmnt.getConnection().close();
        	} catch (SQLException e) {
                getOutput().printException("Couldn't retrieve owner of ownable " + ownable, e);
        	}
        }
    }

    /**
     * Every call counts one attempt on the action. An SQL failure gives the connection back and
     * recurses, and the action gives up with false at every fifth attempt, so a later call on the
     * same action tries again.
     */
    boolean setDatabaseOwner(DatabaseAction databaseAction) {
        PreparedStatement stmnt = null;
        try {
        	if(databaseAction.addAttempt() % 5 == 0)
        		return false;
            stmnt = createSetOwnerStatement(databaseAction);

            stmnt.executeUpdate();
            stmnt.getConnection().close();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            getOutput().printException(e);
            System.out.println("[DEBUG] SQL-State: " + e.getSQLState());
            try {
                if (stmnt != null)
                    stmnt.getConnection().close();
            } catch (SQLException e1) {
                getOutput().printException(e1);
            }
            // retry until the attempt limit above is reached
            return setDatabaseOwner(databaseAction);
        }
    }

    abstract PreparedStatement createSetOwnerStatement(DatabaseAction databaseAction) throws SQLException;

    abstract PreparedStatement createGetOwnerStatement(Ownable ownable) throws SQLException;

    abstract PreparedStatement[] createCreateTablesStatements() throws SQLException;
    
    abstract PreparedStatement[] createDropUserStatements(User user) throws SQLException;

    /**
     * Runs every drop statement, then closes their connection, also when one fails. SQL errors are
     * logged and not rethrown.
     */
    void dropDatabaseUserData(@Nonnull User user) {
        Connection connection = null;
        try {
            for(PreparedStatement stmnt: createDropUserStatements(user)) {
                connection = stmnt.getConnection();
                stmnt.executeUpdate();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            getOutput().printException("Exception while dropping the owning data for " + user.getName(), e);
        } finally {
            try {
                if (connection != null)
                    connection.close();
            } catch (SQLException e) {
                getOutput().printException("Exception while dropping the owning data for " + user.getName(), e);
            }
        }
    }

    @Override
    public void close() {
        // connectionPool must already be assigned by the subclass. shutdownNow interrupts running
        // actions.
        threadPool.shutdownNow();
        connectionPool.close();
    }

    /**
     * Drains the current pool for up to 10 seconds, then replaces it, so enqueue works again after
     * a shutdown.
     */
    @VisibleForTesting
    void resetThreadPool() {
    	threadPool.shutdown();
        try {
			threadPool.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			System.out.println("ThreadPool termination waiting interrupted.");
		}
        threadPool = Executors.newCachedThreadPool();
    }
    
    Connection getConnection() throws SQLException {
    	return connectionPool.getConnection();
    }
}
