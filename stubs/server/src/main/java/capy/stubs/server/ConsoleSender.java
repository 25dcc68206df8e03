/*
 * Stand-in for the server console as a command sender: has every permission, and messages sent
 * to it are printed as "[to console] text".
 */
package capy.stubs.server;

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

    public String getName() {
        return "CONSOLE";
    }

    public boolean hasPermission(String node) {
        return true;
    }
}
