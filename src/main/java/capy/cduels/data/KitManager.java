/*
 * Keeps duel kits in memory keyed by lowercase name, reads them from kits.yml in the plugin data
 * folder on construction or load(), and rewrites the whole file on every change. Players edit a
 * kit in a chest menu: openEditor lays out storage, armor and offhand slots plus configurable
 * buttons and records a KitEditorSession for the player. saveSession later turns the menu contents
 * into a DuelKit and stores it, unless markCancel flagged the session first. A second,
 * display-only menu shows which editor slot holds each armor piece and the offhand item, and all
 * menu sizes, titles, items and slots come from MenuService.
 */
package capy.cduels.data;

import capy.cduels.gui.KitEditorHolder;
import capy.cduels.gui.KitEditorLayoutHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Persists duel kits to kits.yml and manages the kit editor menus.
 */
public class KitManager {

    /**
     * Steps into a section in kits.yml paths in place of the dot, so a kit name holding a dot
     * stays one key.
     */
    private static final char PATH_SEPARATOR = '\0';

    private final JavaPlugin plugin;
    private final MenuService menus;
    private final File file;
    /**
     * Keyed by lowercase kit name so lookups ignore case, while each DuelKit keeps its name as
     * typed; insertion order decides the order of getKitNames and of the saved file.
     */
    private final Map<String, DuelKit> kits = new LinkedHashMap<>();
    /**
     * Holds at most one open editor per player, because opening another editor replaces that
     * player's entry.
     */
    private final Map<UUID, KitEditorSession> sessions = new LinkedHashMap<>();

    public KitManager(JavaPlugin plugin, MenuService menus) {
        this.plugin = plugin;
        this.menus = menus;
        this.file = new File(plugin.getDataFolder(), "kits.yml");
        load();
    }

    /**
     * Replaces the in-memory kits with what kits.yml holds; a missing file or a file without a
     * kits section leaves the map empty. Each child key of kits becomes one kit, and children that
     * are not sections are skipped.
     */
    public void load() {
        kits.clear();
        YamlConfiguration yml = new YamlConfiguration();
        yml.options().pathSeparator(PATH_SEPARATOR);
        try {
            if (file.exists()) yml.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().severe("Failed to load kits.yml: " + e.getMessage());
        }
        ConfigurationSection root = yml.getConfigurationSection("kits");
        if (root == null) return;

        for (String raw : root.getKeys(false)) {
            ConfigurationSection kitSec = root.getConfigurationSection(raw);
            if (kitSec == null) continue;

            // Storage is read as a list and packed into 36 slots: extra entries are dropped, and
            // entries that are not item stacks, or positions past the end of a short list, stay
            // null.
            List<?> storage = kitSec.getList("storage", new ArrayList<>());
            ItemStack[] storageArr = toArray(storage, 36);

            ItemStack helmet = kitSec.getItemStack("helmet");
            ItemStack chest = kitSec.getItemStack("chestplate");
            ItemStack legs = kitSec.getItemStack("leggings");
            ItemStack boots = kitSec.getItemStack("boots");
            ItemStack offhand = kitSec.getItemStack("offhand");

            // Example: a section named Sword is stored under key sword but keeps Sword as its
            // name. Two keys that differ only in case collapse into whichever is read last.
            kits.put(raw.toLowerCase(), new DuelKit(raw, storageArr, helmet, chest, legs, boots, offhand));
        }
    }

    /**
     * Builds a fresh YAML document from the map, so kits removed from memory also disappear from
     * the file. A write failure is logged, not thrown, which leaves memory and disk out of step.
     */
    public void save() {
        YamlConfiguration yml = new YamlConfiguration();
        yml.options().pathSeparator(PATH_SEPARATOR);
        for (DuelKit kit : kits.values()) {
            String base = "kits" + PATH_SEPARATOR + kit.getName() + PATH_SEPARATOR;
            // Nulls are kept in the list so every item stays at its slot index when load reads it
            // back.
            yml.set(base + "storage", toList(kit.getStorageContents()));
            // Armor comes from editor indices 36 to 39 and the offhand from 40, the same layout
            // openEditor uses.
            ItemStack[] editor = kit.toEditorContents();
            yml.set(base + "helmet", editor[36]);
            yml.set(base + "chestplate", editor[37]);
            yml.set(base + "leggings", editor[38]);
            yml.set(base + "boots", editor[39]);
            yml.set(base + "offhand", editor[40]);
        }
        try {
            yml.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save kits.yml: " + e.getMessage());
        }
    }

    public List<String> getKitNames() {
        List<String> names = new ArrayList<>();
        for (DuelKit k : kits.values()) names.add(k.getName());
        return names;
    }

    /**
     * The argument is lowercased before lookup, so any casing finds the kit; a null name throws.
     */
    public DuelKit getKit(String name) {
        return kits.get(name.toLowerCase());
    }

    /**
     * Writes to disk only when a kit was actually removed, and returns false for an unknown name.
     */
    public boolean removeKit(String name) {
        DuelKit removed = kits.remove(name.toLowerCase());
        if (removed != null) {
            save();
            return true;
        }
        return false;
    }

    /**
     * A kit whose lowercase name already exists is overwritten, then the whole file is rewritten.
     */
    public void saveKit(DuelKit kit) {
        kits.put(kit.getName().toLowerCase(), kit);
        save();
    }

    /**
     * Opens an empty editor; an existing kit with the same name is only overwritten once the
     * session is saved.
     */
    public boolean openCreateEditor(Player player, String kitName) {
        return openEditor(player, kitName, null);
    }

    /**
     * For an unknown name getKit returns null, so this behaves exactly like creating a new kit.
     */
    public boolean openEditEditor(Player player, String kitName) {
        return openEditor(player, kitName, getKit(kitName));
    }

    /**
     * Returns false without opening anything when the name is null or blank.
     */
    private boolean openEditor(Player player, String kitName, DuelKit existing) {
        if (kitName == null || kitName.isBlank()) return false;

        int size = menus.integer("menus.kit-editor.size", 54);
        String title = menus.colored("menus.kit-editor.title", "&8Kit Editor: %kit%", "%kit%", kitName);
        Inventory inv = Bukkit.createInventory(new KitEditorHolder(kitName), size,
                title);
        KitEditorHolder holder = (KitEditorHolder) inv.getHolder();
        // The holder carries the kit name and is then given the created inventory.
        if (holder != null) holder.setInventory(inv);

        // For a new kit the array is all nulls, so every editable slot starts empty.
        ItemStack[] data = existing == null ? new ItemStack[size] : existing.toEditorContents();

        // Example: with the default size 54, slots 0 to 40 hold kit items and 41 to 53 hold
        // buttons and filler; a size below 41 shortens the editable area.
        int editableEnd = Math.min(size, 41); // storage 0..35, armor 36..39, offhand 40
        for (int i = 0; i < editableEnd; i++) {
            // Items are cloned so moving them around in the menu does not change the stored kit's
            // stacks; AIR counts as empty.
            inv.setItem(i, i < data.length ? cloneItem(data[i]) : null);
        }

        // Buttons are placed before the filler loop, which only fills empty slots, so the filler
        // never covers them. Slots come from editorLayoutHelpSlot, editorSaveSlot and
        // editorCancelSlot, so placement and the click handler agree.
        inv.setItem(editorLayoutHelpSlot(),
                menus.item("menus.kit-editor.buttons.layout-help", Material.BOOK, "&bLayout Guide",
                        "&7Open a menu with example slots."));
        inv.setItem(editorSaveSlot(),
                menus.item("menus.kit-editor.buttons.save", Material.LIME_CONCRETE, "&aSave Kit",
                        "&7Click to save this kit."));
        inv.setItem(editorCancelSlot(),
                menus.item("menus.kit-editor.buttons.cancel", Material.RED_CONCRETE, "&cCancel",
                        "&7Discard changes and close."));

        for (int i = editableEnd; i < size; i++) {
            if (inv.getItem(i) == null) inv.setItem(i, createPlaceholder());
        }

        // The session is stored before the menu opens; it keeps the kit name and inventory that
        // saveSession needs.
        sessions.put(player.getUniqueId(), new KitEditorSession(player.getUniqueId(), kitName, inv));
        player.openInventory(inv);
        return true;
    }

    /**
     * Needs an open editor session and returns false without one; the session stays in the map, so
     * its kit name and inventory are still held while this menu is shown.
     */
    public boolean openLayoutGuide(Player player) {
        KitEditorSession session = getSession(player.getUniqueId());
        if (session == null) return false;

        // The size is at least 54 so the default entry and button slots 36 to 49 fit; a larger
        // configured value is used as is.
        int size = Math.max(54, menus.integer("menus.kit-editor-layout.size", 54));
        Inventory inv = Bukkit.createInventory(new KitEditorLayoutHolder(session.getKitName()), size,
                menus.colored("menus.kit-editor-layout.title", "&8Kit Layout Guide"));
        KitEditorLayoutHolder holder = (KitEditorLayoutHolder) inv.getHolder();
        if (holder != null) holder.setInventory(inv);

        inv.setItem(menus.integer("menus.kit-editor-layout.entries.helmet.slot", 36),
                menus.item("menus.kit-editor-layout.entries.helmet", Material.LEATHER_HELMET,
                        "&eHelmet Slot", "&7In the editor, put helmet items in slot &f36&7."));
        inv.setItem(menus.integer("menus.kit-editor-layout.entries.chestplate.slot", 37),
                menus.item("menus.kit-editor-layout.entries.chestplate", Material.LEATHER_CHESTPLATE,
                        "&eChestplate Slot", "&7In the editor, put chestplates in slot &f37&7."));
        inv.setItem(menus.integer("menus.kit-editor-layout.entries.leggings.slot", 38),
                menus.item("menus.kit-editor-layout.entries.leggings", Material.LEATHER_LEGGINGS,
                        "&eLeggings Slot", "&7In the editor, put leggings in slot &f38&7."));
        inv.setItem(menus.integer("menus.kit-editor-layout.entries.boots.slot", 39),
                menus.item("menus.kit-editor-layout.entries.boots", Material.LEATHER_BOOTS,
                        "&eBoots Slot", "&7In the editor, put boots in slot &f39&7."));
        inv.setItem(menus.integer("menus.kit-editor-layout.entries.offhand.slot", 40),
                menus.item("menus.kit-editor-layout.entries.offhand", Material.SHIELD,
                        "&eOffhand Slot", "&7In the editor, put offhand item in slot &f40&7."));

        // Slots come from layoutBackSlot and layoutCloseSlot, so placement and those public
        // getters always agree.
        inv.setItem(layoutBackSlot(), menus.item("menus.kit-editor-layout.buttons.back", Material.OAK_DOOR,
                "&eBack", "&7Return to kit editor."));
        inv.setItem(layoutCloseSlot(), menus.item("menus.kit-editor-layout.buttons.close", Material.BARRIER,
                "&cClose", "&7Close this menu."));

        // The layout menu's own filler flag falls back to the editor's filler flag, which defaults
        // to true; the editor menu itself fills its empty slots regardless of either flag.
        if (menus.bool("menus.kit-editor-layout.filler.enabled", menus.bool("menus.kit-editor.filler.enabled", true))) {
            ItemStack glass = createPlaceholder();
            for (int i = 0; i < size; i++) {
                if (inv.getItem(i) == null) inv.setItem(i, glass);
            }
        }

        player.openInventory(inv);
        return true;
    }

    public KitEditorSession getSession(UUID playerId) {
        return sessions.get(playerId);
    }

    public void removeSession(UUID playerId) {
        sessions.remove(playerId);
    }

    /**
     * Only flags the session; it stays in the map until saveSession or removeSession drops it.
     */
    public void markCancel(UUID playerId) {
        KitEditorSession session = sessions.get(playerId);
        if (session != null) session.setCancelled(true);
    }

    /**
     * Removes the session first, so a second call returns false and a cancelled session is dropped
     * without saving. The kit is built from the given inventory's contents and saved under the
     * session's kit name.
     */
    public boolean saveSession(UUID playerId, Inventory inv) {
        KitEditorSession session = sessions.remove(playerId);
        if (session == null || session.isCancelled()) return false;

        saveKit(DuelKit.fromEditor(session.getKitName(), inv.getContents()));
        return true;
    }

    public boolean hasKit(String name) {
        return kits.containsKey(name.toLowerCase());
    }

    /**
     * The menu builders place their buttons at these slots, and the click handler reads them back.
     */
    public int editorLayoutHelpSlot() {
        return menus.integer("menus.kit-editor.buttons.layout-help.slot", 41);
    }

    public int editorSaveSlot() {
        return menus.integer("menus.kit-editor.buttons.save.slot", 45);
    }

    public int editorCancelSlot() {
        return menus.integer("menus.kit-editor.buttons.cancel.slot", 49);
    }

    public int layoutBackSlot() {
        return menus.integer("menus.kit-editor-layout.buttons.back.slot", 45);
    }

    public int layoutCloseSlot() {
        return menus.integer("menus.kit-editor-layout.buttons.close.slot", 49);
    }

    /**
     * The result is always exactly size long, whatever the list length.
     */
    private static ItemStack[] toArray(List<?> list, int size) {
        ItemStack[] arr = new ItemStack[size];
        for (int i = 0; i < size && i < list.size(); i++) {
            Object o = list.get(i);
            if (o instanceof ItemStack stack) arr[i] = stack;
        }
        return arr;
    }

    private static List<ItemStack> toList(ItemStack[] arr) {
        List<ItemStack> list = new ArrayList<>();
        Collections.addAll(list, arr);
        return list;
    }

    private static ItemStack cloneItem(ItemStack stack) {
        return stack == null || stack.getType() == Material.AIR ? null : stack.clone();
    }

    /**
     * A gray pane named with a single space, so hovering shows no item name; a new stack is built
     * on each call.
     */
    private static ItemStack createPlaceholder() {
        ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = glass.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(" ");
            glass.setItemMeta(meta);
        }
        return glass;
    }

    /**
     * Per-player editor state: the player, kit name and editor inventory, plus a cancel flag set
     * by markCancel and checked by saveSession.
     */
    public static class KitEditorSession {
        private final UUID playerId;
        private final String kitName;
        private final Inventory inventory;
        private boolean cancelled;

        public KitEditorSession(UUID playerId, String kitName, Inventory inventory) {
            this.playerId = playerId;
            this.kitName = kitName;
            this.inventory = inventory;
        }

        public UUID getPlayerId() {
            return playerId;
        }

        public String getKitName() {
            return kitName;
        }

        public Inventory getInventory() {
            return inventory;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
    }
}
