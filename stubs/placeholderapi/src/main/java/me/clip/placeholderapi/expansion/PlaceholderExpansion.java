/*
 * Stand-in for PlaceholderAPI's PlaceholderExpansion: an expansion answers %<identifier>_<params>%
 * once registered with the PlaceholderAPI stand-in.
 */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }

    // Like PlaceholderAPI: an online player is handed on as a Player, anyone else as null.
    public String onRequest(OfflinePlayer player, String params) {
        Player online = player == null ? null : player.getPlayer();
        return onPlaceholderRequest(online, params);
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }
}
