/*
 * Lists the biomes a column can resolve to, each pairing a string ID with a packed 0xRRGGBB map
 * colour that the two accessors return unchanged. The water tests depend on declaration order:
 * isOcean compares ordinals against DEEP_FROZEN_OCEAN, so the nine ocean constants must stay
 * first, and isWater adds the two rivers on top of that.
 */
package dev.galvimex.cubicearth.core.climate;

/**
 * Every biome an Earth column can resolve to, as plain IDs with a map colour each.
 */
public enum EarthBiome {

    /**
     * The ocean block must stay contiguous at the top; a constant inserted before
     * DEEP_FROZEN_OCEAN would start counting as ocean, and a new ocean placed after it would not.
     */
    WARM_OCEAN("warm_ocean", 0x1E90B4),
    LUKEWARM_OCEAN("lukewarm_ocean", 0x2A7FB0),
    DEEP_LUKEWARM_OCEAN("deep_lukewarm_ocean", 0x1F5F96),
    OCEAN("ocean", 0x2C5F9E),
    DEEP_OCEAN("deep_ocean", 0x1E4680),
    COLD_OCEAN("cold_ocean", 0x34588C),
    DEEP_COLD_OCEAN("deep_cold_ocean", 0x263F6E),
    FROZEN_OCEAN("frozen_ocean", 0xA8BEDC),
    DEEP_FROZEN_OCEAN("deep_frozen_ocean", 0x8FA5C8),

    RIVER("river", 0x3C78C8),
    FROZEN_RIVER("frozen_river", 0xB4C8E6),

    BEACH("beach", 0xE6DCAA),
    SNOWY_BEACH("snowy_beach", 0xF0EEE0),
    STONY_SHORE("stony_shore", 0x8C8C8C),

    SWAMP("swamp", 0x4C6B4A),
    MANGROVE_SWAMP("mangrove_swamp", 0x4E7A3C),

    SNOWY_SLOPES("snowy_slopes", 0xF4F8FC),
    FROZEN_PEAKS("frozen_peaks", 0xDCE8F4),
    JAGGED_PEAKS("jagged_peaks", 0xC8D2DC),
    STONY_PEAKS("stony_peaks", 0x9A9A96),

    SNOWY_PLAINS("snowy_plains", 0xE8F0F0),
    ICE_SPIKES("ice_spikes", 0xC8E6F0),

    MEADOW("meadow", 0x8CC878),
    GROVE("grove", 0xA0BEB4),

    SNOWY_TAIGA("snowy_taiga", 0x8CA89C),
    TAIGA("taiga", 0x3C6E50),
    OLD_GROWTH_SPRUCE_TAIGA("old_growth_spruce_taiga", 0x34604A),
    OLD_GROWTH_PINE_TAIGA("old_growth_pine_taiga", 0x3E6444),

    PLAINS("plains", 0x8CB45A),
    SUNFLOWER_PLAINS("sunflower_plains", 0xA0BE5A),

    FOREST("forest", 0x3C8232),
    FLOWER_FOREST("flower_forest", 0x5A9646),
    BIRCH_FOREST("birch_forest", 0x5A965A),
    OLD_GROWTH_BIRCH_FOREST("old_growth_birch_forest", 0x508C50),
    DARK_FOREST("dark_forest", 0x2D5A28),
    CHERRY_GROVE("cherry_grove", 0xE6AAC8),

    WINDSWEPT_HILLS("windswept_hills", 0x7D8C78),
    WINDSWEPT_FOREST("windswept_forest", 0x5A7850),
    WINDSWEPT_GRAVELLY_HILLS("windswept_gravelly_hills", 0x8C8C82),

    DESERT("desert", 0xE6D296),
    BADLANDS("badlands", 0xC86E3C),
    WOODED_BADLANDS("wooded_badlands", 0xAA6E46),
    ERODED_BADLANDS("eroded_badlands", 0xD27846),

    SAVANNA("savanna", 0xB4AA50),
    SAVANNA_PLATEAU("savanna_plateau", 0xA89C54),
    WINDSWEPT_SAVANNA("windswept_savanna", 0xA0965A),

    JUNGLE("jungle", 0x286E1E),
    SPARSE_JUNGLE("sparse_jungle", 0x5A9632),
    BAMBOO_JUNGLE("bamboo_jungle", 0x468C28);

    private final String id;
    private final int color;

    EarthBiome(String id, int color) {
        this.id = id;
        this.color = color;
    }

    /** The unprefixed biome ID. */
    public String id() {
        return id;
    }

    /** The packed 0xRRGGBB colour of the biome. */
    public int color() {
        return color;
    }

    /**
     * True for ordinals 0 to 8, WARM_OCEAN through DEEP_FROZEN_OCEAN; the beaches, shores and
     * swamps declared after them count as land.
     */
    public boolean isOcean() {
        return ordinal() <= DEEP_FROZEN_OCEAN.ordinal();
    }

    /**
     * Oceans plus RIVER and FROZEN_RIVER; swamps and mangrove swamps are not water by this test.
     */
    public boolean isWater() {
        return isOcean() || this == RIVER || this == FROZEN_RIVER;
    }
}
