/*
 * Stand-in for WorldGuard's region container: the cuboid regions of each world, kept in
 * plugins/WorldGuard/regions.yml by the WorldGuard stand-in plug-in.
 */
package com.sk89q.worldguard.protection.regions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class RegionContainer {
    private final Map<String, Map<String, ProtectedCuboidRegion>> byWorld = new LinkedHashMap<>();

    public RegionQuery createQuery() {
        return new RegionQuery(this);
    }

    /**
     * Regions are added here by world name; WorldGuard adds them through the RegionManager that
     * the container gives for a world.
     */
    public synchronized void define(String world, ProtectedCuboidRegion region) {
        byWorld.computeIfAbsent(world, w -> new LinkedHashMap<>()).put(region.getId().toLowerCase(Locale.ROOT), region);
    }

    public synchronized List<ProtectedCuboidRegion> getRegions(String world) {
        return new ArrayList<>(byWorld.getOrDefault(world, Map.of()).values());
    }

    public synchronized void load(File file) {
        byWorld.clear();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String world : yaml.getKeys(false)) {
            ConfigurationSection regions = yaml.getConfigurationSection(world);
            if (regions == null) {
                continue;
            }
            for (String id : regions.getKeys(false)) {
                List<Integer> min = regions.getIntegerList(id + ".min");
                List<Integer> max = regions.getIntegerList(id + ".max");
                // Only corners are read and kept, not the flags, owners or priority of
                // WorldGuard's stored regions.
                if (min.size() == 3 && max.size() == 3) {
                    define(world, new ProtectedCuboidRegion(id, toArray(min), toArray(max)));
                }
            }
        }
    }

    /**
     * All worlds go into one file keyed by world name, where WorldGuard keeps a regions file for
     * each world.
     */
    public synchronized void save(File file) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        byWorld.forEach((world, regions) -> regions.values().forEach(region -> {
            yaml.set(world + "." + region.getId() + ".min", toList(region.getMin()));
            yaml.set(world + "." + region.getId() + ".max", toList(region.getMax()));
        }));
        yaml.save(file);
    }

    private static int[] toArray(List<Integer> values) {
        return new int[] {values.get(0), values.get(1), values.get(2)};
    }

    private static List<Integer> toList(int[] values) {
        return List.of(values[0], values[1], values[2]);
    }
}
