/* Stand-in for the Bukkit server API: a stack of a material with an amount and optional meta; saved to YAML. */
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.StandInItemMeta;

public class ItemStack implements ConfigurationSerializable, Cloneable {
    private Material type;
    private int amount;
    private StandInItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** A copy of the meta; changes count once given back with setItemMeta. */
    public ItemMeta getItemMeta() {
        // Never null here, even for AIR, where this stub gives an empty meta, whereas Bukkit
        // returns null for air.
        return meta == null ? new StandInItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        // Always returns true and takes only this stub's meta class, so another ItemMeta throws
        // ClassCastException, whereas Bukkit returns false when the meta does not suit the
        // material.
        meta = itemMeta == null ? null : ((StandInItemMeta) itemMeta).clone();
        return true;
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(metaOrNull(), other.metaOrNull());
    }

    private StandInItemMeta metaOrNull() {
        return hasItemMeta() ? meta : null;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, metaOrNull());
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        if (amount != 1) {
            map.put("amount", amount);
        }
        if (hasItemMeta()) {
            map.put("meta", meta);
        }
        return map;
    }

    public static ItemStack deserialize(Map<String, Object> args) {
        Material material = Material.getMaterial(String.valueOf(args.get("type")));
        Object amount = args.get("amount");
        ItemStack stack = new ItemStack(material == null ? Material.AIR : material,
                amount instanceof Number number ? number.intValue() : 1);
        if (args.get("meta") instanceof ItemMeta itemMeta) {
            stack.setItemMeta(itemMeta);
        }
        return stack;
    }
}
