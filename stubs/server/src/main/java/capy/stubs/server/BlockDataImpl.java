/*
 * Stand-in for block data: a material plus its state text, written as "minecraft:oak_stairs[facing=north]".
 */
package capy.stubs.server;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

class BlockDataImpl implements BlockData {
    private final Material material;
    private final String state;

    BlockDataImpl(Material material, String state) {
        this.material = material;
        this.state = state == null ? "" : state;
    }

    static BlockDataImpl parse(String text) {
        String value = text.trim();
        int bracket = value.indexOf('[');
        String id = bracket < 0 ? value : value.substring(0, bracket);
        // Any material and any bracketed state text pass here unchecked and are compared as
        // written. A real server rejects non-block materials and unknown properties.
        String state = bracket < 0 ? "" : value.substring(bracket);
        if (id.startsWith("minecraft:")) {
            id = id.substring("minecraft:".length());
        }
        Material material;
        try {
            material = Material.valueOf(id.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("not block data: " + text);
        }
        return new BlockDataImpl(material, state);
    }

    public Material getMaterial() {
        return material;
    }

    public String getAsString() {
        return "minecraft:" + material.name().toLowerCase(Locale.ROOT) + state;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockDataImpl d && d.getAsString().equals(getAsString());
    }

    @Override
    public int hashCode() {
        return getAsString().hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
