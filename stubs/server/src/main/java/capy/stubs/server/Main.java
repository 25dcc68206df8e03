/*
 * Stand-in host server entry point. Run in a folder whose plugins/ holds plug-in jars:
 *   java -jar server-1.0.jar            console lines from standard input, 20 ticks a second
 *   java -jar server-1.0.jar script.txt console lines from a file; time advances only with "tick N"
 * Options: --realtime / --steps choose the ticking mode; --root <dir> sets the server folder.
 */
package capy.stubs.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Path root = Path.of("").toAbsolutePath();
        Path script = null;
        Boolean realTime = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--realtime" -> realTime = true;
                case "--steps" -> realTime = false;
                case "--root" -> root = Path.of(args[++i]).toAbsolutePath();
                default -> script = Path.of(args[i]);
            }
        }
        StandInServer server = StandInServer.start(root, realTime != null ? realTime : script == null);
        server.print("[Server] Stand-in server in " + root + "; type help for console lines");
        server.loadPlugins();
        try (BufferedReader in = script != null ? Files.newBufferedReader(script, StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null && !line.strip().equalsIgnoreCase("stop")) {
                server.run(line);
            }
        }
        server.print("> stop");
        server.stop();
        System.exit(0);
    }
}
