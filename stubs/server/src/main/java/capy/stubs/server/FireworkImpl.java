/*
 * Stand-in for a firework rocket entity: holds its meta and prints when it detonates.
 */
package capy.stubs.server;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;

/**
 * Here detonate only prints the effect count, while Bukkit would explode the rocket and remove it.
 */
class FireworkImpl extends EntityImpl implements Firework {
    private FireworkMeta meta = (FireworkMeta) new ItemStack(Material.FIREWORK_ROCKET).getItemMeta();

    FireworkImpl(Location location) {
        super(location);
    }

    public EntityType getType() {
        return EntityType.FIREWORK_ROCKET;
    }

    public FireworkMeta getFireworkMeta() {
        return meta.clone();
    }

    public void setFireworkMeta(FireworkMeta meta) {
        this.meta = meta.clone();
    }

    public void detonate() {
        if (Bukkit.getServer() instanceof StandInServer server) {
            server.print("[firework] detonated with " + meta.getEffects().size() + " effect(s)");
        }
    }
}
