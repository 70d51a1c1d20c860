// Stand-in server: not a Minecraft server, only what drives the BlockOwn plug-in.
package standin;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.entity.Entity;

/** A world: a map from position to material (AIR where unset) and a list of entities. */
final class StandInWorld implements World {
    private final String name;
    private final Map<List<Integer>, Material> blocks = new ConcurrentHashMap<>();
    final List<Entity> entities = new CopyOnWriteArrayList<>();

    StandInWorld(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new At(x, y, z);
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    /** A view of one position of this world. */
    private final class At implements Block {
        private final int x;
        private final int y;
        private final int z;

        At(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        private List<Integer> key() {
            return Arrays.asList(x, y, z);
        }

        /**
         * A position that was never set reads as AIR in this stub, whereas a real Bukkit world
         * returns whatever its terrain generation or saved chunks put there. Setting AIR deletes
         * the map entry, so the map holds only non-air blocks.
         */
        public Material getType() {
            Material m = blocks.get(key());
            return m == null ? Material.AIR : m;
        }

        public void setType(Material type) {
            if (type == Material.AIR) {
                blocks.remove(key());
            } else {
                blocks.put(key(), type);
            }
        }

        public World getWorld() {
            return StandInWorld.this;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getZ() {
            return z;
        }

        public Location getLocation() {
            return new Location(StandInWorld.this, x, y, z);
        }

        public Block getRelative(BlockFace face) {
            return new At(x + face.getModX(), y + face.getModY(), z + face.getModZ());
        }

        public boolean equals(Object o) {
            return o instanceof At && ((At) o).getWorld() == getWorld() && ((At) o).key().equals(key());
        }

        public int hashCode() {
            return 31 * name.hashCode() + key().hashCode();
        }

        public String toString() {
            return getType() + "@" + name + key();
        }
    }

    /** A snapshot of a position with a material. */
    static final class State implements BlockState {
        private final Block block;
        private final Material type;

        State(Block block, Material type) {
            this.block = block;
            this.type = type;
        }

        public Block getBlock() {
            return block;
        }

        public Material getType() {
            return type;
        }
    }
}
