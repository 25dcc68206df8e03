/*
 * Stand-in for an arrow shot by a player, used by the console's projectile hit.
 */
package capy.stubs.server;

import org.bukkit.Location;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.EntityType;
import org.bukkit.projectiles.ProjectileSource;

class ArrowImpl extends EntityImpl implements Arrow {
    private ProjectileSource shooter;

    ArrowImpl(Location location, ProjectileSource shooter) {
        super(location);
        this.shooter = shooter;
    }

    public EntityType getType() {
        return EntityType.ARROW;
    }

    public ProjectileSource getShooter() {
        return shooter;
    }
}
