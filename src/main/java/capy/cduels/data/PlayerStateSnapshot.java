/*
 * A copy of a player's state taken just before a duel: inventory storage, armour, offhand,
 * location, game mode, health, food, saturation, level and exp, fire ticks and active potion
 * effects. restore puts all of it back on the player when the duel ends or they are eliminated.
 * Items and the location are cloned when taken, so changes during the duel do not reach the copy.
 */
package capy.cduels.data;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;

public class PlayerStateSnapshot {
    private final ItemStack[] storage;
    private final ItemStack[] armor;
    private final ItemStack offhand;
    private final Location location;
    private final GameMode gameMode;
    private final double health;
    private final int foodLevel;
    private final float saturation;
    private final int level;
    private final float exp;
    private final int fireTicks;
    private final List<PotionEffect> effects;

    public PlayerStateSnapshot(Player player) {
        PlayerInventory inventory = player.getInventory();
        this.storage = cloneAll(inventory.getStorageContents());
        this.armor = cloneAll(inventory.getArmorContents());
        ItemStack held = inventory.getItemInOffHand();
        this.offhand = held == null ? null : held.clone();
        this.location = player.getLocation().clone();
        this.gameMode = player.getGameMode();
        this.health = player.getHealth();
        this.foodLevel = player.getFoodLevel();
        this.saturation = player.getSaturation();
        this.level = player.getLevel();
        this.exp = player.getExp();
        this.fireTicks = player.getFireTicks();
        this.effects = new ArrayList<>(player.getActivePotionEffects());
    }

    /**
     * Replaces the player's current inventory and effects with the saved ones. The teleport back
     * is skipped when the saved world is gone, and health is capped at the current maximum.
     */
    @SuppressWarnings("deprecation")
    public void restore(Player player) {
        PlayerInventory inventory = player.getInventory();
        inventory.clear();
        inventory.setStorageContents(cloneAll(storage));
        inventory.setArmorContents(cloneAll(armor));
        inventory.setItemInOffHand(offhand == null ? null : offhand.clone());
        player.updateInventory();
        if (location.getWorld() != null) {
            player.teleport(location.clone());
        }
        player.setGameMode(gameMode);
        player.setHealth(Math.min(health, player.getMaxHealth()));
        player.setFoodLevel(foodLevel);
        player.setSaturation(saturation);
        player.setLevel(level);
        player.setExp(exp);
        player.setFireTicks(fireTicks);
        for (PotionEffect effect : new ArrayList<>(player.getActivePotionEffects())) {
            player.removePotionEffect(effect.getType());
        }
        player.addPotionEffects(effects);
    }

    private static ItemStack[] cloneAll(ItemStack[] items) {
        ItemStack[] copy = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            copy[i] = items[i] == null ? null : items[i].clone();
        }
        return copy;
    }
}
