/*
 * Saves and puts back the blocks of an arena region around a match. capture walks every block
 * between the two corners, returns the positions of the non-air blocks present at the start and,
 * when the arena has region restore on, keeps the block data of every position in memory and in
 * a pending file under pending-region-snapshots in the data folder. restore sets each block that
 * changed back to its saved data, drops the snapshot and deletes the file. A pending file left by
 * a crash is restored and deleted by recoverPendingSnapshots at the next start; its world must be
 * loaded by then, otherwise the file is kept for a later start.
 */
package capy.cduels.data;

import capy.cduels.CDuels;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.file.YamlConfiguration;

public class ArenaRegionSnapshotService {
    private final CDuels plugin;
    private final File folder;
    /**
     * Held snapshots keyed by lowercase arena name, one per arena at a time.
     */
    private final Map<String, Snapshot> snapshots = new HashMap<>();

    public ArenaRegionSnapshotService(CDuels plugin) {
        this.plugin = plugin;
        this.folder = new File(plugin.getDataFolder(), "pending-region-snapshots");
    }

    /**
     * Returns an empty set for an arena without a region and null when the region's world is not
     * loaded or the pending file cannot be written, in which case the match must not start.
     */
    public Set<ArenaBlockPosition> capture(Arena arena) {
        if (arena == null || !arena.hasRegion()) {
            return Set.of();
        }
        World world = Bukkit.getWorld(arena.getWorldName());
        if (world == null) {
            return null;
        }
        Snapshot snapshot = new Snapshot(world.getName(), arena.minX(), arena.minY(), arena.minZ(),
                arena.maxX(), arena.maxY(), arena.maxZ());
        Map<String, Integer> paletteIndex = new HashMap<>();
        Set<ArenaBlockPosition> present = new HashSet<>();
        int i = 0;
        for (int x = snapshot.minX; x <= snapshot.maxX; x++) {
            for (int y = snapshot.minY; y <= snapshot.maxY; y++) {
                for (int z = snapshot.minZ; z <= snapshot.maxZ; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (!block.getType().isAir()) {
                        present.add(new ArenaBlockPosition(snapshot.world, x, y, z));
                    }
                    String data = block.getBlockData().getAsString();
                    Integer index = paletteIndex.get(data);
                    if (index == null) {
                        index = snapshot.palette.size();
                        paletteIndex.put(data, index);
                        snapshot.palette.add(data);
                    }
                    snapshot.blocks[i++] = index;
                }
            }
        }
        if (arena.isRegionRestoreEnabled()) {
            try {
                snapshot.save(pendingFile(arena.getName()));
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to write region snapshot of arena '" + arena.getName() + "': " + e.getMessage());
                return null;
            }
            snapshots.put(arena.getName().toLowerCase(), snapshot);
        }
        return present;
    }

    /**
     * Does nothing when no snapshot is held for the arena, for example when region restore is off.
     */
    public void restore(Arena arena) {
        if (arena == null) {
            return;
        }
        Snapshot snapshot = snapshots.remove(arena.getName().toLowerCase());
        if (snapshot != null && snapshot.apply()) {
            pendingFile(arena.getName()).delete();
        }
    }

    /**
     * Puts back every arena left in a pending file, then deletes those files. Unreadable files
     * are logged and kept.
     */
    public void recoverPendingSnapshots() {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) {
            return;
        }
        for (File file : files) {
            Snapshot snapshot = Snapshot.load(file);
            if (snapshot == null) {
                plugin.getLogger().warning("Skipping unreadable region snapshot " + file.getName());
            } else if (!snapshot.apply()) {
                plugin.getLogger().warning("World '" + snapshot.world + "' of region snapshot " + file.getName() + " is not loaded; kept for later.");
            } else {
                file.delete();
                plugin.getLogger().info("Restored arena region left by an unfinished duel: " + file.getName());
            }
        }
    }

    private File pendingFile(String arenaName) {
        return new File(folder, arenaName.toLowerCase() + ".yml");
    }

    /**
     * Block data of a box, as a palette of distinct block data strings and one palette index per
     * block in x, then y, then z order.
     */
    private static final class Snapshot {
        private final String world;
        private final int minX, minY, minZ, maxX, maxY, maxZ;
        private final List<String> palette = new ArrayList<>();
        private final int[] blocks;

        private Snapshot(String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            this.world = world;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
            this.blocks = new int[(maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1)];
        }

        /**
         * Returns false, changing nothing, when the world is not loaded.
         */
        private boolean apply() {
            World target = Bukkit.getWorld(world);
            if (target == null) {
                return false;
            }
            BlockData[] data = new BlockData[palette.size()];
            int i = 0;
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        int index = blocks[i++];
                        Block block = target.getBlockAt(x, y, z);
                        if (!block.getBlockData().getAsString().equals(palette.get(index))) {
                            if (data[index] == null) {
                                data[index] = Bukkit.createBlockData(palette.get(index));
                            }
                            block.setBlockData(data[index], false);
                        }
                    }
                }
            }
            return true;
        }

        private void save(File file) throws IOException {
            YamlConfiguration yml = new YamlConfiguration();
            yml.set("world", world);
            yml.set("min", List.of(minX, minY, minZ));
            yml.set("max", List.of(maxX, maxY, maxZ));
            yml.set("palette", palette);
            StringBuilder text = new StringBuilder();
            for (int index : blocks) {
                if (text.length() > 0) {
                    text.append(',');
                }
                text.append(index);
            }
            yml.set("blocks", text.toString());
            yml.save(file);
        }

        private static Snapshot load(File file) {
            try {
                YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
                List<Integer> min = yml.getIntegerList("min");
                List<Integer> max = yml.getIntegerList("max");
                Snapshot snapshot = new Snapshot(yml.getString("world"), min.get(0), min.get(1), min.get(2),
                        max.get(0), max.get(1), max.get(2));
                snapshot.palette.addAll(yml.getStringList("palette"));
                String[] indexes = yml.getString("blocks", "").split(",");
                if (snapshot.world == null || indexes.length != snapshot.blocks.length) {
                    return null;
                }
                for (int i = 0; i < indexes.length; i++) {
                    snapshot.blocks[i] = Integer.parseInt(indexes[i]);
                    if (snapshot.blocks[i] < 0 || snapshot.blocks[i] >= snapshot.palette.size()) {
                        return null;
                    }
                }
                return snapshot;
            } catch (RuntimeException e) {
                return null;
            }
        }
    }
}
