/*
 * Stand-in for the Bukkit plugin manager and plug-in loader: reads plugin.yml from each jar or
 * classes directory, loads all plug-ins through one shared class loader in depend/softdepend
 * order, enables and disables them, and holds their commands, permission defaults and event
 * handlers.
 */
package capy.stubs.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

class Plugins implements PluginManager {
    private final StandInServer server;
    /**
     * Every plug-in loads through this one class loader, so their classes see each other freely;
     * Bukkit gives each plug-in its own class loader.
     */
    private final SharedLoader loader = new SharedLoader();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, Cmd> commands = new LinkedHashMap<>();
    private final Map<String, Perm> permissions = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    record Cmd(String name, JavaPlugin owner, PluginCommand command, List<String> aliases, String permission,
               String permissionMessage, String usage) {
    }

    record Perm(String defaultValue, Map<String, Boolean> children) {
    }

    record Handler(Class<?> type, Object handlerList, EventPriority priority, boolean ignoreCancelled, Method method,
                   Listener listener, Plugin plugin) {
    }

    private static final class SharedLoader extends URLClassLoader {
        SharedLoader() {
            super(new URL[0], StandInServer.class.getClassLoader());
        }

        void add(Path path) throws IOException {
            addURL(path.toUri().toURL());
        }
    }

    Plugins(StandInServer server) {
        this.server = server;
    }

    List<Path> candidates(Path folder) {
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(p -> p.toString().endsWith(".jar") || Files.isRegularFile(p.resolve("plugin.yml")))
                    .sorted().toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    private static byte[] read(Path source, String name) throws IOException {
        if (Files.isDirectory(source)) {
            Path file = source.resolve(name);
            return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        }
        try (JarFile jar = new JarFile(source.toFile())) {
            var entry = jar.getJarEntry(name);
            if (entry == null) {
                return null;
            }
            try (InputStream in = jar.getInputStream(entry)) {
                return in.readAllBytes();
            }
        }
    }

    /** Reads the descriptions, then loads and enables the plug-ins in dependency order. */
    void loadAll(List<Path> sources) {
        Map<String, PluginDescriptionFile> found = new LinkedHashMap<>();
        Map<String, Path> paths = new HashMap<>();
        Map<String, byte[]> raw = new HashMap<>();
        for (Path source : sources) {
            try {
                byte[] yml = read(source, "plugin.yml");
                if (yml == null) {
                    StandInServer.LOG.severe("Could not load '" + source + "': no plugin.yml");
                    continue;
                }
                PluginDescriptionFile description = new PluginDescriptionFile(new java.io.ByteArrayInputStream(yml));
                found.put(description.getName(), description);
                paths.put(description.getName(), source);
                raw.put(description.getName(), yml);
            } catch (Exception e) {
                StandInServer.LOG.log(Level.SEVERE, "Could not load '" + source + "'", e);
            }
        }
        List<String> pending = new ArrayList<>(found.keySet());
        while (!pending.isEmpty()) {
            String next = null;
            for (String name : pending) {
                PluginDescriptionFile d = found.get(name);
                // Only depend and softdepend order the plug-ins; loadbefore entries of plugin.yml
                // are not read, although Bukkit honours them.
                boolean ready = d.getDepend().stream().allMatch(plugins::containsKey)
                        && d.getSoftDepend().stream().allMatch(s -> plugins.containsKey(s) || !pending.contains(s));
                if (ready) {
                    next = name;
                    break;
                }
            }
            if (next == null) {
                next = pending.get(0);
                PluginDescriptionFile d = found.get(next);
                List<String> missing = d.getDepend().stream().filter(s -> !plugins.containsKey(s)).toList();
                if (!missing.isEmpty()) {
                    StandInServer.LOG.severe("Could not load '" + paths.get(next) + "': unknown dependencies " + missing);
                    pending.remove(next);
                    continue;
                }
            }
            pending.remove(next);
            load(found.get(next), paths.get(next), raw.get(next));
        }
    }

    private void load(PluginDescriptionFile description, Path source, byte[] yml) {
        String name = description.getName();
        try {
            loader.add(source);
            Class<?> main = Class.forName(description.getMain(), true, loader);
            JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            File dataFolder = server.root.resolve("plugins").resolve(name).toFile();
            plugin.init(server, description, dataFolder, source.toFile(), loader);
            plugins.put(name, plugin);
            readCommandsAndPermissions(plugin, description, yml);
            StandInServer.LOG.info("[" + name + "] Loading " + name + " v" + description.getVersion());
            // Each plug-in is enabled right after its own onLoad, so a later plug-in's onLoad runs
            // after earlier ones are already enabled; Bukkit calls onLoad on all plug-ins before
            // enabling any.
            plugin.onLoad();
            StandInServer.LOG.info("[" + name + "] Enabling " + name + " v" + description.getVersion());
            plugin.setEnabled(true);
        } catch (Throwable e) {
            Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
            StandInServer.LOG.log(Level.SEVERE, "Could not enable " + name, cause);
        }
    }

    @SuppressWarnings("unchecked")
    private void readCommandsAndPermissions(JavaPlugin plugin, PluginDescriptionFile description, byte[] yml) {
        Map<String, Object> root = new Yaml().load(new String(yml, java.nio.charset.StandardCharsets.UTF_8));
        Object cmds = root.get("commands");
        if (cmds instanceof Map<?, ?> map) {
            map.forEach((key, value) -> {
                String name = String.valueOf(key).toLowerCase(Locale.ROOT);
                Map<String, Object> c = value instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
                Object a = c.get("aliases");
                List<String> aliases = a instanceof List<?> l ? l.stream().map(o -> String.valueOf(o).toLowerCase(Locale.ROOT)).toList()
                        : a == null ? List.of() : List.of(String.valueOf(a).toLowerCase(Locale.ROOT));
                PluginCommand command = new PluginCommand(name, plugin);
                Cmd cmd = new Cmd(name, plugin, command, aliases, (String) c.get("permission"),
                        (String) c.get("permission-message"), c.get("usage") == null ? null : String.valueOf(c.get("usage")));
                // A later plug-in's command with the same name replaces the earlier one here,
                // while Bukkit keeps the first and leaves only the prefixed name to the later one.
                commands.put(name, cmd);
                commands.putIfAbsent(description.getName().toLowerCase(Locale.ROOT) + ":" + name, cmd);
            });
        }
        Object perms = root.get("permissions");
        if (perms instanceof Map<?, ?> map) {
            map.forEach((key, value) -> {
                Map<String, Object> p = value instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
                Map<String, Boolean> children = new LinkedHashMap<>();
                if (p.get("children") instanceof Map<?, ?> ch) {
                    ch.forEach((k, v) -> children.put(String.valueOf(k), !"false".equals(String.valueOf(v))));
                }
                Object def = p.get("default");
                permissions.put(String.valueOf(key), new Perm(def == null ? "op" : String.valueOf(def).toLowerCase(Locale.ROOT), children));
            });
        }
    }

    PluginCommand command(String name) {
        Cmd cmd = find(name);
        return cmd == null ? null : cmd.command();
    }

    private Cmd find(String label) {
        String lower = label.toLowerCase(Locale.ROOT);
        Cmd cmd = commands.get(lower);
        if (cmd != null) {
            return cmd;
        }
        return commands.values().stream().filter(c -> c.aliases().contains(lower)).findFirst().orElse(null);
    }

    // ---- permissions ----

    /** Whether the sender has node: explicit grants first, then op (who has all), then plugin.yml defaults and children. */
    boolean hasPermission(boolean op, Map<String, Boolean> explicit, String node) {
        Map<String, Boolean> effective = new HashMap<>();
        permissions.forEach((name, perm) -> {
            boolean granted = switch (perm.defaultValue()) {
                case "true" -> true;
                case "not op", "notop", "!op", "not-op", "non-op" -> !op;
                case "op", "isop" -> op;
                default -> false;
            };
            if (granted) {
                grant(effective, name, true, new HashSet<>());
            }
        });
        explicit.forEach((name, value) -> grant(effective, name, value, new HashSet<>()));
        Boolean value = effective.get(node);
        if (value != null) {
            return value;
        }
        return op;
    }

    private void grant(Map<String, Boolean> effective, String node, boolean value, Set<String> seen) {
        if (!seen.add(node)) {
            return;
        }
        effective.put(node, value);
        Perm perm = permissions.get(node);
        if (perm != null) {
            perm.children().forEach((child, childValue) -> grant(effective, child, childValue == value, seen));
        }
    }

    // ---- commands ----

    boolean dispatch(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        String[] parts = text.split(" ", -1);
        String label = parts[0];
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (args.length > 0 && args[args.length - 1].isEmpty()) {
            args = Arrays.stream(args).filter(s -> !s.isEmpty()).toArray(String[]::new);
        }
        Cmd cmd = find(label);
        if (cmd == null) {
            sender.sendMessage("Unknown command: /" + label);
            return false;
        }
        if (cmd.permission() != null && !sender.hasPermission(cmd.permission())) {
            sender.sendMessage(cmd.permissionMessage() != null ? cmd.permissionMessage().replace("<permission>", cmd.permission())
                    : "\u00a7cYou may not use /" + label + ".");
            return true;
        }
        // A disabled owner gets a message and a true result here, where Bukkit's PluginCommand
        // throws CommandException.
        if (!cmd.owner().isEnabled()) {
            sender.sendMessage(cmd.owner().getName() + " is disabled, so /" + label + " cannot run.");
            return true;
        }
        CommandExecutor executor = cmd.command().getExecutor();
        try {
            boolean handled = executor != null && executor.onCommand(sender, cmd.command(), label, args);
            if (!handled && cmd.usage() != null && !cmd.usage().isEmpty()) {
                for (String usageLine : cmd.usage().replace("<command>", label).split("\n")) {
                    sender.sendMessage(usageLine);
                }
            }
        } catch (Throwable t) {
            // An exception from the executor is logged and the call still returns true, whereas
            // Bukkit wraps it in a CommandException that reaches the caller.
            StandInServer.LOG.log(Level.SEVERE, "/" + label + " of " + cmd.owner().getName() + " failed", t);
        }
        return true;
    }

    List<String> tabComplete(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        String[] parts = text.split(" ", -1);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (args.length == 0) {
            args = new String[] {""};
        }
        Cmd cmd = find(parts[0]);
        if (cmd == null || cmd.permission() != null && !sender.hasPermission(cmd.permission())) {
            return List.of();
        }
        TabCompleter completer = cmd.command().getTabCompleter();
        if (completer == null && cmd.command().getExecutor() instanceof TabCompleter executor) {
            completer = executor;
        }
        List<String> result = completer == null ? null : completer.onTabComplete(sender, cmd.command(), parts[0], args);
        if (result == null) {
            String last = args[args.length - 1].toLowerCase(Locale.ROOT);
            result = server.onlineList().stream().map(Player::getName)
                    .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).toList();
        }
        return result;
    }

    // ---- events ----

    public void registerEvents(Listener listener, Plugin plugin) {
        // There is no check that the plug-in is enabled; Bukkit throws
        // IllegalPluginAccessException when a disabled plug-in registers a listener.
        Set<Method> methods = new HashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        List<Method> sorted = methods.stream().sorted(Comparator.comparing(Method::getName)).toList();
        for (Method method : sorted) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            synchronized (handlers) {
                handlers.add(new Handler(method.getParameterTypes()[0], handlerList(method.getParameterTypes()[0]),
                        annotation.priority(), annotation.ignoreCancelled(), method, listener, plugin));
            }
        }
    }

    public void callEvent(Event event) {
        List<Handler> list;
        synchronized (handlers) {
            // As in Bukkit, a handler gets the events that use its event class's handler list, so a
            // PlayerMoveEvent handler does not get PlayerTeleportEvent, which has its own list.
            list = handlers.stream().filter(h -> h.type().isInstance(event) && h.handlerList() == event.getHandlers())
                    .sorted(Comparator.comparingInt(h -> h.priority().ordinal())).toList();
        }
        for (Handler handler : list) {
            if (handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            if (!handler.plugin().isEnabled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                StandInServer.LOG.log(Level.SEVERE, handler.plugin().getName() + " failed to handle " + event.getEventName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Object handlerList(Class<?> type) {
        try {
            return type.getMethod("getHandlerList").invoke(null);
        } catch (ReflectiveOperationException e) {
            // An event class with no getHandlerList gets a handler whose null list never matches
            // an event, whereas Bukkit refuses such a registration with an exception.
            return null;
        }
    }

    // ---- plug-ins ----

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        StandInServer.LOG.info("[" + plugin.getName() + "] Disabling " + plugin.getName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            StandInServer.LOG.log(Level.SEVERE, "Could not disable " + plugin.getName(), t);
        }
        server.scheduler.cancelTasks(plugin);
        synchronized (handlers) {
            handlers.removeIf(h -> h.plugin() == plugin);
        }
    }

    void disableAll() {
        List<JavaPlugin> list = new ArrayList<>(plugins.values());
        for (int i = list.size() - 1; i >= 0; i--) {
            disablePlugin(list.get(i));
        }
        try {
            loader.close();
        } catch (IOException ignored) {
            // nothing left to release
        }
    }
}
