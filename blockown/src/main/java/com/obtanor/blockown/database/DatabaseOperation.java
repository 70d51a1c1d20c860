/*
 * Wraps one DatabaseAction as a Runnable. When run, a DROP goes to the database's removal of the
 * user's data, and any other type goes to setting the owner.
 */
package com.obtanor.blockown.database;

/**
 * Runs one DatabaseAction against the database, on the database's thread pool.
 */
class DatabaseOperation implements Runnable {

    private final Database database;
    private final DatabaseAction databaseAction;

    DatabaseOperation(Database database, DatabaseAction databaseAction) {
        this.database = database;
        this.databaseAction = databaseAction;
    }

    @Override
    public void run() {
        // OWN and UNOWN both go to setDatabaseOwner, which receives the whole action so it can
        // tell them apart.
        if (databaseAction.getActionType() == DatabaseAction.Type.DROP) {
            database.dropDatabaseUserData(databaseAction.getUser());
        } else {
            database.setDatabaseOwner(databaseAction);
        }
    }
}
