/* Stand-in for the Bukkit server API: only the members this project's code calls. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import net.md_5.bungee.api.chat.BaseComponent;

public interface Player extends HumanEntity, OfflinePlayer {
    @Override
    default EntityType getType() {
        return EntityType.PLAYER;
    }

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void playSound(Location location, Sound sound, float volume, float pitch);

    int getFoodLevel();

    void setFoodLevel(int value);

    float getSaturation();

    void setSaturation(float value);

    int getLevel();

    void setLevel(int level);

    float getExp();

    void setExp(float exp);

    void updateInventory();

    Spigot spigot();

    /** Sends chat components, such as clickable text, to the player. */
    abstract class Spigot {
        public abstract void sendMessage(BaseComponent... components);
    }
}
