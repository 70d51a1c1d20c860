/*
 * Collects one user's protection changes in a builder, then freezes them into a value that
 * Protection.enqueue applies. The changes are materials to add to or remove from the protected and
 * locked sets, and friends to add. Each builder call adds to a set, so naming a material or friend
 * twice has no further effect.
 */
package com.obtanor.blockown.protection;

import com.obtanor.blockown.Material;
import com.obtanor.blockown.User;

import java.util.HashSet;
import java.util.Set;

/**
 * A change to one user's protected and locked materials and friends.
 */
public final class ProtectAction {

    /**
     * Package-private so that Protection, in the same package, reads these fields directly.
     */
    final User user;
    final Set<Material> protect;
    final Set<Material> unprotect;
    final Set<Material> lock;
    final Set<Material> unlock;
    final Set<User> friends;

    /**
     * Takes the builder's sets themselves, not copies, so the action and its builder share them.
     */
    private ProtectAction(Builder builder) {
        this.user = builder.user;
        this.protect = builder.protect;
        this.unprotect = builder.unprotect;
        this.lock = builder.lock;
        this.unlock = builder.unlock;
        this.friends = builder.friends;
    }

    public static class Builder {

        private final User user;
        private final Set<Material> protect = new HashSet<>();
        private final Set<Material> unprotect = new HashSet<>();
        private final Set<Material> lock = new HashSet<>();
        private final Set<Material> unlock = new HashSet<>();
        private final Set<User> friends = new HashSet<>();

        /**
         * @param user the user whose protection changes
         */
        public Builder(User user) {
            this.user = user;
        }

        public Builder protect(Material material) {
            protect.add(material);
            return this;
        }

        public Builder unprotect(Material material) {
            unprotect.add(material);
            return this;
        }

        public Builder lock(Material material) {
            lock.add(material);
            return this;
        }

        public Builder unlock(Material material) {
            unlock.add(material);
            return this;
        }

        public Builder friend(User friend) {
            friends.add(friend);
            return this;
        }

        public ProtectAction build() {
            return new ProtectAction(this);
        }
    }
}
