// Stand-in server: not a Minecraft server, only what drives the BlockOwn plug-in.
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.*;

/** An entity at a block position; PAINTING and ITEM_FRAME are made as {@link Hanging}. */
class StandInEntity implements Entity {
    private final UUID id;
    private final EntityType type;
    private final int x;
    private final int y;
    private final int z;
    private volatile StandInWorld world;

    StandInEntity(UUID id, EntityType type, StandInWorld world, int x, int y, int z) {
        this.id = id;
        this.type = type;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    static StandInEntity create(String label, EntityType type, StandInWorld world, int x, int y, int z) {
        UUID id = StandInServer.uuid("Entity:" + label);
        return type == EntityType.PAINTING || type == EntityType.ITEM_FRAME
                ? new HangingEntity(id, type, world, x, y, z) : new StandInEntity(id, type, world, x, y, z);
    }

    /** Moves this entity into the world's list (out of the one it was in). */
    void moveTo(StandInWorld to) {
        world.entities.remove(this);
        world = to;
        to.entities.add(this);
    }

    public UUID getUniqueId() {
        return id;
    }

    public World getWorld() {
        return world;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    static final class HangingEntity extends StandInEntity implements Hanging {
        HangingEntity(UUID id, EntityType type, StandInWorld world, int x, int y, int z) {
            super(id, type, world, x, y, z);
        }
    }
}
