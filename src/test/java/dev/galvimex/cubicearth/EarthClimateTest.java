package dev.galvimex.cubicearth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.cubicearth.worldgen.CubeEarthGenerator;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import org.junit.jupiter.api.Test;

/** Climate scope: where the Earth climate rules apply. */
class EarthClimateTest {

    @Test
    void enterAndExitNestOnTheirThread() throws InterruptedException {
        assertFalse(EarthClimate.active());
        EarthClimate.enter();
        EarthClimate.enter();
        EarthClimate.exit();
        assertTrue(EarthClimate.active());
        boolean[] elsewhere = new boolean[1];
        Thread other = new Thread(() -> elsewhere[0] = EarthClimate.active());
        other.start();
        other.join();
        assertFalse(elsewhere[0]);
        EarthClimate.exit();
        assertFalse(EarthClimate.active());
    }

    @Test
    void isEarthByGeneratorOnTheServerAndByDimensionTypeElsewhere() {
        CubeEarthGenerator cube = TestGame.decode(CubeEarthGenerator.CODEC, """
                {"settings": {"size": 2048, "fillPercent": 50, "gravity": "face", "gravityCylinderPercent": 50,
                  "caves": true, "trees": true, "edgePercent": 4}, "earth": {}}""");
        assertTrue(EarthClimate.isEarth(new ServerLevel(new MinecraftServer(), null, TestGame.earth("{}"))));
        assertTrue(EarthClimate.isEarth(new ServerLevel(new MinecraftServer(), null, cube)));
        assertFalse(EarthClimate.isEarth(new ServerLevel(new MinecraftServer(), null, null)));

        assertTrue(EarthClimate.isEarth(new Level(new Holder.Reference<>(EarthClimate.DIMENSION, new DimensionType()))));
        ResourceKey<DimensionType> overworld = ResourceKey.create(Registries.DIMENSION_TYPE,
                ResourceLocation.withDefaultNamespace("overworld"));
        assertFalse(EarthClimate.isEarth(new Level(new Holder.Reference<>(overworld, new DimensionType()))));
    }
}
