/* Stand-in for the Bukkit server API: only the members this project's code calls. */
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    void setLore(List<String> lore);

    PersistentDataContainer getPersistentDataContainer();
}
