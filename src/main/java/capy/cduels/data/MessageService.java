/*
 * Builds chat messages from messages.yml: a key is looked up in the data-folder file, then in the
 * copy bundled in the plugin jar, and finally returned as the text itself. The text then gets
 * {prefix} and caller placeholders replaced, goes through PlaceholderAPI when a player is given
 * and that plugin is enabled, and is split on newlines. Angle-bracket tags are stripped and &
 * color codes translated before sending, while sendClickable turns click:run_command tags into
 * clickable chat components.
 */
package capy.cduels.data;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class MessageService {

    /**
     * Matches any angle-bracket tag; stripping uses it, so any text between < and > is removed
     * from sent messages.
     */
    private static final Pattern MINI_TAG_PATTERN = Pattern.compile("<[^>]+>");
    /**
     * Group 1 is the command and group 2 the label; the reluctant label stops at the first closing
     * tag, and DOTALL lets it span newlines.
     */
    private static final Pattern CLICK_COMMAND_PATTERN = Pattern.compile("<click:run_command:([^>]+)>(.*?)</click>", Pattern.DOTALL);
    /**
     * Case-insensitive, so <GREEN> matches as well as <green>.
     */
    private static final Pattern MINI_COLOR_PATTERN = Pattern.compile("<(black|dark_blue|dark_green|dark_aqua|dark_red|dark_purple|gold|gray|dark_gray|blue|green|aqua|red|light_purple|yellow|white)>", Pattern.CASE_INSENSITIVE);

    private final JavaPlugin plugin;
    private final File file;
    private final YamlConfiguration defaults;
    private YamlConfiguration messages;

    public MessageService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "messages.yml");
        // Bundled defaults are read once; without a bundled file they are empty and raw falls back
        // to the key itself.
        InputStream resource = plugin.getResource("messages.yml");
        if (resource == null) {
            this.defaults = new YamlConfiguration();
        } else {
            try (resource) {
                this.defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(resource, StandardCharsets.UTF_8));
            } catch (IOException ex) {
                throw new IllegalStateException("Could not load bundled messages.yml", ex);
            }
        }
        reload();
    }

    public void reload() {
        this.messages = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Lookup order is data-folder file, bundled defaults, then the key string, so this never
     * returns null.
     */
    public String raw(String key) {
        return messages.getString(key, defaults.getString(key, key));
    }

    /**
     * Replacements run in the map's order, each on the previous result, before PlaceholderAPI sees
     * the text.
     */
    public String plain(Player player, String text, Map<String, String> placeholders) {
        String value = text;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            value = value.replace(entry.getKey(), entry.getValue());
        }
        return applyPlaceholderApi(player, value);
    }

    /**
     * Pairs go into an ordered map, so a repeated key keeps its last value in its first position;
     * an odd trailing argument is ignored.
     */
    public String plain(Player player, String text, String... placeholders) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            map.put(placeholders[i], placeholders[i + 1]);
        }
        return plain(player, text, map);
    }

    public String plainKey(Player player, String key, String... placeholders) {
        // {prefix} is replaced before caller placeholders, so placeholders inside the prefix text
        // are also filled.
        String text = raw(key).replace("{prefix}", raw("prefix"));
        return plain(player, text, placeholders);
    }

    public void send(CommandSender sender, String key, String... placeholders) {
        // Console and other non-player senders get no PlaceholderAPI pass.
        Player player = sender instanceof Player p ? p : null;
        String message = plainKey(player, key, placeholders);
        for (String part : message.split("\\n")) {
            sender.sendMessage(colorize(stripMiniMessage(part)));
        }
    }

    /**
     * Walks click tags left to right: text before each tag and after the last becomes plain
     * colored components, and each label becomes components that run its command when clicked.
     * Example: Accept? <click:run_command:/duel accept><green>Yes</click> gives a plain Accept?
     * part and a green Yes part that runs /duel accept.
     */
    public void sendClickable(Player player, String key, String... placeholders) {
        String message = plainKey(player, key, placeholders);
        Matcher matcher = CLICK_COMMAND_PATTERN.matcher(message);
        List<BaseComponent> parts = new ArrayList<>();
        int last = 0;
        while (matcher.find()) {
            appendText(parts, message.substring(last, matcher.start()));
            String command = matcher.group(1).trim();
            String label = matcher.group(2);
            // Color and bold are read from tags inside the label because stripping removes those
            // tags; the first color tag sets the color of the whole label, replacing any color
            // from & codes.
            ChatColor labelColor = miniColor(label);
            // The check ignores case, and bold covers the whole label.
            boolean bold = label.toLowerCase().contains("<bold>");
            for (BaseComponent comp : TextComponent.fromLegacyText(colorize(stripMiniMessage(label)))) {
                comp.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
                if (labelColor != null) comp.setColor(labelColor);
                if (bold) comp.setBold(true);
                parts.add(comp);
            }
            last = matcher.end();
        }
        appendText(parts, message.substring(last));
        player.spigot().sendMessage(parts.toArray(BaseComponent[]::new));
    }

    /**
     * Passes no player, so PlaceholderAPI is skipped; every online player and the console receive
     * the same lines.
     */
    public void broadcast(String key, String... placeholders) {
        String message = plainKey(null, key, placeholders);
        String[] lines = message.split("\\n");
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            for (String line : lines) {
                player.sendMessage(colorize(stripMiniMessage(line)));
            }
        }
        for (String line : lines) {
            plugin.getServer().getConsoleSender().sendMessage(colorize(stripMiniMessage(line)));
        }
    }

    private String stripMiniMessage(String input) {
        return MINI_TAG_PATTERN.matcher(input == null ? "" : input).replaceAll("");
    }

    private void appendText(List<BaseComponent> parts, String text) {
        for (BaseComponent comp : TextComponent.fromLegacyText(colorize(stripMiniMessage(text)))) {
            parts.add(comp);
        }
    }

    /**
     * Returns null when the label has no color tag; white reaches the default branch and still
     * yields WHITE.
     */
    private ChatColor miniColor(String text) {
        Matcher matcher = MINI_COLOR_PATTERN.matcher(text);
        if (!matcher.find()) return null;
        String name = matcher.group(1).toLowerCase();
        return switch (name) {
            case "black" -> ChatColor.BLACK;
            case "dark_blue" -> ChatColor.DARK_BLUE;
            case "dark_green" -> ChatColor.DARK_GREEN;
            case "dark_aqua" -> ChatColor.DARK_AQUA;
            case "dark_red" -> ChatColor.DARK_RED;
            case "dark_purple" -> ChatColor.DARK_PURPLE;
            case "gold" -> ChatColor.GOLD;
            case "gray" -> ChatColor.GRAY;
            case "dark_gray" -> ChatColor.DARK_GRAY;
            case "blue" -> ChatColor.BLUE;
            case "green" -> ChatColor.GREEN;
            case "aqua" -> ChatColor.AQUA;
            case "red" -> ChatColor.RED;
            case "light_purple" -> ChatColor.LIGHT_PURPLE;
            case "yellow" -> ChatColor.YELLOW;
            default -> ChatColor.WHITE;
        };
    }

    private String colorize(String input) {
        return org.bukkit.ChatColor.translateAlternateColorCodes('&', input == null ? "" : input);
    }

    /**
     * Calls PlaceholderAPI by reflection so the plugin runs without it installed; a lookup or call
     * failure logs a warning on every call and returns the text unchanged.
     */
    private String applyPlaceholderApi(Player player, String input) {
        if (player == null || !plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return input;
        }
        try {
            Class<?> clazz = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            return (String) clazz.getMethod("setPlaceholders", Player.class, String.class).invoke(null, player, input);
        } catch (ReflectiveOperationException ex) {
            plugin.getLogger().warning("PlaceholderAPI hook is unavailable: " + ex.getMessage());
            return input;
        }
    }
}
