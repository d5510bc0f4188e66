/*
 * Picks an EarthBiome for a point by walking nested threshold tests. land first shifts the
 * temperatures and rain by the site's noise fields. It then settles coasts and the cold bands,
 * which are set by warm-month temperature. Remaining sites are split by an aridity ratio, and
 * humid ones are handed to the tropical, boreal or temperate helper. ocean chooses a sea biome
 * from water temperature and a depth cutoff, and inlandWater reuses it for large bodies before
 * falling back to river biomes. No state is kept between calls.
 */
package dev.galvimex.cubicearth.core.climate;

/**
 * Maps climate and land-cover estimates to one of the vanilla biomes used by
 * the Earth generator. Aridity compares precipitation with a semi-arid limit
 * of 280 mm plus 20 mm for every degree of mean temperature above zero.
 */
public final class BiomeClassifier {
    /**
     * Mutable input record that the caller fills before calling land. A negative treeCover means
     * cover is unknown, and several tests then use rain or noise instead. slope is compared
     * against 0.22, 0.55 and 0.90.
     */
    public static final class Site {
        public double latitude;
        public double longitude;
        public double elevation;
        public double meanTemperature;
        public double warmTemperature;
        public double coldTemperature;
        public double precipitation;
        public double dryPrecipitation;
        public double treeCover;
        public double slope;
        public boolean coast;

        /** True when the site borders water. */
        public boolean waterside;

        public double regionNoise;
        public double patchNoise;
    }

    private BiomeClassifier() {}

    public static EarthBiome land(Site site) {
        // Noise moves the cold month further than the annual and warm values, 0.80 against 0.60
        // per unit. Rain is scaled by 8 percent per unit of patchNoise, so 1000 mm with patchNoise
        // 0.5 becomes 1040 mm.
        double annual = site.meanTemperature + site.regionNoise * 0.60;
        double warm = site.warmTemperature + site.regionNoise * 0.60;
        double cold = site.coldTemperature + site.regionNoise * 0.80;
        double rain = site.precipitation * (1.0 + 0.08 * site.patchNoise);
        double dryRain = site.dryPrecipitation;
        double trees = site.treeCover;
        boolean treeKnown = trees >= 0.0;
        boolean steep = site.slope > 0.55;
        boolean hilly = site.slope > 0.22;

        // Coast is tested before any temperature band, so every coastal site ends as stony shore,
        // mangrove or beach, snowy if cold enough.
        if (site.coast) {
            if (steep) return EarthBiome.STONY_SHORE;
            if (cold >= 18.0 && (treeKnown ? trees >= 30.0 : rain >= 1500.0)) return EarthBiome.MANGROVE_SWAMP;
            return annual < -1.0 ? EarthBiome.SNOWY_BEACH : EarthBiome.BEACH;
        }

        // These bands return before aridity is computed, and each assumes warm is at or above the
        // previous band's limit. Reordering them would change results.
        if (warm < 1.5) {
            return steep ? (site.slope > 0.90 ? EarthBiome.JAGGED_PEAKS : EarthBiome.FROZEN_PEAKS)
                    : EarthBiome.SNOWY_SLOPES;
        }
        if (warm < 5.0) {
            if (steep) return EarthBiome.JAGGED_PEAKS;
            return hilly || rain >= 250.0 ? EarthBiome.SNOWY_SLOPES : EarthBiome.SNOWY_PLAINS;
        }
        if (warm < 10.0) {
            if (steep) return cold < -6.0 ? EarthBiome.JAGGED_PEAKS : EarthBiome.STONY_PEAKS;
            if (cold < -12.0 || annual < -4.0) return EarthBiome.SNOWY_PLAINS;
            return rain < 250.0 ? EarthBiome.WINDSWEPT_GRAVELLY_HILLS : EarthBiome.MEADOW;
        }

        boolean tropical = cold >= 18.0;
        // Below zero the limit stays at 280 mm. At annual 15 the limit is 580 mm, so 400 mm of
        // rain gives aridity of about 0.69 and takes the semi-arid branch.
        double semiAridLimit = 20.0 * Math.max(annual, 0.0) + 280.0;
        double aridity = rain / semiAridLimit;

        if (aridity < 0.50) {
            if (steep) {
                if (annual >= 12.0) return site.patchNoise > 0.20 ? EarthBiome.ERODED_BADLANDS : EarthBiome.BADLANDS;
                return EarthBiome.STONY_PEAKS;
            }
            if (hilly && annual >= 12.0 && site.regionNoise > 0.15) return EarthBiome.BADLANDS;
            return EarthBiome.DESERT;
        }
        if (aridity < 1.00) {
            if (annual >= 17.0) {
                if (steep) return EarthBiome.WINDSWEPT_SAVANNA;
                return site.elevation > 1000.0 && !hilly ? EarthBiome.SAVANNA_PLATEAU : EarthBiome.SAVANNA;
            }
            if (steep) {
                return annual >= 10.0 && site.regionNoise > 0.30
                        ? EarthBiome.WOODED_BADLANDS
                        : EarthBiome.WINDSWEPT_GRAVELLY_HILLS;
            }
            if (treeKnown && trees >= 40.0) return annual < 4.0 ? EarthBiome.TAIGA : EarthBiome.FOREST;
            if (annual < -2.0) return EarthBiome.SNOWY_PLAINS;
            return EarthBiome.PLAINS;
        }

        // Tropical is tested first, so a site with cold at 18 or above never reaches the boreal or
        // temperate test.
        if (tropical) return tropical(site, rain, dryRain, trees, treeKnown, steep, hilly, site.patchNoise);
        boolean boreal = warm < 16.0 || annual < 1.5;
        if (boreal) return boreal(site, annual, warm, cold, rain, trees, treeKnown, steep, site.regionNoise, site.patchNoise);
        return temperate(site, annual, warm, cold, rain, dryRain, trees, treeKnown, steep, hilly,
                site.regionNoise, site.patchNoise);
    }

    private static EarthBiome tropical(Site site, double rain, double dryRain, double trees,
            boolean treeKnown, boolean steep, boolean hilly, double patch) {
        // Wet means at least 100 mm in the dry period or at least 2200 mm over the year.
        boolean wet = dryRain >= 100.0 || rain >= 2200.0;
        // Waterside swamp wins over every slope test, but only on flat or gentle ground.
        if (site.waterside && !hilly && (treeKnown ? trees >= 30.0 : wet)) return EarthBiome.SWAMP;
        if (!treeKnown) {
            if (wet) return EarthBiome.JUNGLE;
            return rain >= 1200.0 && patch > -0.20 ? EarthBiome.SPARSE_JUNGLE
                    : (steep ? EarthBiome.WINDSWEPT_SAVANNA : EarthBiome.SAVANNA);
        }
        if (steep) return trees >= 40.0 ? EarthBiome.JUNGLE : EarthBiome.WINDSWEPT_SAVANNA;
        if (trees >= 60.0) {
            if (!wet && rain < 1400.0) return EarthBiome.SPARSE_JUNGLE;
            // Inside this latitude and longitude box the patch threshold for bamboo drops from
            // 0.80 to 0.45, so bamboo appears more often there.
            boolean inBambooRegion = site.longitude >= 68.0 && site.longitude <= 150.0
                    && site.latitude >= -10.0 && site.latitude <= 35.0;
            double bambooThreshold = inBambooRegion ? 0.45 : 0.80;
            return patch > bambooThreshold ? EarthBiome.BAMBOO_JUNGLE : EarthBiome.JUNGLE;
        }
        if (trees >= 25.0) return wet ? EarthBiome.SPARSE_JUNGLE : EarthBiome.SAVANNA;
        return wet ? EarthBiome.PLAINS : EarthBiome.SAVANNA;
    }

    private static EarthBiome boreal(Site site, double annual, double warm, double cold,
            double rain, double trees, boolean treeKnown, boolean steep, double region, double patch) {
        // With unknown cover, forest depends on the warm limit shifted by region noise. Region 0.3
        // needs warm of at least 11.8.
        boolean forest = treeKnown ? trees >= 25.0 : rain >= 300.0 && warm >= 11.5 + region;
        if (steep) {
            if (forest) return annual < -1.0 ? EarthBiome.GROVE : EarthBiome.WINDSWEPT_FOREST;
            return cold < -14.0 ? EarthBiome.JAGGED_PEAKS : EarthBiome.WINDSWEPT_GRAVELLY_HILLS;
        }
        if (!forest) return annual < -1.0 ? EarthBiome.SNOWY_PLAINS : (warm < 13.0 ? EarthBiome.MEADOW : EarthBiome.PLAINS);
        if (warm < 12.5) return annual < 1.0 ? EarthBiome.GROVE : EarthBiome.TAIGA;
        if (annual < -1.5) return EarthBiome.SNOWY_TAIGA;
        // Old-growth taiga needs known cover, so it is never chosen from the rain fallback.
        if (treeKnown && trees >= 80.0 && rain >= 600.0) {
            return patch > 0.0 ? EarthBiome.OLD_GROWTH_SPRUCE_TAIGA : EarthBiome.OLD_GROWTH_PINE_TAIGA;
        }
        return EarthBiome.TAIGA;
    }

    private static EarthBiome temperate(Site site, double annual, double warm, double cold,
            double rain, double dryRain, double trees, boolean treeKnown, boolean steep, boolean hilly,
            double region, double patch) {
        // Mediterranean means under 45 mm in the dry period, a cold month of at least 4 and a warm
        // month of at least 20. It only matters once the site is found not to be forest.
        boolean mediterranean = dryRain < 45.0 && cold >= 4.0 && warm >= 20.0;
        boolean forest = treeKnown ? trees >= 30.0 : rain >= 500.0 && region + 0.5 * patch > -0.10;
        // Swamp is checked before slope, mirroring the tropical helper but with extra temperature
        // and rain limits.
        if (site.waterside && !hilly && annual >= 7.0 && rain >= 500.0
                && (treeKnown ? trees >= 25.0 : patch > 0.2)) {
            return EarthBiome.SWAMP;
        }
        if (steep) {
            if (forest) return EarthBiome.WINDSWEPT_FOREST;
            return site.slope > 0.90 && (!treeKnown || trees < 8.0)
                    ? EarthBiome.WINDSWEPT_GRAVELLY_HILLS : EarthBiome.WINDSWEPT_HILLS;
        }
        if (forest) {
            boolean eastAsianPerennialForest = site.latitude >= 24.0 && site.latitude <= 46.0
                    && site.longitude >= 98.0 && site.longitude <= 146.0;
            // Cherry grove needs the East Asian box, hilly ground, annual between 7 and 17 and
            // patch above 0.30. With known cover it also needs under 80 percent.
            if (eastAsianPerennialForest && hilly && annual >= 7.0 && annual <= 17.0
                    && patch > 0.30 && (!treeKnown || trees < 80.0)) return EarthBiome.CHERRY_GROVE;
            if (treeKnown && trees >= 85.0 && rain >= 800.0 && annual >= 6.0 && annual <= 15.0 && region > 0.10) {
                return EarthBiome.DARK_FOREST;
            }
            if (annual < 7.5 && patch > 0.25) {
                return treeKnown && trees >= 80.0 ? EarthBiome.OLD_GROWTH_BIRCH_FOREST
                        : EarthBiome.BIRCH_FOREST;
            }
            if (annual < 5.5 && cold < -6.0 && region > 0.20) return EarthBiome.TAIGA;
            // Only strongly negative patch noise, below -0.72, turns an ordinary forest into a
            // flower forest.
            if (patch < -0.72) return EarthBiome.FLOWER_FOREST;
            return EarthBiome.FOREST;
        }
        if (mediterranean) return (treeKnown ? trees >= 12.0 : region > 0.0) ? EarthBiome.SAVANNA : EarthBiome.PLAINS;
        if (patch > 0.80) return EarthBiome.SUNFLOWER_PLAINS;
        // Meadow fills cool, mild-wintered, very wet open land. Everything else falls through to
        // plains.
        if (warm < 14.0 && cold > -8.0 && rain > 900.0) return EarthBiome.MEADOW;
        return EarthBiome.PLAINS;
    }

    public static EarthBiome ocean(double annualSea, double coldSea, int depth) {
        // Depth of 28 or more selects the deep variant in each temperature band.
        boolean deep = depth >= 28;
        // The frozen test comes first, so a cold value under -9 freezes the sea whatever the
        // annual temperature.
        if (annualSea < 0.5 || coldSea < -9.0) return deep ? EarthBiome.DEEP_FROZEN_OCEAN : EarthBiome.FROZEN_OCEAN;
        if (annualSea < 8.0) return deep ? EarthBiome.DEEP_COLD_OCEAN : EarthBiome.COLD_OCEAN;
        if (annualSea < 17.0) return deep ? EarthBiome.DEEP_OCEAN : EarthBiome.OCEAN;
        if (annualSea < 23.5) return deep ? EarthBiome.DEEP_LUKEWARM_OCEAN : EarthBiome.LUKEWARM_OCEAN;
        return deep ? EarthBiome.DEEP_LUKEWARM_OCEAN : EarthBiome.WARM_OCEAN;
    }

    public static EarthBiome inlandWater(double annual, double cold, int depth, boolean large) {
        boolean freezes = annual < 0.0 || cold < -8.0;
        if (large) {
            // Clamping to 23 keeps large inland water below 23.5, so it never reaches the last
            // branch. Annual 28 is treated as 23 and yields a lukewarm result.
            EarthBiome biome = ocean(Math.min(annual, 23.0), cold, depth);
            // Frozen ocean results are dropped and the river test decides instead. Annual 0.3 with
            // cold 0 gives FROZEN_OCEAN from ocean, but freezes is false, so RIVER is returned.
            if (biome != EarthBiome.FROZEN_OCEAN && biome != EarthBiome.DEEP_FROZEN_OCEAN) return biome;
        }
        return freezes ? EarthBiome.FROZEN_RIVER : EarthBiome.RIVER;
    }
}
