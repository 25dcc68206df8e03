/*
 * Reads menu settings from menu.yml in the plugin data folder and turns them into numbers, flags,
 * colored text and display items, falling back to caller-supplied defaults for any missing key.
 * reload() swaps in a newly loaded document, so later reads see the new file; a missing file gives
 * an empty document and thus all defaults.
 */
package capy.cduels.data;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class MenuService {

    private final JavaPlugin plugin;
    private final File file;
    private YamlConfiguration menus;

    public MenuService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "menu.yml");
        reload();
    }

    public void reload() {
        this.menus = YamlConfiguration.loadConfiguration(file);
    }

    public String string(String key, String def) {
        return menus.getString(key, def);
    }

    public int integer(String key, int def) {
        return menus.getInt(key, def);
    }

    public boolean bool(String key, boolean def) {
        return menus.getBoolean(key, def);
    }

    /**
     * The configured name is uppercased before lookup, so diamond_sword works; an unknown name
     * falls back to def.
     */
    public Material material(String key, Material def) {
        String raw = menus.getString(key, def.name());
        try {
            return Material.valueOf(raw.toUpperCase());
        } catch (IllegalArgumentException ex) {
            return def;
        }
    }

    /**
     * Placeholders are replaced before colorizing, so & codes inside replacement values take
     * effect too. Example: title &8Kit Editor: %kit% with the pair %kit%, Sword gives Kit Editor:
     * Sword preceded by a color code.
     */
    public String colored(String key, String def, String... placeholders) {
        return colorize(applyPlaceholders(string(key, def), placeholders));
    }

    /**
     * Reads key.material, key.name and key.lore, each with its own fallback; the same placeholders
     * apply to both name and lore.
     */
    public ItemStack item(String key, Material fallbackType, String fallbackName, String fallbackLore, String... placeholders) {
        Material type = material(key + ".material", fallbackType);
        ItemStack item = new ItemStack(type);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(colored(key + ".name", fallbackName, placeholders));
            meta.setLore(lore(key + ".lore", fallbackLore, placeholders));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * A configured list wins; only when it is empty or missing is the single fallback line used,
     * and a null or blank fallback gives no lore at all.
     */
    public List<String> lore(String key, String fallbackLine, String... placeholders) {
        List<String> lines = menus.getStringList(key);
        if (lines.isEmpty() && fallbackLine != null && !fallbackLine.isBlank()) {
            lines = List.of(fallbackLine);
        }
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.add(colorize(applyPlaceholders(line, placeholders)));
        }
        return out;
    }

    /**
     * Placeholders come as key, value pairs applied in order; a trailing key without a value is
     * ignored and null text becomes empty.
     */
    private String applyPlaceholders(String text, String... placeholders) {
        String out = text == null ? "" : text;
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            out = out.replace(placeholders[i], placeholders[i + 1]);
        }
        return out;
    }

    private String colorize(String value) {
        return ChatColor.translateAlternateColorCodes('&', value == null ? "" : value);
    }

    /**
     * Returns the current document; reload replaces it, so a reference kept from before a reload
     * no longer reflects the file.
     */
    public YamlConfiguration raw() {
        return menus;
    }
}
