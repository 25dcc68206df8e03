/* Stand-in for the Bukkit server API: only the members this project's code calls. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {
    ItemStack[] getArmorContents();

    void setArmorContents(ItemStack[] items);

    void setHelmet(ItemStack helmet);

    void setChestplate(ItemStack chestplate);

    void setLeggings(ItemStack leggings);

    void setBoots(ItemStack boots);

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);

    @Override
    HumanEntity getHolder();
}
