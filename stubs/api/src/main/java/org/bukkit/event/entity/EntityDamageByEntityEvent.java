/* Stand-in for the Bukkit server API: only the members this project's code calls. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/* Uses EntityDamageEvent's handler list, as in Bukkit, so EntityDamageEvent handlers get it too. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
