/*
 * Checks that one EarthWrap.tick on a wrapping equirectangular Earth moves players past the east
 * or west threshold, half a period plus MARGIN from the centre, back by whole wrap periods. It
 * also checks that Y, Z and players inside the threshold are left alone.
 */
package dev.galvimex.cubicearth.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.cubicearth.TestGame;
import dev.galvimex.cubicearth.worldgen.EarthChunkGenerator;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Wrap-around: players past the east or west edge of a world that goes round are carried back by whole periods. */
class EarthWrapTest {

    @Test
    void tickCarriesPlayersPastTheEdgeByWholePeriods() {
        EarthChunkGenerator earth = TestGame.earth("{\"scale\": 1000, \"projection\": \"equirectangular\", \"wrap_around\": true}");
        int period = earth.world().terrain().wrapPeriod();
        assertTrue(period > 0);
        ServerLevel level = new ServerLevel(new MinecraftServer(), null, earth);
        ServerPlayer east = new ServerPlayer(level), farWest = new ServerPlayer(level), inside = new ServerPlayer(level);
        // 8 blocks past the east threshold: one period west puts the player 8 blocks inside the
        // west side, at -period/2 + MARGIN + 8.
        east.setPos(period / 2.0 + EarthWrap.MARGIN + 8, 70, 5);
        // Three periods east bring -2.5·period - 100 to 0.5·period - 100, the position asserted
        // below.
        farWest.setPos(-2.5 * period - 100, 80, -5);
        // 8 blocks short of the threshold, so the tick must not move this player.
        inside.setPos(period / 2.0 + EarthWrap.MARGIN - 8, 90, 0);

        EarthWrap.tick(level);

        assertEquals(-period / 2.0 + EarthWrap.MARGIN + 8, east.getX());
        assertEquals(70, east.getY());
        assertEquals(5, east.getZ());
        assertEquals(0.5 * period - 100, farWest.getX());
        assertEquals(period / 2.0 + EarthWrap.MARGIN - 8, inside.getX());
    }
}
