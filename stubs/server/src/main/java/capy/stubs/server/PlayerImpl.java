/*
 * Stand-in for a player on the host server: location, game mode, health, food, experience, fire,
 * potion effects, inventory and open menu, permissions, and output (messages, titles, sounds)
 * printed to the console as "[to <name>] ...".
 */
package capy.stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Player state lives in plain fields, and setters here only store values, while Bukkit also sends
 * the change to the player's client. Output that Bukkit would show in the game is printed to the
 * console instead.
 */
public class PlayerImpl implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    final Map<String, Boolean> permissions = new HashMap<>();
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final PlayerInventoryImpl inventory;
    private final InventoryImpl crafting;
    boolean online;
    private boolean op;
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private double health = 20;
    private double maxHealth = 20;
    private int food = 20;
    private float saturation = 5;
    private int level;
    private float exp;
    private int fireTicks;
    private boolean invulnerable;
    private Inventory openTop;
    private ItemStack cursor;

    PlayerImpl(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.id = idOf(name);
        this.inventory = new PlayerInventoryImpl(this);
        this.crafting = new InventoryImpl(this, 5, "Crafting");
        this.location = server.world.getSpawnLocation();
    }

    static UUID idOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    OfflinePlayer offline() {
        return new OfflinePlayerImpl(server, id, name);
    }

    private void out(String text) {
        server.print("[to " + name + "] " + StandInServer.strip(text));
    }

    // ---- identity, permissions ----

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return id;
    }

    public String getDisplayName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    public Player getPlayer() {
        return online ? this : null;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean hasPermission(String node) {
        return server.plugins.hasPermission(op, permissions, node);
    }

    // ---- output ----

    public void sendMessage(String message) {
        if (message == null) {
            return;
        }
        for (String line : message.split("\n")) {
            out(line);
        }
    }

    private final Player.Spigot spigot = new Player.Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) {
            out(render(components));
        }
    };

    public Player.Spigot spigot() {
        return spigot;
    }

    /** Plain text of the components, each click action shown after its text as {ACTION value}. */
    static String render(BaseComponent... components) {
        StringBuilder text = new StringBuilder();
        for (BaseComponent component : components) {
            if (component == null) {
                continue;
            }
            text.append(component instanceof TextComponent t ? t.getText() : component.toPlainText());
            if (component.getClickEvent() != null) {
                text.append(" {").append(component.getClickEvent().getAction()).append(' ')
                        .append(component.getClickEvent().getValue()).append('}');
            }
            if (component instanceof TextComponent && component.getExtra() != null) {
                text.append(render(component.getExtra().toArray(new BaseComponent[0])));
            }
        }
        return text.toString();
    }

    /**
     * The fadeIn, stay and fadeOut timings are ignored: Bukkit shows the title with them, while
     * this stub only prints the text.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print("[title to " + name + "] " + StandInServer.strip(title) + " | " + StandInServer.strip(subtitle));
    }

    /**
     * The location argument is ignored here, while Bukkit plays the sound at that position.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("[sound to " + name + "] " + sound + " " + volume + " " + pitch);
    }

    // ---- location ----

    public Location getLocation() {
        return location.clone();
    }

    void setLocation(Location location) {
        this.location = location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location target) {
        return teleport(target, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    public boolean teleport(Location target, PlayerTeleportEvent.TeleportCause cause) {
        if (!online) {
            return false;
        }
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), target.clone(), cause);
        server.plugins.callEvent(event);
        if (event.isCancelled() || event.getTo() == null) {
            server.print("[teleport " + name + "] cancelled");
            return false;
        }
        location = event.getTo().clone();
        if (location.getWorld() == null) {
            location.setWorld(server.world);
        }
        server.print("[teleport " + name + "] " + Console.describe(location));
        return true;
    }

    // ---- state ----

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        // Bukkit fires a PlayerGameModeChangeEvent that listeners can cancel, while this stub
        // assigns the mode directly with no event.
        this.gameMode = mode;
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        if (health < 0 || health > maxHealth) {
            throw new IllegalArgumentException("health " + health + " is outside 0 to " + maxHealth);
        }
        this.health = health;
    }

    public double getMaxHealth() {
        return maxHealth;
    }

    public int getFoodLevel() {
        return food;
    }

    public void setFoodLevel(int food) {
        this.food = food;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getExp() {
        return exp;
    }

    public void setExp(float exp) {
        this.exp = exp;
    }

    public int getFireTicks() {
        return fireTicks;
    }

    public void setFireTicks(int ticks) {
        this.fireTicks = ticks;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public boolean addPotionEffects(Collection<PotionEffect> list) {
        list.forEach(this::addPotionEffect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    // ---- inventories ----

    public PlayerInventory getInventory() {
        return inventory;
    }

    /**
     * The body is empty because there is no client, while Bukkit resends the inventory contents to
     * the player.
     */
    public void updateInventory() {
    }

    public ItemStack getItemOnCursor() {
        return cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        this.cursor = item;
    }

    Inventory openTop() {
        return openTop;
    }

    public InventoryView getOpenInventory() {
        return new ViewImpl(this, openTop == null ? crafting : openTop);
    }

    /**
     * Unlike Bukkit, no InventoryOpenEvent is fired, so listeners can neither see nor cancel the
     * opening, and any inventory not made by this stub fails the InventoryImpl cast.
     */
    public InventoryView openInventory(Inventory inventory) {
        if (openTop != null) {
            closeInventory();
        }
        openTop = inventory;
        server.print("[menu " + name + "] opened \"" + StandInServer.strip(((InventoryImpl) inventory).title) + "\"");
        return getOpenInventory();
    }

    public void closeInventory() {
        if (openTop == null) {
            return;
        }
        InventoryView view = getOpenInventory();
        server.plugins.callEvent(new org.bukkit.event.inventory.InventoryCloseEvent(view));
        openTop = null;
        if (cursor != null) {
            inventory.addItem(cursor);
            cursor = null;
        }
        server.print("[menu " + name + "] closed");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PlayerImpl p && p.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Player{" + name + "}";
    }
}
