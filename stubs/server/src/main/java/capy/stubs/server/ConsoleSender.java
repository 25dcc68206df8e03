/*
 * Stand-in for the server console as a command sender: has every permission, and messages sent
 * to it are printed as "[to console] text".
 */
package capy.stubs.server;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

class ConsoleSender implements ConsoleCommandSender {
    private final StandInServer server;

    ConsoleSender(StandInServer server) {
        this.server = server;
    }

    public void sendMessage(String message) {
        if (message != null) {
            for (String line : message.split("\n")) {
                server.print("[to console] " + StandInServer.strip(line));
            }
        }
    }

    public void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    private final CommandSender.Spigot spigot = new CommandSender.Spigot() {
        @Override
        public void sendMessage(BaseComponent component) {
            sendMessage(new BaseComponent[] {component});
        }

        @Override
        public void sendMessage(BaseComponent... components) {
            ConsoleSender.this.sendMessage(PlayerImpl.render(components));
        }
    };

    public CommandSender.Spigot spigot() {
        return spigot;
    }

    public String getName() {
        return "CONSOLE";
    }

    public Server getServer() {
        return server;
    }

    public boolean hasPermission(String node) {
        return true;
    }

    public boolean isPermissionSet(String node) {
        return true;
    }

    public boolean isOp() {
        return true;
    }

    public void setOp(boolean op) {
    }
}
