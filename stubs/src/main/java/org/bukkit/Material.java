/*
 * Stand-in for the Paper API, written for this project: the block materials the plug-in and its
 * default block-colors.yml use, with the game's facts about them (solid, occluding, gravity).
 */
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

/** A kind of block. Only air, stone, chest, sand and the wool, concrete and terracotta colours exist here. */
public enum Material {
    AIR, STONE, CHEST, SAND,
    WHITE_WOOL, ORANGE_WOOL, MAGENTA_WOOL, LIGHT_BLUE_WOOL, YELLOW_WOOL, LIME_WOOL, PINK_WOOL,
    GRAY_WOOL, LIGHT_GRAY_WOOL, CYAN_WOOL, PURPLE_WOOL, BLUE_WOOL, BROWN_WOOL, GREEN_WOOL,
    RED_WOOL, BLACK_WOOL,
    WHITE_CONCRETE, ORANGE_CONCRETE, MAGENTA_CONCRETE, LIGHT_BLUE_CONCRETE, YELLOW_CONCRETE,
    LIME_CONCRETE, PINK_CONCRETE, GRAY_CONCRETE, LIGHT_GRAY_CONCRETE, CYAN_CONCRETE,
    PURPLE_CONCRETE, BLUE_CONCRETE, BROWN_CONCRETE, GREEN_CONCRETE, RED_CONCRETE, BLACK_CONCRETE,
    TERRACOTTA, WHITE_TERRACOTTA, ORANGE_TERRACOTTA, MAGENTA_TERRACOTTA, LIGHT_BLUE_TERRACOTTA,
    YELLOW_TERRACOTTA, LIME_TERRACOTTA, PINK_TERRACOTTA, GRAY_TERRACOTTA, LIGHT_GRAY_TERRACOTTA,
    CYAN_TERRACOTTA, PURPLE_TERRACOTTA, BLUE_TERRACOTTA, BROWN_TERRACOTTA, GREEN_TERRACOTTA,
    RED_TERRACOTTA, BLACK_TERRACOTTA;

    public boolean isBlock() {
        return true;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isSolid() {
        return this != AIR;
    }

    /** Fully blocks light and view: every solid block here except the chest. */
    public boolean isOccluding() {
        return isSolid() && this != CHEST;
    }

    public boolean hasGravity() {
        return this == SAND;
    }

    /** The default block data of this material. */
    public BlockData createBlockData() {
        return new Data(this);
    }

    /**
     * The material of a name such as "stone", "STONE" or "minecraft:stone", or null when unknown.
     */
    public static Material matchMaterial(String name) {
        String s = name.trim().toLowerCase(Locale.ROOT);
        if (s.startsWith("minecraft:")) s = s.substring("minecraft:".length());
        try {
            return valueOf(s.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Block data without states: equal when the material is. */
    private record Data(Material material) implements BlockData {

        @Override
        public Material getMaterial() {
            return material;
        }

        @Override
        public String getAsString() {
            return "minecraft:" + material.name().toLowerCase(Locale.ROOT);
        }

        @Override
        public String toString() {
            return getAsString();
        }
    }
}
