package com.obtanor.blockown;

import com.google.common.base.Optional;

/**
 * An ownable together with its owner, if it has one.
 */
public class OwningState {

    private final Ownable ownable;
    private final Optional<User> owner;

    public OwningState(Ownable ownable, Optional<User> owner) {
        this.ownable = ownable;
        this.owner = owner;
    }

    public Ownable getOwnable() {
        return ownable;
    }

    public Optional<User> getOwner() {
        return owner;
    }
}
