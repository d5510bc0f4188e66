/*
 * Stand-in for Minecraft's Blocks, which can't be had here (plain; see README). The blocks the mod names,
 * each made once.
 */
package net.minecraft.world.level.block;

/**
 * Makes each named block as a bare Block in declaration order, so their states join
 * Block.BLOCK_STATE_REGISTRY in that order. Unlike Minecraft, which registers each under an id
 * with its own class and properties, none has an id here, and logs are not RotatedPillarBlock, so
 * they lack an axis.
 */
public final class Blocks {
    public static final Block AIR = new Block();
    public static final Block STONE = new Block();
    public static final Block DEEPSLATE = new Block();
    public static final Block BEDROCK = new Block();
    public static final Block WATER = new Block();
    public static final Block DIRT = new Block();
    public static final Block GRASS_BLOCK = new Block();
    public static final Block MUD = new Block();
    public static final Block CLAY = new Block();
    public static final Block SAND = new Block();
    public static final Block RED_SAND = new Block();
    public static final Block SANDSTONE = new Block();
    public static final Block RED_SANDSTONE = new Block();
    public static final Block GRAVEL = new Block();
    public static final Block SNOW_BLOCK = new Block();
    public static final Block SNOW = new Block();
    public static final Block ICE = new Block();
    public static final Block PACKED_ICE = new Block();
    public static final Block OAK_LOG = new Block();
    public static final Block BIRCH_LOG = new Block();
    public static final Block SPRUCE_LOG = new Block();
    public static final Block JUNGLE_LOG = new Block();
    public static final Block ACACIA_LOG = new Block();
    public static final Block DARK_OAK_LOG = new Block();
    public static final Block CHERRY_LOG = new Block();
    public static final Block MANGROVE_LOG = new Block();
    public static final Block OAK_LEAVES = new Block();
    public static final Block BIRCH_LEAVES = new Block();
    public static final Block SPRUCE_LEAVES = new Block();
    public static final Block JUNGLE_LEAVES = new Block();
    public static final Block ACACIA_LEAVES = new Block();
    public static final Block DARK_OAK_LEAVES = new Block();
    public static final Block CHERRY_LEAVES = new Block();
    public static final Block MANGROVE_LEAVES = new Block();
    public static final Block SHORT_GRASS = new Block();
    public static final Block FERN = new Block();
    public static final Block DEAD_BUSH = new Block();
    public static final Block DANDELION = new Block();
    public static final Block POPPY = new Block();
    public static final Block BLUE_ORCHID = new Block();
    public static final Block ALLIUM = new Block();
    public static final Block AZURE_BLUET = new Block();
    public static final Block RED_TULIP = new Block();
    public static final Block ORANGE_TULIP = new Block();
    public static final Block WHITE_TULIP = new Block();
    public static final Block PINK_TULIP = new Block();
    public static final Block OXEYE_DAISY = new Block();
    public static final Block CORNFLOWER = new Block();
    public static final Block LILY_OF_THE_VALLEY = new Block();
}
