/*
 * Keeps a Guava loading cache from Ownable to an Optional owner in front of a CachedDatabase, so
 * the database is queried only on a miss. The constructor sizes the cache and then restores any
 * dumpFile.dat found in the plugin folder. getOwner reads through the cache. doAction writes own
 * and unown changes to the cache first and then to the database, retrying a failed write once
 * after a second on its own scheduler; a drop clears a user from both. close stops that scheduler,
 * discarding retries still waiting.
 */
package com.obtanor.blockown.database;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.obtanor.blockown.Ownable;
import com.obtanor.blockown.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.bukkit.Bukkit;

class CacheAccessor implements AutoCloseable {

    /**
     * Expected owned entries per known player; calculateCacheCapacity multiplies it by the offline
     * player count to get the cache's maximum size.
     */
    private static final int BLOCKS_PER_PLAYER = 1024;
    /**
     * Used when the player count yields zero or cannot be read: 256 * 256 = 65536 entries.
     */
    private static final int DEFAULT_START_CAPACITY = 256 * 256;
    /**
     * Minutes an entry may go without a read or write before the cache evicts it.
     */
    private static final int CACHE_TIME = 15;


    /**
     * Serialized cache snapshot, read once by the constructor and deleted afterwards, whether or
     * not it could be read.
     */
    private final File dumpFile;

    private final CachedDatabase db;
    private final ScheduledExecutorService scheduler;
    /**
     * Absent values are cached too, so lookups of unowned things do not query the database each
     * time.
     */
    private final LoadingCache<Ownable, Optional<User>> cache;

    CacheAccessor(CachedDatabase database, File pluginFolder) {
        this.db = database;
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        // Only misses reach the loader; put and putAll fill entries without calling it, so this
        // constructor runs no query, which matters because SqliteDatabase builds its connection
        // pool only after this constructor returns.
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(calculateCacheCapacity())
                .expireAfterAccess(CACHE_TIME, TimeUnit.MINUTES)
                .build(new CacheLoader<Ownable, Optional<User>>() {
                    @Override
                    public Optional<User> load(Ownable ownable) throws Exception {
                        // A thrown SQLException is not cached; cache.get wraps it in an
                        // ExecutionException that getOwner handles.
                        return CacheAccessor.this.db.getDatabaseOwner(ownable);
                    }
                });
        this.dumpFile = new File(pluginFolder.getAbsoluteFile(), "dumpFile.dat");

        // Restored entries count against maximumSize like any other, so a dump larger than the
        // current capacity loses entries to eviction.
        if (dumpFile.exists()) {
            Map<Ownable, Optional<User>> restored = restoreDumpedCache();
            cache.putAll(restored);
        }
    }

    /**
     * Empty fallback returned when no usable dump is read; putAll of it adds nothing.
     */
    private Map<Ownable, Optional<User>> initializeCache() {
        return new ConcurrentHashMap<>(calculateCacheCapacity());
    }

    /**
     * Example: 40 offline players give 40 * 1024 = 40960 entries; zero players, or a
     * NullPointerException from the Bukkit call, give 65536.
     */
    private int calculateCacheCapacity() {
        int initialCapacity;
        try {
            initialCapacity = Bukkit.getOfflinePlayers().length * BLOCKS_PER_PLAYER;
        } catch (NullPointerException e) {
            initialCapacity = 0;
        }
        if(initialCapacity == 0) {
            initialCapacity = DEFAULT_START_CAPACITY;
        }
        return initialCapacity;
    }

    /**
     * Reads a single object and keeps it only if it is a Map; the cast checks just the Map type,
     * not its keys or values. The file is removed in both the success and error paths, so a dump
     * is restored at most once.
     */
    @SuppressWarnings({"unchecked", "ResultOfMethodCallIgnored"})
    private Map<Ownable, Optional<User>> restoreDumpedCache() {
        Map<Ownable, Optional<User>> result = null;
        try {
            Object object;
            try (FileInputStream in = new FileInputStream(dumpFile);
                    ObjectInputStream ois = new ObjectInputStream(in)) {
                object = ois.readObject();
            }
            if (object instanceof Map) {
                result = (Map<Ownable, Optional<User>>) object;
            }
            dumpFile.delete();
        } catch (ClassNotFoundException | IOException e) {
            db.getOutput().printException("Error restoring dumped cacheAccessor.", e);
            // A dump left on disk would be read again, and fail again, at the next start.
            if(!dumpFile.delete()) {
                db.getOutput().printError("Couldn't delete corrupted cache dump, please delete " +
                        dumpFile.getAbsolutePath() + " manually", e);
            }
        }
        return (result == null ? initializeCache() : result);
    }
    
    
    
    /**
     * Never returns null: a failed load is logged and reported as absent, and since Guava stores
     * nothing for it, the next call queries again.
     */
    @Nonnull
    Optional<User> getOwner(Ownable ownable) {
        try {
            return cache.get(ownable);
        } catch (ExecutionException e) {
            db.getOutput().printException("ExecutionException in CacheAccessor", e);
            return Optional.absent();
        }
    }
    
    /**
     * Cache first, store second, so lookups see the change at once, even while the database write
     * is still being retried. Returns false only for an action type outside the three handled
     * here.
     */
    boolean doAction(final DatabaseAction databaseAction) {

        switch (databaseAction.getActionType()) {
            case UNOWN: {
                cache.put(databaseAction.getOwnable(), Optional.<User> absent());
                doActionOnDatabase(databaseAction);
                return true;
            }
            case OWN: {
                cache.put(databaseAction.getOwnable(), Optional.of(databaseAction.getUser()));
                doActionOnDatabase(databaseAction);
                return true;
            }
            case DROP: {
                dropUserData(databaseAction.getUser());
                return true;
            }
        }
        
        db.getOutput().printException(new IllegalArgumentException("Invalid DatabaseActionType"));
        return false;
    }

    /**
     * setDatabaseOwner already makes several attempts itself; if it still returns false, one more
     * call runs a second later on the scheduler, and a second failure is only logged.
     */
    private void doActionOnDatabase(final DatabaseAction databaseAction) {
		if(!db.setDatabaseOwner(databaseAction)) {
    		db.getOutput().printConsole("Couldn't perform database action, retrying in 1 second...");
            getScheduler().schedule(new Runnable() {
				@Override
				public void run() {
					if(!db.setDatabaseOwner(databaseAction)) {
						db.getOutput().printConsole("Second try failed too, not performing the action. Please report this issue!");
					}
				}
            }, 1, TimeUnit.SECONDS);
		}
	}

    /**
     * Matching entries are set to absent rather than removed, so later lookups for them return
     * absent without a query; entries already evicted are covered by the database delete that
     * follows.
     */
    private void dropUserData(User user) {
        if(user == null)
            return;
        Iterator<Map.Entry<Ownable, Optional<User>>> iterator = cache.asMap().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Ownable, Optional<User>> entry = iterator.next();
            if (entry.getValue().isPresent() && user.equals(entry.getValue().get()))
                cache.put(entry.getKey(), Optional.<User> absent());
        }
        db.dropDatabaseUserData(user);
    }

    
    @Nonnull
    private ScheduledExecutorService getScheduler() {
        return scheduler;
    }

    /**
     * shutdownNow discards retries still waiting on the scheduler; CachedDatabase.close calls this
     * before closing the pools.
     */
    @Override
    public void close() {
        getScheduler().shutdownNow();
    }
}
