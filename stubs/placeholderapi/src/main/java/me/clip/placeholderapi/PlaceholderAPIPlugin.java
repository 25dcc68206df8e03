/*
 * Stand-in for PlaceholderAPI's plug-in class: the console command "papi <player> <text>" prints
 * the text with its placeholders set for that player (online, or else known offline).
 */
package me.clip.placeholderapi;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIPlugin extends JavaPlugin {
    private static PlaceholderAPIPlugin instance;

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        PlaceholderAPI.clear();
        instance = null;
    }

    static void log(String message) {
        if (instance != null) {
            instance.getLogger().info(message);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 2) {
            return false;
        }
        OfflinePlayer player = Bukkit.getPlayerExact(args[0]);
        if (player == null) {
            player = Bukkit.getOfflinePlayer(args[0]);
        }
        String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        sender.sendMessage(PlaceholderAPI.setPlaceholders(player, text));
        return true;
    }
}
