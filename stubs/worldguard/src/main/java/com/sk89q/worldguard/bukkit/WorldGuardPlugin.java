/*
 * Stand-in for WorldGuard's plug-in class: loads and saves the cuboid regions and offers the
 * console line "rg define <id> <world> <x1> <y1> <z1> <x2> <y2> <z2>".
 */
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.RegionContainer;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class WorldGuardPlugin extends JavaPlugin {
    private File regionsFile;

    private RegionContainer container() {
        return WorldGuard.getInstance().getPlatform().getRegionContainer();
    }

    @Override
    public void onEnable() {
        regionsFile = new File(getDataFolder(), "regions.yml");
        container().load(regionsFile);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The world and both corners come from the arguments here, while WorldGuard's rg define
        // takes its corners from the player's WorldEdit selection.
        if (args.length != 9 || !args[0].equalsIgnoreCase("define")) {
            return false;
        }
        if (Bukkit.getWorld(args[2]) == null) {
            sender.sendMessage("Unknown world: " + args[2]);
            return true;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = (int) Math.floor(Double.parseDouble(args[3 + i]));
            }
        } catch (NumberFormatException exception) {
            sender.sendMessage("Corners must be numbers.");
            return true;
        }
        ProtectedCuboidRegion region = new ProtectedCuboidRegion(args[1],
                Arrays.copyOfRange(numbers, 0, 3), Arrays.copyOfRange(numbers, 3, 6));
        // An existing region with the same id is replaced here, where WorldGuard's define refuses
        // an id already in use.
        container().define(args[2], region);
        try {
            container().save(regionsFile);
        } catch (IOException exception) {
            getLogger().warning("Could not save regions.yml: " + exception.getMessage());
        }
        sender.sendMessage("Region " + region.getId() + " defined in " + args[2] + ".");
        return true;
    }
}
