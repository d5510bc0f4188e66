/*
 * Builds climate sites by hand and checks which EarthBiome BiomeClassifier.land, ocean and
 * inlandWater pick for them. Most land cases change one or two inputs from a neighbouring case,
 * such as slope, tree cover, noise or coordinates, so a failing case points at the boundary that
 * moved. The land helper leaves noise, elevation, coordinates and flags at the Site defaults
 * unless a case sets them.
 */
package dev.galvimex.cubicearth.core.climate;

import static dev.galvimex.cubicearth.core.climate.EarthBiome.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import dev.galvimex.cubicearth.core.climate.BiomeClassifier.Site;

/** Covers {@link BiomeClassifier}: coast, cold, arid, tropical, boreal and temperate land, and water. */
class BiomeClassifierTest {

    /** An inland site without noise, adjusted by {@code extra}; trees -1 means tree cover unknown. */
    @SafeVarargs
    private static EarthBiome land(double mean, double warm, double cold, double rain, double dry, double trees,
            double slope, Consumer<Site>... extra) {
        // Fills the climate, tree cover and slope, then lets each extra consumer set flags such as
        // coast or waterside, noise values or position before classifying.
        Site s = new Site();
        s.meanTemperature = mean;
        s.warmTemperature = warm;
        s.coldTemperature = cold;
        s.precipitation = rain;
        s.dryPrecipitation = dry;
        s.treeCover = trees;
        s.slope = slope;
        for (Consumer<Site> e : extra) e.accept(s);
        return BiomeClassifier.land(s);
    }

    @Test
    void coastsAreShoresBeachesOrMangroves() {
        // On the coast, slope decides between beach and stony shore, and cold gives a snowy beach.
        // In the warm tropics, tree cover 40 gives mangroves, as does unknown cover with 1600 mm
        // of rain, while cover 10 stays beach.
        Consumer<Site> coast = s -> s.coast = true;
        assertEquals(BEACH, land(15, 22, 8, 800, 50, -1, 0, coast));
        assertEquals(STONY_SHORE, land(15, 22, 8, 800, 50, -1, 0.6, coast));
        assertEquals(SNOWY_BEACH, land(-5, 8, -20, 300, 20, -1, 0, coast));
        assertEquals(MANGROVE_SWAMP, land(26, 28, 22, 800, 50, 40, 0, coast));
        assertEquals(BEACH, land(26, 28, 22, 800, 50, 10, 0, coast));
        assertEquals(MANGROVE_SWAMP, land(26, 28, 22, 1600, 50, -1, 0, coast));
    }

    @Test
    void coldSummersGiveSnowAndPeaksBySteepness() {
        // With a warmest month of 1, slope alone moves the result from snowy slopes at 0 to frozen
        // peaks at 0.6 and jagged peaks at 1.0.
        assertEquals(SNOWY_SLOPES, land(-15, 1, -30, 100, 5, -1, 0));
        assertEquals(FROZEN_PEAKS, land(-15, 1, -30, 100, 5, -1, 0.6));
        assertEquals(JAGGED_PEAKS, land(-15, 1, -30, 100, 5, -1, 1.0));
        // A slightly warmer summer of 3 gives snowy plains when dry at 100 mm and snowy slopes at
        // 300 mm.
        assertEquals(SNOWY_PLAINS, land(-10, 3, -25, 100, 5, -1, 0));
        assertEquals(SNOWY_SLOPES, land(-10, 3, -25, 300, 20, -1, 0));
        // At a summer of 8, rainfall separates meadow from gravelly hills, and a colder winter of
        // -15 gives snowy plains. On a 0.6 slope, the winter picks stony peaks or jagged peaks.
        assertEquals(MEADOW, land(2, 8, -5, 400, 30, -1, 0));
        assertEquals(WINDSWEPT_GRAVELLY_HILLS, land(2, 8, -5, 100, 5, -1, 0));
        assertEquals(SNOWY_PLAINS, land(2, 8, -15, 400, 30, -1, 0));
        assertEquals(STONY_PEAKS, land(2, 8, -5, 400, 30, -1, 0.6));
        assertEquals(JAGGED_PEAKS, land(2, 8, -10, 400, 30, -1, 0.6));
    }

    @Test
    void drynessAgainstTheSemiAridLimitGivesDesertsAndSavannas() {
        // Hot, dry, flat land is desert. Region noise with some slope gives badlands, and patch
        // noise on a steeper slope gives eroded badlands.
        assertEquals(DESERT, land(25, 32, 15, 100, 0, -1, 0));
        assertEquals(BADLANDS, land(25, 32, 15, 100, 0, -1, 0.3, s -> s.regionNoise = 0.2));
        assertEquals(ERODED_BADLANDS, land(25, 32, 15, 100, 0, -1, 0.6, s -> s.patchNoise = 0.3));
        // The same rainfall in a cooler climate on a steep slope gives stony peaks rather than
        // badlands.
        assertEquals(STONY_PEAKS, land(8, 20, -3, 100, 0, -1, 0.6));
        // semi-arid: 600 mm against a limit of 780 mm
        assertEquals(SAVANNA, land(25, 32, 15, 600, 0, -1, 0));
        // An elevation of 1500 lifts the savanna to a plateau, and a 0.6 slope makes it windswept.
        assertEquals(SAVANNA_PLATEAU, land(25, 32, 15, 600, 0, -1, 0, s -> s.elevation = 1500));
        assertEquals(WINDSWEPT_SAVANNA, land(25, 32, 15, 600, 0, -1, 0.6));
        // In a mild climate with 400 mm, tree cover 50 turns plains into forest, and region noise
        // on a slope gives wooded badlands. A short cool summer with trees gives taiga.
        assertEquals(PLAINS, land(12, 20, 3, 400, 20, -1, 0));
        assertEquals(FOREST, land(12, 20, 3, 400, 20, 50, 0));
        assertEquals(WOODED_BADLANDS, land(12, 20, 3, 400, 20, -1, 0.6, s -> s.regionNoise = 0.4));
        assertEquals(TAIGA, land(2, 12, -8, 250, 10, 50, 0));
    }

    @Test
    void humidTropicsGiveJunglesSwampsAndBamboo() {
        // Rainfall sets how dense the tropics are: 2500 mm gives jungle, 1300 sparse jungle and
        // 900 savanna.
        assertEquals(JUNGLE, land(26, 28, 24, 2500, 150, -1, 0));
        assertEquals(SPARSE_JUNGLE, land(26, 28, 24, 1300, 20, -1, 0));
        assertEquals(SAVANNA, land(26, 28, 24, 900, 20, -1, 0));
        // bamboo is commoner in southern and eastern Asia than elsewhere
        assertEquals(JUNGLE, land(26, 28, 24, 2500, 150, 70, 0, s -> s.patchNoise = 0.6));
        // Moving the same dense, noisy site to latitude 10, longitude 100 turns it into bamboo
        // jungle.
        assertEquals(BAMBOO_JUNGLE, land(26, 28, 24, 2500, 150, 70, 0, s -> {
            s.latitude = 10;
            s.longitude = 100;
            s.patchNoise = 0.6;
        }));
        assertEquals(SPARSE_JUNGLE, land(26, 28, 24, 1300, 20, 70, 0));
        // Waterside land with tree cover 40 becomes swamp. On a 0.6 slope, cover 50 keeps jungle
        // while cover 10 gives windswept savanna.
        assertEquals(SWAMP, land(26, 28, 24, 2500, 150, 40, 0, s -> s.waterside = true));
        assertEquals(JUNGLE, land(26, 28, 24, 2500, 150, 50, 0.6));
        assertEquals(WINDSWEPT_SAVANNA, land(26, 28, 24, 2500, 150, 10, 0.6));
    }

    @Test
    void shortSummersGiveTaigaGrovesAndOpenNorthernLand() {
        // At tree cover 90, the sign of patch noise picks spruce or pine old growth. A colder
        // winter gives snowy taiga, and a summer of 11 with a mean of 0.5 gives a grove.
        assertEquals(TAIGA, land(2, 14, -10, 700, 40, 50, 0));
        assertEquals(OLD_GROWTH_SPRUCE_TAIGA, land(2, 14, -10, 700, 40, 90, 0, s -> s.patchNoise = 0.5));
        assertEquals(OLD_GROWTH_PINE_TAIGA, land(2, 14, -10, 700, 40, 90, 0, s -> s.patchNoise = -0.5));
        assertEquals(SNOWY_TAIGA, land(-3, 14, -25, 700, 40, 50, 0));
        assertEquals(GROVE, land(0.5, 11, -15, 700, 40, 50, 0));
        // Tree cover 5 leaves open land: plains, meadow at the cooler summer of 12, and snowy
        // plains under a hard winter.
        assertEquals(PLAINS, land(2, 14, -10, 700, 40, 5, 0));
        assertEquals(MEADOW, land(2, 12, -10, 700, 40, 5, 0));
        assertEquals(SNOWY_PLAINS, land(-3, 14, -25, 700, 40, 5, 0));
        // On a 0.6 slope, forested sites become windswept forest or grove and open sites jagged
        // peaks or gravelly hills, depending on the winter cold.
        assertEquals(WINDSWEPT_FOREST, land(2, 14, -10, 700, 40, 50, 0.6));
        assertEquals(GROVE, land(-3, 14, -25, 700, 40, 50, 0.6));
        assertEquals(JAGGED_PEAKS, land(-3, 14, -25, 700, 40, 5, 0.6));
        assertEquals(WINDSWEPT_GRAVELLY_HILLS, land(2, 14, -10, 700, 40, 5, 0.6));
    }

    @Test
    void temperateLandGivesForestsByKindAndOpenLandByDryness() {
        // Tree cover 90 with region noise gives dark forest. In a cooler climate, positive patch
        // noise gives birch forest, turning to old growth at cover 82, and strongly negative noise
        // gives a flower forest.
        assertEquals(FOREST, land(12, 22, 2, 900, 50, 50, 0));
        assertEquals(DARK_FOREST, land(12, 22, 2, 900, 50, 90, 0, s -> s.regionNoise = 0.2));
        assertEquals(BIRCH_FOREST, land(6, 18, -2, 900, 50, 50, 0, s -> s.patchNoise = 0.3));
        assertEquals(OLD_GROWTH_BIRCH_FOREST, land(6, 18, -2, 900, 50, 82, 0, s -> s.patchNoise = 0.3));
        assertEquals(FLOWER_FOREST, land(12, 22, 2, 900, 50, 50, 0, s -> s.patchNoise = -0.8));
        // A cherry grove here takes slope, patch noise and the position at latitude 35, longitude
        // 135 together; the same case without the position stays forest.
        assertEquals(CHERRY_GROVE, land(12, 22, 2, 900, 50, 50, 0.3, s -> {
            s.latitude = 35;
            s.longitude = 135;
            s.patchNoise = 0.4;
        }));
        assertEquals(FOREST, land(12, 22, 2, 900, 50, 50, 0.3, s -> s.patchNoise = 0.4));
        assertEquals(SWAMP, land(12, 22, 2, 900, 50, 30, 0, s -> s.waterside = true));
        // On slopes, forest cover gives windswept forest, while sparse cover gives windswept hills
        // at 0.6 and gravelly hills at 1.0.
        assertEquals(WINDSWEPT_FOREST, land(12, 22, 2, 900, 50, 50, 0.6));
        assertEquals(WINDSWEPT_HILLS, land(12, 22, 2, 900, 50, 5, 0.6));
        assertEquals(WINDSWEPT_GRAVELLY_HILLS, land(12, 22, 2, 900, 50, 5, 1.0));
        // Tree cover 15 gives plains, and patch noise of 0.9 turns them into sunflower plains.
        assertEquals(PLAINS, land(12, 22, 2, 900, 50, 15, 0));
        assertEquals(SUNFLOWER_PLAINS, land(12, 22, 2, 900, 50, 15, 0, s -> s.patchNoise = 0.9));
        // a dry summer with mild winters: scattered trees read as savanna
        assertEquals(SAVANNA, land(16, 25, 8, 900, 20, 15, 0));
        // With cover down to 5, the same dry-summer climate reads as plains.
        assertEquals(PLAINS, land(16, 25, 8, 900, 20, 5, 0));
    }

    @Test
    void oceansAndInlandWaterFollowTemperatureAndDepth() {
        // The third argument separates shallow from deep: 10 stays shallow, while 28, 30 and 40
        // give the deep kinds. The first two values choose frozen, cold, temperate, lukewarm or
        // warm, and a warm ocean at depth 40 becomes deep lukewarm.
        assertEquals(FROZEN_OCEAN, BiomeClassifier.ocean(0, -2, 10));
        assertEquals(FROZEN_OCEAN, BiomeClassifier.ocean(10, -10, 10));
        assertEquals(DEEP_FROZEN_OCEAN, BiomeClassifier.ocean(0, -2, 30));
        assertEquals(DEEP_COLD_OCEAN, BiomeClassifier.ocean(5, 0, 28));
        assertEquals(OCEAN, BiomeClassifier.ocean(12, 5, 10));
        assertEquals(DEEP_OCEAN, BiomeClassifier.ocean(12, 5, 40));
        assertEquals(LUKEWARM_OCEAN, BiomeClassifier.ocean(20, 15, 10));
        assertEquals(WARM_OCEAN, BiomeClassifier.ocean(26, 24, 10));
        assertEquals(DEEP_LUKEWARM_OCEAN, BiomeClassifier.ocean(26, 24, 40));

        // With the flag false the water is a river, frozen in the two colder cases here.
        assertEquals(RIVER, BiomeClassifier.inlandWater(10, 0, 3, false));
        assertEquals(FROZEN_RIVER, BiomeClassifier.inlandWater(-2, -20, 3, false));
        assertEquals(FROZEN_RIVER, BiomeClassifier.inlandWater(5, -10, 3, false));
        // large lakes take the ocean of their climate, never warm and never frozen
        assertEquals(DEEP_OCEAN, BiomeClassifier.inlandWater(12, 2, 40, true));
        assertEquals(LUKEWARM_OCEAN, BiomeClassifier.inlandWater(30, 25, 5, true));
        assertEquals(FROZEN_RIVER, BiomeClassifier.inlandWater(-5, -20, 40, true));
    }
}
