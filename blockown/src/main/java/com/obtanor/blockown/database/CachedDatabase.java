/*
 * Puts a CacheAccessor in front of the database, so owner lookups go through the cache, while
 * enqueued actions run on the inherited thread pool as CachedDatabaseOperation tasks.
 * flushDatabase writes a whole map of ownings to the store, and close stops the cache's scheduler
 * before the pools.
 */
package com.obtanor.blockown.database;

import com.google.common.base.Optional;
import com.obtanor.blockown.Ownable;
import com.obtanor.blockown.User;
import com.obtanor.blockown.output.Output;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import javax.annotation.Nonnull;

public abstract class CachedDatabase extends Database {

    final CacheAccessor cache;
    
    /**
     * Builds the cache before a subclass sets up its connection pool, which works because the
     * accessor runs no query while constructing.
     */
    CachedDatabase(Output output, File pluginFolder) {
        super(output);
        this.cache = new CacheAccessor(this, pluginFolder);
    }
    
    @Override
    public Optional<User> getOwner(@Nonnull Ownable ownable) {
        return cache.getOwner(ownable);
    }
    
    @Override
    public void enqueue(DatabaseAction databaseAction) {
        try {
            getThreadPool().execute(new CachedDatabaseOperation(this, databaseAction));
        } catch (RejectedExecutionException e) {
            getOutput().printConsole("Couldn't execute DatabaseAction");
        }
    }

    /**
     * Absent values become unown actions and present ones own actions. Each written entry is
     * removed, so on a failure the method returns false and the map keeps only the unwritten
     * entries: with three entries and a failing second one, the first is gone and two remain.
     */
    boolean flushDatabase(@Nonnull Map<Ownable, Optional<User>> cacheData) {
        for (Iterator<Map.Entry<Ownable, Optional<User>>> iterator = cacheData.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Ownable, Optional<User>> owning = iterator.next();
            Ownable key = owning.getKey();
            Optional<User> value = owning.getValue();
            DatabaseAction action;
            if (!value.isPresent()) {
                action = DatabaseAction.newUnownInstance(key);
            } else {
                action = DatabaseAction.newOwnInstance(key, value.get());
            }
            if (!setDatabaseOwner(action)) {
                return false;
            }
            iterator.remove();
        }
        return true;
    }
    
    @Override
    public void close() {
        cache.close();
        super.close();
    }
}
