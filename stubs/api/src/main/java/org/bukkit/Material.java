/* Stand-in for the Bukkit server API: the materials the plug-in names plus a common set for kits and menus. */
package org.bukkit;

import java.util.Locale;

/**
 * Only the constants listed below exist, so a lookup of any other real material name gives null
 * here.
 */
public enum Material {
    // Flags: 1 = block, 2 = stacks to 1, 4 = stacks to 16, 8 = air.
    AIR(9), CAVE_AIR(9), VOID_AIR(9), STONE(1), GRASS_BLOCK(1), DIRT(1), COBBLESTONE(1), OAK_PLANKS(1), OAK_LOG(1),
    SAND(1), GRAVEL(1), GLASS(1), OBSIDIAN(1), BEDROCK(1), WATER(1), LAVA(1), FIRE(1), TNT(1), CHEST(1), ENDER_CHEST(1),
    CRAFTING_TABLE(1), FURNACE(1), ANVIL(1), LADDER(1), COBWEB(1), TORCH(1), OAK_DOOR(1), OAK_SLAB(1), OAK_STAIRS(1),
    OAK_FENCE(1), STONE_BRICKS(1), BRICKS(1), SANDSTONE(1), QUARTZ_BLOCK(1), SMOOTH_STONE(1), NETHERRACK(1), END_STONE(1),
    GLOWSTONE(1), SNOW_BLOCK(1), ICE(1), WHITE_WOOL(1), RED_WOOL(1), BLUE_WOOL(1), LIME_CONCRETE(1), RED_CONCRETE(1),
    WHITE_CONCRETE(1), WHITE_STAINED_GLASS_PANE(1), GRAY_STAINED_GLASS_PANE(1), BLACK_STAINED_GLASS_PANE(1),
    LIME_STAINED_GLASS_PANE(1), RED_STAINED_GLASS_PANE(1), IRON_BLOCK(1), GOLD_BLOCK(1), DIAMOND_BLOCK(1),
    EMERALD_BLOCK(1), BEACON(1), BARRIER(1), PLAYER_HEAD(1), SUNFLOWER(1),
    ARROW(0), BOOK(0), PAPER(0), CLOCK(0), COMPASS(0), REDSTONE(0), NETHER_STAR(0), GRAY_DYE(0), LIME_DYE(0), DIAMOND(0),
    IRON_INGOT(0), GOLD_INGOT(0), EMERALD(0), NAME_TAG(0), STICK(0), STRING(0), FEATHER(0), BONE(0), BLAZE_ROD(0),
    APPLE(0), BREAD(0), COOKED_BEEF(0), GOLDEN_CARROT(0), GOLDEN_APPLE(0), ENCHANTED_GOLDEN_APPLE(0),
    EXPERIENCE_BOTTLE(0), FIREWORK_ROCKET(0), ENDER_PEARL(4), SNOWBALL(4), EGG(4), BUCKET(4),
    WOODEN_SWORD(2), STONE_SWORD(2), IRON_SWORD(2), GOLDEN_SWORD(2), DIAMOND_SWORD(2), NETHERITE_SWORD(2),
    WOODEN_AXE(2), STONE_AXE(2), IRON_AXE(2), DIAMOND_AXE(2), NETHERITE_AXE(2), IRON_PICKAXE(2), DIAMOND_PICKAXE(2),
    LEATHER_HELMET(2), LEATHER_CHESTPLATE(2), LEATHER_LEGGINGS(2), LEATHER_BOOTS(2),
    CHAINMAIL_HELMET(2), CHAINMAIL_CHESTPLATE(2), CHAINMAIL_LEGGINGS(2), CHAINMAIL_BOOTS(2),
    IRON_HELMET(2), IRON_CHESTPLATE(2), IRON_LEGGINGS(2), IRON_BOOTS(2),
    GOLDEN_HELMET(2), GOLDEN_CHESTPLATE(2), GOLDEN_LEGGINGS(2), GOLDEN_BOOTS(2),
    DIAMOND_HELMET(2), DIAMOND_CHESTPLATE(2), DIAMOND_LEGGINGS(2), DIAMOND_BOOTS(2),
    NETHERITE_HELMET(2), NETHERITE_CHESTPLATE(2), NETHERITE_LEGGINGS(2), NETHERITE_BOOTS(2),
    BOW(2), CROSSBOW(2), TRIDENT(2), SHIELD(2), FISHING_ROD(2), FLINT_AND_STEEL(2), WATER_BUCKET(2), LAVA_BUCKET(2),
    POTION(2), SPLASH_POTION(2), MUSHROOM_STEW(2), TOTEM_OF_UNDYING(2), ELYTRA(2);

    private final int flags;

    Material(int flags) {
        this.flags = flags;
    }

    public boolean isAir() {
        return (flags & 8) != 0;
    }

    public int getMaxStackSize() {
        return (flags & 2) != 0 ? 1 : (flags & 4) != 0 ? 16 : 64;
    }

    public static Material getMaterial(String name) {
        try {
            return name == null ? null : valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A name in any case, with or without "minecraft:", spaces standing for underscores. */
    public static Material matchMaterial(String name) {
        // A null name gives null here, while real Bukkit rejects it with an
        // IllegalArgumentException.
        if (name == null) {
            return null;
        }
        // Real Bukkit also turns each run of whitespace into one underscore and drops other
        // non-word characters; here each single space becomes an underscore and nothing is
        // dropped.
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        return getMaterial(key.startsWith("MINECRAFT:") ? key.substring(10) : key);
    }
}
