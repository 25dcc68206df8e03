/* Part of the stand-in server: the host's hooks into a plug-in's base class and its commands. */
package capy.stubs.server;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

final class PluginAccess {
    private PluginAccess() {
    }

    static void init(JavaPlugin plugin, Server server, PluginDescriptionFile description, File dataFolder, File file,
            ClassLoader loader) {
        plugin.init(server, description, dataFolder, file, loader);
    }

    static void setEnabled(JavaPlugin plugin, boolean enabled) {
        plugin.setEnabled(enabled);
    }

    static PluginCommand newCommand(String name, Plugin plugin) {
        return new PluginCommand(name, plugin);
    }
}
