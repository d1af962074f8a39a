/*
 * Stand-in for the Paper server, written for this project: a flat world in memory. Stone fills
 * y = -64 to 63 and air lies above; only blocks that differ from that are stored, and the server
 * saves them as "x y z minecraft:id" lines in its run folder.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

/** The stand-in's flat world. */
public final class StandInWorld implements World {

    private static final int MIN = -64;
    private static final int MAX = 320;
    /** The first y above the stone. */
    private static final int GROUND = 64;

    private record Pos(int x, int y, int z) {}

    private record Ticket(int x, int z, Plugin plugin) {}

    private final String name;
    private final BukkitScheduler scheduler;
    private final Map<Pos, Material> changed = new ConcurrentHashMap<>();
    private final Set<Ticket> tickets = ConcurrentHashMap.newKeySet();
    private volatile double borderSize = 59_999_968;

    StandInWorld(String name, BukkitScheduler scheduler) {
        this.name = name;
        this.scheduler = scheduler;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getMinHeight() {
        return MIN;
    }

    @Override
    public int getMaxHeight() {
        return MAX;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new BlockAt(this, x, y, z);
    }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        for (int y = MAX - 1; y > MIN; y--) {
            if (!type(x, y, z).isAir()) return y;
        }
        return MIN;
    }

    @Override
    public Location getSpawnLocation() {
        return new Location(this, 0, GROUND, 0);
    }

    @Override
    public WorldBorder getWorldBorder() {
        return new WorldBorder() {
            @Override
            public boolean isInside(Location l) {
                // This stub always centres the border on 0, 0 and ignores the location's world,
                // unlike Bukkit, whose border has a settable centre and rejects a location in
                // another world.
                double half = borderSize / 2;
                return l.getX() >= -half && l.getX() < half && l.getZ() >= -half && l.getZ() < half;
            }

            @Override
            public double getSize() {
                return borderSize;
            }

            @Override
            public void setSize(double size) {
                // This stub stores any size without a range check, unlike Bukkit, which rejects
                // sizes outside its allowed range.
                borderSize = size;
            }
        };
    }

    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int chunkX, int chunkZ) {
        CompletableFuture<Chunk> f = new CompletableFuture<>();
        scheduler.runTask(null, () -> f.complete(new ChunkAt(this, chunkX, chunkZ)));
        return f;
    }

    @Override
    public boolean addPluginChunkTicket(int chunkX, int chunkZ, Plugin plugin) {
        return tickets.add(new Ticket(chunkX, chunkZ, plugin));
    }

    @Override
    public boolean removePluginChunkTicket(int chunkX, int chunkZ, Plugin plugin) {
        return tickets.remove(new Ticket(chunkX, chunkZ, plugin));
    }

    /** How many plug-in chunk tickets are held now. */
    public int pluginChunkTickets() {
        return tickets.size();
    }

    /** How many blocks differ from the flat world. */
    public int changedBlocks() {
        return changed.size();
    }

    /** The material at a position. */
    public Material type(int x, int y, int z) {
        Material m = changed.get(new Pos(x, y, z));
        return m != null ? m : flat(y);
    }

    /** Sets the material at a position; outside the height limits nothing changes. */
    public void set(int x, int y, int z, Material m) {
        if (y < MIN || y >= MAX) return;
        if (m == flat(y)) changed.remove(new Pos(x, y, z)); else changed.put(new Pos(x, y, z), m);
    }

    private static Material flat(int y) {
        return y >= MIN && y < GROUND ? Material.STONE : Material.AIR;
    }

    /** Writes the changed blocks, one "x y z minecraft:id" a line. */
    void save(Path file) throws IOException {
        List<String> lines = new ArrayList<>();
        changed.forEach((p, m) -> lines.add(p.x() + " " + p.y() + " " + p.z() + " "
                + m.createBlockData().getAsString()));
        lines.sort(null);
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.write(file, lines, StandardCharsets.UTF_8);
    }

    /** Reads the changed blocks back; a missing file is a fresh world. */
    void load(Path file) throws IOException {
        if (!Files.exists(file)) return;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split(" ");
            Material m = f.length == 4 ? Material.matchMaterial(f[3]) : null;
            if (m != null) set(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]), m);
        }
    }

    /** A block position of this world. */
    private record BlockAt(StandInWorld world, int x, int y, int z) implements Block {

        @Override
        public World getWorld() {
            return world;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public Location getLocation() {
            return new Location(world, x, y, z);
        }

        @Override
        public Material getType() {
            return world.type(x, y, z);
        }

        @Override
        public BlockData getBlockData() {
            return getType().createBlockData();
        }

        @Override
        public void setBlockData(BlockData data, boolean applyPhysics) {
            // This stub ignores applyPhysics and keeps only the material, so any block states in
            // data are dropped; getBlockData later gives that material's default data. Paper
            // stores the full block data.
            world.set(x, y, z, data.getMaterial());
        }

        @Override
        public BlockState getState(boolean useSnapshot) {
            Material m = getType();
            // This stub ignores useSnapshot, and only a chest yields a TileState. In Paper, other
            // block entities such as furnaces and signs are tile states too.
            return m == Material.CHEST ? new Tile(m) : new State(m);
        }
    }

    private record State(Material type) implements BlockState {
        @Override
        public Material getType() {
            return type;
        }
    }

    private record Tile(Material type) implements TileState {
        @Override
        public Material getType() {
            return type;
        }
    }

    private record ChunkAt(World world, int x, int z) implements Chunk {
        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public World getWorld() {
            return world;
        }
    }
}
