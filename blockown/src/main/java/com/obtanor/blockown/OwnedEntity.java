package com.obtanor.blockown;

import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

/**
 * An entity by its id and the name of its world, equal to another by its id alone, as the database
 * keys it. The type is kept when the entity is known, else it is looked up among the world's
 * entities.
 */
public final class OwnedEntity implements Ownable {

    private static final long serialVersionUID = 1L;

    private final UUID uniqueId;
    private final String worldName;
    private final EntityType type;

    private OwnedEntity(UUID uniqueId, String worldName, EntityType type) {
        this.uniqueId = uniqueId;
        this.worldName = worldName;
        this.type = type;
    }

    public static OwnedEntity newInstance(Entity entity) {
        return new OwnedEntity(entity.getUniqueId(), entity.getWorld().getName(), entity.getType());
    }

    public static OwnedEntity newInstance(UUID entityId, String worldName) {
        return new OwnedEntity(entityId, worldName, null);
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getWorldName() {
        return worldName;
    }

    /**
     * @return the entity's type, or null when it is not known and the entity is not in its world
     */
    public Material getMaterial() throws InvalidWorldNameException {
        EntityType entityType = type;
        if (entityType == null) {
            for (Entity entity : getWorld().getEntities()) {
                if (entity.getUniqueId().equals(uniqueId)) {
                    entityType = entity.getType();
                }
            }
        }
        return entityType == null ? null : Material.parseMaterial(entityType.name());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OwnedEntity)) {
            return false;
        }
        OwnedEntity other = (OwnedEntity) o;
        return uniqueId.equals(other.uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    @Override
    public String toString() {
        return "entity " + uniqueId + " in " + worldName;
    }
}
