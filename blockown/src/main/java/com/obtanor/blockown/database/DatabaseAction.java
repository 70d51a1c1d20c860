package com.obtanor.blockown.database;

import com.obtanor.blockown.Ownable;
import com.obtanor.blockown.User;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One change to the stored ownership: own an ownable for a user, unown it, or drop everything a
 * user owns.
 */
public final class DatabaseAction {

    public enum Type {
        OWN, UNOWN, DROP
    }

    private final Type actionType;
    private final Ownable ownable;
    private final User user;
    private final AtomicInteger attempts = new AtomicInteger();

    private DatabaseAction(Type actionType, Ownable ownable, User user) {
        this.actionType = actionType;
        this.ownable = ownable;
        this.user = user;
    }

    public static DatabaseAction newOwnInstance(Ownable ownable, User user) {
        return new DatabaseAction(Type.OWN, ownable, user);
    }

    public static DatabaseAction newUnownInstance(Ownable ownable) {
        return new DatabaseAction(Type.UNOWN, ownable, null);
    }

    public static DatabaseAction newDropInstance(User user) {
        return new DatabaseAction(Type.DROP, null, user);
    }

    public Type getActionType() {
        return actionType;
    }

    public Ownable getOwnable() {
        return ownable;
    }

    public User getUser() {
        return user;
    }

    /**
     * @return the number of attempts, this one included
     */
    int addAttempt() {
        return attempts.incrementAndGet();
    }
}
