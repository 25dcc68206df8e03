/*
 * Stand-in for a Bukkit-family host server: the Server behind Bukkit's static facade, a main
 * thread with a tick loop, players, one world, and the console. It is also the Java API used by
 * tests: start a server in a folder, load plug-ins, run console lines and read what they printed.
 */
package capy.stubs.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer implements Server {
    static final Logger LOG = Logger.getLogger("Server");

    final Path root;
    final boolean realTime;
    final Plugins plugins;
    final Scheduler scheduler;
    final Console console;
    final WorldImpl world;
    final ConsoleSender consoleSender = new ConsoleSender(this);
    final Map<String, PlayerImpl> online = new LinkedHashMap<>();
    final Map<UUID, PlayerImpl> known = new LinkedHashMap<>();
    /** Names of all players who ever joined in this folder, kept in players.txt across restarts. */
    private final Map<UUID, String> seen = new LinkedHashMap<>();
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Thread mainThread;
    private volatile boolean running = true;
    private StringBuilder capture;

    private StandInServer(Path root, boolean realTime) {
        this.root = root;
        this.realTime = realTime;
        this.world = new WorldImpl(this, "world");
        this.scheduler = new Scheduler();
        this.plugins = new Plugins(this);
        this.console = new Console(this);
        installLogging();
        Bukkit.setServer(this);
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.setDaemon(true);
        mainThread.start();
    }

    /** Starts a server in root; realTime ticks 20 times a second, otherwise only "tick N" advances time. */
    public static StandInServer start(Path root, boolean realTime) {
        List<String> names;
        try {
            Files.createDirectories(root.resolve("plugins"));
            names = Files.exists(root.resolve("players.txt")) ? Files.readAllLines(root.resolve("players.txt")) : List.of();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        StandInServer server = new StandInServer(root, realTime);
        names.forEach(name -> server.seen.put(PlayerImpl.idOf(name), name));
        return server;
    }

    /** Adds a first-time player's name to players.txt. */
    void remember(String name) {
        if (seen.putIfAbsent(PlayerImpl.idOf(name), name) != null) {
            return;
        }
        try {
            Files.writeString(root.resolve("players.txt"), name + System.lineSeparator(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Loads and enables every jar or directory in root/plugins. */
    public StandInServer loadPlugins() {
        onMain(() -> plugins.loadAll(plugins.candidates(root.resolve("plugins"))));
        return this;
    }

    /** Loads and enables a plug-in jar or classes directory (for tests, target/classes). */
    public StandInServer loadPlugin(Path jarOrDir) {
        onMain(() -> plugins.loadAll(List.of(jarOrDir)));
        return this;
    }

    /** Runs one console line on the main thread and returns everything printed meanwhile. */
    public String run(String line) {
        synchronized (this) {
            capture = new StringBuilder();
        }
        onMain(() -> console.execute(line));
        if (!realTime) {
            scheduler.awaitAsync();
        }
        synchronized (this) {
            String out = capture.toString();
            capture = null;
            return out;
        }
    }

    /** Disables the plug-ins in reverse order and ends the main thread. */
    public void stop() {
        if (!running) {
            return;
        }
        onMain(plugins::disableAll);
        running = false;
        queue.add(() -> { });
        try {
            mainThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        scheduler.shutdown();
        Bukkit.setServer(null);
    }

    public PlayerImpl player(String name) {
        return online.get(name.toLowerCase(Locale.ROOT));
    }

    void onMain(Runnable task) {
        if (Thread.currentThread() == mainThread) {
            task.run();
            return;
        }
        FutureTask<Void> future = new FutureTask<>(task, null);
        queue.add(future);
        try {
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (java.util.concurrent.ExecutionException e) {
            LOG.log(Level.SEVERE, "Error on the main thread", e.getCause());
        }
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            try {
                Runnable task;
                if (realTime) {
                    long wait = next - System.nanoTime();
                    task = wait > 0 ? queue.poll(wait, TimeUnit.NANOSECONDS) : null;
                    if (task == null && System.nanoTime() >= next) {
                        scheduler.tick();
                        next += 50_000_000L;
                        continue;
                    }
                } else {
                    task = queue.take();
                }
                if (task != null) {
                    task.run();
                }
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Error on the main thread", t);
            }
        }
    }

    /** Prints a line to the console and to the output of the console line that is running. */
    public void print(String text) {
        synchronized (this) {
            System.out.println(text);
            if (capture != null) {
                capture.append(text).append('\n');
            }
        }
    }

    static String strip(String text) {
        return text == null ? "" : text.replaceAll("(?i)[\u00a7&][0-9a-fk-orx]", "");
    }

    private void installLogging() {
        LogManager.getLogManager().reset();
        Logger rootLogger = Logger.getLogger("");
        rootLogger.setLevel(Level.INFO);
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) {
                    print(getFormatter().format(record).stripTrailing());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                String name = record.getLoggerName() == null ? "" : record.getLoggerName();
                String message = formatMessage(record);
                String prefix = message.startsWith("[") ? "" : "[" + name + "] ";
                String level = record.getLevel().intValue() >= Level.WARNING.intValue() ? record.getLevel() + ": " : "";
                StringBuilder line = new StringBuilder(prefix + level + message);
                if (record.getThrown() != null) {
                    java.io.StringWriter trace = new java.io.StringWriter();
                    record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                    line.append('\n').append(trace);
                }
                return line.toString();
            }
        });
        rootLogger.addHandler(handler);
    }

    // ---- Server ----

    public String getName() {
        return "StandIn";
    }

    public String getVersion() {
        // This is a fixed version string; a real server reports its own build.
        return "1.0 (MC: 1.21)";
    }

    public Logger getLogger() {
        return LOG;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    public Player getPlayerExact(String name) {
        return online.get(name.toLowerCase(Locale.ROOT));
    }

    public Player getPlayer(UUID id) {
        PlayerImpl player = known.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        PlayerImpl player = known.get(id);
        return player != null ? player.offline() : new OfflinePlayerImpl(this, id, seen.get(id));
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        UUID id = PlayerImpl.idOf(name);
        PlayerImpl player = known.get(id);
        return player != null ? player.offline() : new OfflinePlayerImpl(this, id, name);
    }

    public PluginManager getPluginManager() {
        return plugins;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return consoleSender;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // Only plug-in commands are dispatched; a real server also runs its built-in commands
        // through this call.
        return plugins.dispatch(sender, commandLine);
    }

    public PluginCommand getPluginCommand(String name) {
        return plugins.command(name);
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new InventoryImpl(owner, size, title);
    }

    public World getWorld(String name) {
        // There is just one world and its name must match exactly, whereas CraftBukkit's getWorld
        // ignores case.
        return world.getName().equals(name) ? world : null;
    }

    public BlockData createBlockData(String data) {
        return BlockDataImpl.parse(data);
    }

    List<PlayerImpl> onlineList() {
        return new ArrayList<>(online.values());
    }
}
