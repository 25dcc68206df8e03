/* Stand-in for the Bukkit server API: only the members this project's code calls. */
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.FireworkEffect;

public interface FireworkMeta extends ItemMeta {
    void addEffect(FireworkEffect effect);

    List<FireworkEffect> getEffects();

    void setPower(int power);

    FireworkMeta clone();
}
