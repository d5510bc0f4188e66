/*
 * Runs /earth subcommands through a dispatcher filled by the Fabric command-registration
 * callbacks, as a player on an Earth level at scale 100 centred on Interlaken. Each reply's text
 * is appended to replies, so tests read output by index and clear the list between commands. The
 * player's block position is converted back to latitude and longitude through the terrain's
 * projection to check where goto and tp moved them.
 */
package dev.galvimex.cubicearth.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import dev.galvimex.cubicearth.TestGame;
import dev.galvimex.cubicearth.core.geo.GeoMath;
import dev.galvimex.cubicearth.worldgen.EarthChunkGenerator;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /earth through the dispatcher that the mod registered into, on an Earth level centred on Interlaken at 1:100. */
class EarthCommandsTest {

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    /**
     * JUnit makes a new instance for each test method, so this list and the dispatcher start empty
     * in every test.
     */
    private final List<String> replies = new ArrayList<>();
    private EarthChunkGenerator earth;
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void setUp() {
        TestGame.OPS.getClass();
        // Replays every callback registered on Fabric's command event onto this test dispatcher,
        // which is how the mod's /earth tree gets into it.
        for (CommandRegistrationCallback callback : CommandRegistrationCallback.EVENT.callbacks()) {
            callback.register(dispatcher, null, null);
        }
        earth = TestGame.earth("{\"scale\": 100, \"origin\": {\"latitude\": 46.6863, \"longitude\": 7.8632}}");
        // Passing the generator as the level's third argument is what makes it an Earth world for
        // the commands.
        level = new ServerLevel(new MinecraftServer(), null, earth);
        player = new ServerPlayer(level);
    }

    /**
     * Executes as the player at its current X and Z with Y fixed at 100; the permission level
     * decides which subcommands are allowed. The return value is the command's result count.
     */
    private int run(String command, int permission) throws CommandSyntaxException {
        return dispatcher.execute(command, new CommandSourceStack(reply -> replies.add(reply.getString()),
                new Vec3(player.getX(), 100, player.getZ()), level, permission, player));
    }

    /** Where the player stands, as latitude and longitude. */
    private double[] playerGeo() {
        double[] geo = new double[2];
        // toGeo writes latitude then longitude into geo, and the assertion requires the position
        // to map back onto the Earth.
        assertTrue(earth.world().terrain().toGeo(player.getX(), player.getZ(), geo));
        return geo;
    }

    @Test
    void whereInfoFindGotoAndTp() throws CommandSyntaxException {
        // The player starts at X 0.0, the map origin, so the nearest place is Interlaken itself at
        // 0.0 km.
        assertEquals(1, run("earth where", 0));
        assertTrue(replies.get(0).startsWith("You are at 46.68"), replies.get(0));
        assertTrue(replies.get(1).startsWith("Nearest known place: Interlaken, Switzerland, 0.0 km"), replies.get(1));

        replies.clear();
        assertEquals(1, run("earth info", 0));
        assertTrue(replies.get(0).startsWith("Earth at 1:100, azimuthal equidistant projection, centred on 46.6863°N 7.8632°E"),
                replies.get(0));
        assertTrue(replies.contains("The whole Earth fits into this world."), replies.toString());

        replies.clear();
        // The result count 2 matches the two Paris entries listed after the header line.
        assertEquals(2, run("earth find Paris", 0));
        assertEquals(List.of("Places matching \"Paris\" (click one to travel there):",
                "  Paris, France  48.8566°N 2.3522°E", "  Paris, United States  33.6609°N 95.5555°W"), replies);

        replies.clear();
        // goto and tp need permission 2; the next test shows levels 0 and 1 being refused.
        assertEquals(1, run("earth goto Paris", 2));
        assertEquals("Travelled to Paris, France (48.8566°N 2.3522°E).", replies.get(0));
        double[] paris = playerGeo();
        // Only a tolerance of 200 is required, not an exact match with the named coordinates.
        assertTrue(GeoMath.distance(paris[0], paris[1], 48.8566, 2.3522) < 200, GeoMath.format(paris[0], paris[1]));

        assertEquals(1, run("earth tp -33.9249 18.4241", 2));
        double[] capeTown = playerGeo();
        assertTrue(GeoMath.distance(capeTown[0], capeTown[1], -33.9249, 18.4241) < 200);
    }

    @Test
    void travelNeedsPermissionAKnownPlaceAndALatitudeInRange() {
        // Both refusals throw before moving anyone, so X is still the starting 0.0.
        assertThrows(CommandSyntaxException.class, () -> run("earth goto Paris", 0));
        assertThrows(CommandSyntaxException.class, () -> run("earth tp 10 10", 1));
        assertEquals(0.0, player.getX());

        // An unknown name fails with a hint, and find fails too rather than printing an empty
        // list.
        CommandSyntaxException unknown = assertThrows(CommandSyntaxException.class, () -> run("earth goto Atlantis", 2));
        assertEquals("No place called \"Atlantis\" is known. Try /earth find, or /earth tp with coordinates.",
                unknown.getMessage());
        assertThrows(CommandSyntaxException.class, () -> run("earth find Atlantis", 0));

        // Latitude 95 lies past the pole, and the error names the 90-degree limit.
        CommandSyntaxException north = assertThrows(CommandSyntaxException.class, () -> run("earth tp 95 0", 2));
        assertTrue(north.getMessage().contains("90"), north.getMessage());
    }
}
