/* Stand-in for the Bukkit server API: only the members this project's code calls. */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();

    boolean isEnabled();

    File getDataFolder();

    FileConfiguration getConfig();

    void saveConfig();

    void saveDefaultConfig();

    void reloadConfig();

    void saveResource(String resourcePath, boolean replace);

    InputStream getResource(String filename);

    Logger getLogger();

    Server getServer();

    PluginDescriptionFile getDescription();

    void onLoad();

    void onEnable();

    void onDisable();
}
