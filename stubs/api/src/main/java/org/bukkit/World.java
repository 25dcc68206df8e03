/* Stand-in for the Bukkit server API. */
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface World {
    String getName();

    UUID getUID();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    List<Player> getPlayers();

    List<Entity> getEntities();

    <T extends Entity> T spawn(Location location, Class<T> clazz) throws IllegalArgumentException;

    Location getSpawnLocation();
}
