/* Stand-in for the Bukkit server API: only the members this project's code calls. */
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    double getHealth();

    void setHealth(double health);

    double getMaxHealth();

    void setMaxHealth(double health);

    int getFireTicks();

    void setFireTicks(int ticks);

    boolean isInvulnerable();

    void setInvulnerable(boolean flag);

    Player getKiller();

    Collection<PotionEffect> getActivePotionEffects();

    boolean addPotionEffect(PotionEffect effect);

    boolean addPotionEffects(Collection<PotionEffect> effects);

    void removePotionEffect(PotionEffectType type);

    boolean hasPotionEffect(PotionEffectType type);
}
