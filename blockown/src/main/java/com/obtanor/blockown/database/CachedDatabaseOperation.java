package com.obtanor.blockown.database;

/**
 * Runs one DatabaseAction through the cache, which updates itself and writes to the database.
 */
class CachedDatabaseOperation implements Runnable {

    private final CachedDatabase database;
    private final DatabaseAction databaseAction;

    CachedDatabaseOperation(CachedDatabase database, DatabaseAction databaseAction) {
        this.database = database;
        this.databaseAction = databaseAction;
    }

    @Override
    public void run() {
        database.cache.doAction(databaseAction);
    }
}
