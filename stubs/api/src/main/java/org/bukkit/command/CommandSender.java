/* Stand-in for the Bukkit server API: only the members this project's code calls. */
package org.bukkit.command;

import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Server;

public interface CommandSender {
    void sendMessage(String message);

    void sendMessage(String... messages);

    default void sendMessage(UUID sender, String message) {
        sendMessage(message);
    }

    String getName();

    Server getServer();

    boolean hasPermission(String name);

    boolean isOp();

    void setOp(boolean value);

    default Spigot spigot() {
        return new Spigot();
    }

    class Spigot {
        public void sendMessage(BaseComponent component) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
