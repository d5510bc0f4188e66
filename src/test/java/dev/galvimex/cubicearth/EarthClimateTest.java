/*
 * Checks two things about EarthClimate. Its enter and exit calls nest, and their effect is seen
 * only on the calling thread. isEarth recognises a server level by the kind of chunk generator the
 * level carries.
 */
package dev.galvimex.cubicearth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.cubicearth.worldgen.CubeEarthGenerator;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** Climate scope: where the Earth climate rules apply. */
class EarthClimateTest {

    @Test
    void enterAndExitNestOnTheirThread() throws InterruptedException {
        // The scope starts closed on a fresh thread, so any later true comes from the enters
        // below.
        assertFalse(EarthClimate.active());
        EarthClimate.enter();
        EarthClimate.enter();
        EarthClimate.exit();
        // Two enters and one exit leave the scope open, so enters are counted and not just
        // flagged.
        assertTrue(EarthClimate.active());
        boolean[] elsewhere = new boolean[1];
        // A thread that never entered sees the scope closed, even while this thread holds it open.
        Thread other = new Thread(() -> elsewhere[0] = EarthClimate.active());
        other.start();
        other.join();
        assertFalse(elsewhere[0]);
        EarthClimate.exit();
        assertFalse(EarthClimate.active());
    }

    @Test
    void isEarthOnTheServerByGenerator() {
        CubeEarthGenerator cube = TestGame.decode(CubeEarthGenerator.CODEC, """
                {"settings": {"size": 2048, "fillPercent": 50, "gravity": "face", "gravityCylinderPercent": 50,
                  "caves": true, "trees": true, "edgePercent": 4}, "earth": {}}""");
        assertTrue(EarthClimate.isEarth(new ServerLevel(new MinecraftServer(), null, TestGame.earth("{}"))));
        assertTrue(EarthClimate.isEarth(new ServerLevel(new MinecraftServer(), null, cube)));
        // A level with no generator at all is not Earth.
        assertFalse(EarthClimate.isEarth(new ServerLevel(new MinecraftServer(), null, null)));
        // elsewhere, by dimension type: through the client's check in EarthClientTest
    }
}
