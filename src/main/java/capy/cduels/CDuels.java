/*
 * Starts the plugin. It first migrates data from a legacy sibling folder, writes the default
 * resource files, then builds the services in dependency order and registers the placeholder
 * expansion, the update check, the commands and the listeners. If migration throws, the plugin
 * disables itself and returns before any service exists, so shutdown code must tolerate null
 * managers. Services are handed to each other through constructors, and the accessor methods
 * expose those same instances to commands, listeners and the placeholder expansion. The
 * update-check state sits in volatile fields, so values written by the checker's callback are
 * visible to any thread that later reads them through the getters.
 */
package capy.cduels;

import capy.cduels.command.DuelAcceptCommand;
import capy.cduels.command.DuelAdminCommand;
import capy.cduels.command.DuelCommand;
import capy.cduels.command.DuelDenyCommand;
import capy.cduels.command.DuelsAdminCommand;
import capy.cduels.command.DuelsCommand;
import capy.cduels.data.ArenaManager;
import capy.cduels.data.ArenaRegionSnapshotService;
import capy.cduels.data.DuelStatsService;
import capy.cduels.data.KitManager;
import capy.cduels.data.MenuService;
import capy.cduels.data.MessageService;
import capy.cduels.data.PluginDataMigrator;
import capy.cduels.data.UpdateChecker;
import capy.cduels.duel.DuelManager;
import capy.cduels.gui.KitEditorListener;
import capy.cduels.gui.KitMenuListener;
import capy.cduels.listener.DuelMatchListener;
import capy.cduels.listener.DuelProtectionListener;
import capy.cduels.listener.SettingsChatInputListener;
import capy.cduels.placeholder.CDuelsExpansion;

import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.plugin.java.JavaPlugin;

public class CDuels extends JavaPlugin {
    private MessageService messageService;
    private MenuService menuService;
    private ArenaManager arenaManager;
    private ArenaRegionSnapshotService arenaRegionSnapshotService;
    private KitManager kitManager;
    private DuelManager duelManager;
    private DuelStatsService duelStatsService;
    private UpdateChecker updateChecker;
    /**
     * These four fields hold the outcome of the update check. They are reset on each call to
     * startUpdateCheck and written again by its callback.
     */
    private volatile boolean updateCheckEnabled;
    private volatile boolean updateCheckCompleted;
    private volatile boolean updateAvailable;
    /**
     * Starts as the running plugin version and is replaced only after a successful check.
     */
    private volatile String latestVersion;
    private volatile boolean leaderboardCommandEnabled;

    @Override
    public void onEnable() {
        // Start time for the ready-in milliseconds figure logged at the end of startup.
        long startedAt = System.currentTimeMillis();
        Logger logger = getLogger();

        logger.info("==================================================");
        logger.info("CDuels v" + getDescription().getVersion() + " is starting...");
        logger.info("Server: " + Bukkit.getName() + " " + Bukkit.getVersion());
        logger.info("Java: " + System.getProperty("java.version"));
        logger.info("==================================================");

        logger.info("[Startup] Loading configuration and data files...");

        Path currentDataDirectory = getDataFolder().toPath();
        // The legacy folder sits next to the current data folder, for example a data folder at
        // plugins/cduels resolves to plugins/CDuels.
        Path legacyDataDirectory = currentDataDirectory.resolveSibling("CDuels");
        try {
            // Migration runs before any default file is written, because saveResource with false
            // leaves existing files alone and so keeps migrated copies intact.
            PluginDataMigrator.migrate(legacyDataDirectory, currentDataDirectory, logger::warning);
        } catch (IOException exception) {
            logger.log(
                    Level.SEVERE,
                    "Unable to migrate data from the old CDuels folder. Plugin startup was stopped to protect existing data.",
                    exception
            );
            // Stops here so no service is built over half-migrated data. onDisable then runs with
            // every manager still null.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // saveDefaultConfig and each saveResource call write a file only when it is not already
        // present.
        saveDefaultConfig();
        saveResource("messages.yml", false);
        saveResource("menu.yml", false);
        saveResource("arenas.yml", false);
        saveResource("kits.yml", false);
        saveResource("mysql.yml", false);

        try {
            // Runs after the defaults are written. A failure only logs a warning, because the data
            // is already in place.
            PluginDataMigrator.removeEmptyLegacyDirectory(legacyDataDirectory, currentDataDirectory);
        } catch (IOException exception) {
            logger.log(Level.WARNING, "Unable to remove the empty legacy CDuels data folder.", exception);
        }

        arenaRegionSnapshotService = new ArenaRegionSnapshotService(this);
        // Pending snapshots are recovered before the arena and duel managers are created.
        arenaRegionSnapshotService.recoverPendingSnapshots();
        messageService = new MessageService(this);
        menuService = new MenuService(this);
        arenaManager = new ArenaManager(this);
        kitManager = new KitManager(this, menuService);
        duelStatsService = new DuelStatsService(this);
        duelStatsService.load();
        // DuelManager receives every service built above, so it must be constructed after all of
        // them.
        duelManager = new DuelManager(this, arenaManager, kitManager, messageService, menuService, duelStatsService, arenaRegionSnapshotService);
        updateChecker = new UpdateChecker(this);

        // Read only here at startup. The reload subcommand does not touch this flag, which is why
        // the log line says a restart is required.
        leaderboardCommandEnabled = getConfig().getBoolean("duel.leaderboard-command-enabled", true);

        int arenaCount = arenaManager.getArenas().size();
        // Counts arenas whose first two spawns are both set. For example, three arenas with one
        // missing spawn two log as "3 (ready: 2)".
        int readyArenaCount = (int) arenaManager.getArenas().stream()
                .filter(arena -> arena.getSpawnOne() != null && arena.getSpawnTwo() != null)
                .count();
        int kitCount = kitManager.getKitNames().size();

        logger.info("[Startup] Loaded arenas: " + arenaCount + " (ready: " + readyArenaCount + ")");
        logger.info("[Startup] Loaded kits: " + kitCount);
        logger.info("[Startup] PlaceholderAPI present: " + getServer().getPluginManager().isPluginEnabled("PlaceholderAPI"));
        logger.info("[Startup] Update-check enabled: " + getConfig().getBoolean("compatibility.update-check.enabled", true));
        logger.info("[Startup] Leaderboard commands enabled: " + leaderboardCommandEnabled + " (restart required to apply changes)");

        // Placeholders, the update check and commands are set up before the listeners, and all of
        // them share the single duelManager built above.
        registerPlaceholderExpansion();
        startUpdateCheck();
        registerCommands();
        getServer().getPluginManager().registerEvents(
                new KitMenuListener(this, duelManager, kitManager, messageService),
                this
        );
        getServer().getPluginManager().registerEvents(new KitEditorListener(kitManager, messageService), this);
        getServer().getPluginManager().registerEvents(new SettingsChatInputListener(this, duelManager), this);
        getServer().getPluginManager().registerEvents(new DuelMatchListener(this, duelManager, messageService), this);
        getServer().getPluginManager().registerEvents(new DuelProtectionListener(this, duelManager), this);

        long elapsed = System.currentTimeMillis() - startedAt;
        logger.info("[Startup] Commands registered: /duel, /duels, /duelaccept, /dueldeny, /dueladmin, /duelsadmin");
        logger.info("[Startup] Listeners registered: kit-menu, kit-editor, settings-chat-input, duel-match, duel-protection");
        logger.info("[Startup] CDuels is ready in " + elapsed + "ms.");
        logger.info("==================================================");
    }

    @Override
    public void onDisable() {
        getLogger().info("[Shutdown] Saving active duel and data state...");

        // Each null check covers the case where onEnable returned early after a failed migration.
        if (duelManager != null) {
            // Active duels are shut down first, and only then are arenas and kits saved and the
            // stats service shut down.
            duelManager.shutdown();
        }
        if (arenaManager != null) {
            arenaManager.save();
        }
        if (kitManager != null) {
            kitManager.save();
        }
        if (duelStatsService != null) {
            duelStatsService.shutdown();
        }
        getLogger().info("[Shutdown] CDuels disabled cleanly.");
    }

    private void registerCommands() {
        register("duel", new DuelCommand(this, duelManager, kitManager, messageService));
        register("duels", new DuelsCommand(this, duelManager, messageService));
        register("duelaccept", new DuelAcceptCommand(this, duelManager, messageService));
        register("dueldeny", new DuelDenyCommand(this, duelManager, messageService));
        register("dueladmin", new DuelAdminCommand(this, arenaManager, kitManager, duelManager, messageService));
        register("duelsadmin", new DuelsAdminCommand(this, duelManager, messageService));
    }

    /**
     * A command missing from plugin.yml is logged and skipped instead of throwing, so the
     * remaining commands still register. One object serves as both executor and tab completer.
     */
    private void register(String name, TabExecutor executor) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            getLogger().severe("Command '" + name + "' is missing from plugin.yml");
            return;
        }
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    private void registerPlaceholderExpansion() {
        // The expansion registers only when the config flag is on (default true) and
        // PlaceholderAPI is enabled.
        if (!getConfig().getBoolean("compatibility.placeholderapi", true)) {
            return;
        }

        if (!getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return;
        }

        new CDuelsExpansion(this).register();
    }

    /**
     * Resets all update state before each check. When checking is off, the state is marked
     * completed with no update and the current version.
     */
    private void startUpdateCheck() {
        updateCheckEnabled = getConfig().getBoolean("compatibility.update-check.enabled", true);
        updateCheckCompleted = false;
        updateAvailable = false;
        latestVersion = getDescription().getVersion();

        if (!updateCheckEnabled) {
            updateCheckCompleted = true;
            return;
        }

        updateChecker.check(result -> {
            // Marked completed before the success test, so a failed check also counts as done,
            // with updateAvailable false and latestVersion still at the current version.
            updateCheckCompleted = true;
            if (!result.success()) {
                getLogger().warning("Update check failed: " + result.message());
                return;
            }

            latestVersion = result.latestVersion();
            updateAvailable = result.updateAvailable();

            if (updateAvailable) {
                getLogger().warning("A new CDuels version is available: " + latestVersion + " (current: " + getDescription().getVersion() + ")");
            }
        });
    }

    public MessageService messages() {
        return messageService;
    }

    public ArenaManager arenas() {
        return arenaManager;
    }

    public KitManager kits() {
        return kitManager;
    }

    public MenuService menus() {
        return menuService;
    }

    public DuelManager duels() {
        return duelManager;
    }

    public DuelStatsService stats() {
        return duelStatsService;
    }

    public boolean isUpdateCheckEnabled() {
        return updateCheckEnabled;
    }

    public boolean isUpdateCheckCompleted() {
        return updateCheckCompleted;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public String latestVersion() {
        // Falls back to the running version whenever latestVersion is null, for example if a
        // successful result carried no version.
        return latestVersion == null ? getDescription().getVersion() : latestVersion;
    }

    public boolean isLeaderboardCommandEnabled() {
        return leaderboardCommandEnabled;
    }
}
