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

    int getFireTicks();

    void setFireTicks(int ticks);

    void setInvulnerable(boolean flag);

    Collection<PotionEffect> getActivePotionEffects();

    boolean addPotionEffects(Collection<PotionEffect> effects);

    void removePotionEffect(PotionEffectType type);
}
