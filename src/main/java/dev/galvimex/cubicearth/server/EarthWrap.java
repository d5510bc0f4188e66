/*
 * Runs each tick for a level whose generator is an EarthChunkGenerator with a non-zero wrap
 * period. A player whose |x| passes half the period plus MARGIN is moved by a whole number of
 * periods through carry. Every READY_INTERVAL ticks, players within APPROACH of that line get a
 * temporary viewer on the far side through makeReady. That starts cubes loading at the arrival
 * point before the move, and nothing is kept between ticks.
 */
package dev.galvimex.cubicearth.server;

import dev.galvimex.bettercubicchunks.server.CubicServerLevel;
import dev.galvimex.bettercubicchunks.server.ICubicServerLevel;
import dev.galvimex.cubicearth.CubicEarth;
import dev.galvimex.cubicearth.config.EarthConfig;
import dev.galvimex.cubicearth.core.terrain.EarthTerrain;
import dev.galvimex.cubicearth.worldgen.EarthChunkGenerator;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;

/**
 * Carries players round the world when they pass the east or west edge of a
 * map that wraps, and prepares the arrival side for those coming near it.
 */
public final class EarthWrap {

    /** How far past half the wrap period a player goes before being carried round. */
    public static final int MARGIN = 32;

    /** How close to the edge a player has to be for the arrival side to be made ready. */
    private static final int APPROACH = 384;

    /** Radius, in cubes, of the temporary viewer at the arrival point. */
    private static final int READY_RADIUS = 8;

    /** Ticks between making the arrival side ready. */
    private static final int READY_INTERVAL = 40;

    /** How long the temporary viewer at the arrival point lasts, in ticks. */
    private static final int READY_TICKS = 100;

    /**
     * Only players on foot are teleported with this set; a vehicle is teleported with an empty
     * one.
     */
    private static final Set<RelativeMovement> KEEP_EVERYTHING = EnumSet.allOf(RelativeMovement.class);

    private EarthWrap() {
    }

    /** Wraps the level's players who are past the edge and prepares arrivals for those near it. */
    public static void tick(ServerLevel level) {
        List<ServerPlayer> players = level.players();
        if (players.isEmpty() || !(level.getChunkSource().getGenerator() instanceof EarthChunkGenerator earth)) {
            return;
        }
        int period = earth.world().terrain().wrapPeriod();
        // A period of 0 means the map does not wrap.
        if (period == 0) {
            return;
        }
        // For a period of 40000 the edge is at |x| > 20032, and readying starts past 19648.
        double edge = period / 2.0 + MARGIN;
        boolean ready = level.getGameTime() % READY_INTERVAL == 0;
        for (int i = 0; i < players.size(); i++) {
            ServerPlayer player = players.get(i);
            double x = player.getX();
            if (player.isRemoved()) {
                continue;
            }
            if (Math.abs(x) > edge) {
                // The shift is minus the period times x / period rounded to nearest. For a period
                // of 40000 and x 20040, floor(1.001) is 1, so the player lands at -19960. Players
                // several periods out come back in one move.
                carry(level, player, -period * Math.floor(x / period + 0.5));
            } else if (ready && Math.abs(x) > edge - APPROACH) {
                // A player near the east edge is readied on the west side, and the reverse. For a
                // period of 40000 that is x -19968 or 19968, at the player's own z.
                makeReady(level, earth, player, x > 0 ? MARGIN - period / 2.0 : period / 2.0 - MARGIN);
            }
        }
    }

    /** Keeps the cubes around the player's arrival point loaded for a while. */
    private static void makeReady(ServerLevel level, EarthChunkGenerator earth, ServerPlayer player, double arrivalX) {
        // Nothing is prepared when the level has no cubic data.
        CubicServerLevel cubic = ((ICubicServerLevel) level).bcc$cubic();
        if (cubic == null) {
            return;
        }
        int x = Mth.floor(arrivalX);
        int z = player.getBlockZ();
        EarthTerrain.Column column = new EarthTerrain.Column();
        earth.world().columnOrEstimate(x, z, column);
        int ground = Math.max(column.terrainY, column.waterY);
        // No higher than a little above the ground at the arrival point.
        int y = Math.min(player.getBlockY(), ground + 32);
        // Shifting right by 4 divides by 16 and rounds toward negative infinity, so block -1 lies
        // in index -1, not 0.
        cubic.addTemporaryViewer(x >> 4, y >> 4, z >> 4, READY_RADIUS, READY_TICKS);
    }

    /** Moves the player, or the vehicle they ride, by {@code shift} blocks along x. */
    private static void carry(ServerLevel level, ServerPlayer player, double shift) {
        double from = player.getX();
        Entity vehicle = player.getRootVehicle();
        // When riding, only the root vehicle is teleported; the player is not moved separately.
        if (vehicle != player) {
            vehicle.teleportTo(level, vehicle.getX() + shift, vehicle.getY(), vehicle.getZ(), Set.of(),
                    vehicle.getYRot(), vehicle.getXRot());
            // The controlling player's client is sent the vehicle's new position directly.
            if (vehicle.getControllingPassenger() instanceof ServerPlayer driver) {
                driver.connection.send(new ClientboundMoveVehiclePacket(vehicle));
            }
        } else {
            player.teleportTo(level, from + shift, player.getY(), player.getZ(), KEEP_EVERYTHING, player.getYRot(),
                    player.getXRot());
        }
        if (EarthConfig.get().debugLogging()) {
            CubicEarth.LOGGER.info("{} went round the world: from x {} to x {}", player.getGameProfile().getName(),
                    Math.round(from), Math.round(from + shift));
        }
    }
}
