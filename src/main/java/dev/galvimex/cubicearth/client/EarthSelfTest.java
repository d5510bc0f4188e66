/*
 * Runs an unattended test of the Earth world on the client, step by step on every client tick. The
 * constructor reads a JSON file into world settings, run options and a list of shots. `tick`
 * drives a `Stage` machine: it waits for the title screen, optionally shoots the world creation
 * screens, creates or reopens the test world, and then for each shot travels, rises, waits until
 * cube generation and sending go quiet, audits, and takes screenshots. `frame` runs separately per
 * rendered frame and captures the bursts that the CAPTURE stage arms through shared fields.
 * Optional mods are reached only by reflection, so when one is absent the only effect is a log
 * line.
 */
package dev.galvimex.cubicearth.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.client.ClientRealTerrain;
import dev.galvimex.bettercubicchunks.client.ICubicViewArea;
import dev.galvimex.bettercubicchunks.client.compat.ClientCompat;
import dev.galvimex.bettercubicchunks.core.CubePos;
import dev.galvimex.bettercubicchunks.core.CubicStats;
import dev.galvimex.bettercubicchunks.cube.CubeWorldSettings;
import dev.galvimex.bettercubicchunks.cube.GravityMode;
import dev.galvimex.bettercubicchunks.server.CubicServerLevel;
import dev.galvimex.bettercubicchunks.server.ICubicServerLevel;
import dev.galvimex.cubicearth.CubicEarth;
import dev.galvimex.cubicearth.config.EarthConfig;
import dev.galvimex.cubicearth.core.EarthSettings;
import dev.galvimex.cubicearth.core.terrain.EarthTerrain;
import dev.galvimex.cubicearth.mixin.client.LevelRendererAccessor;
import dev.galvimex.cubicearth.worldgen.CubeEarthGenerator;
import dev.galvimex.cubicearth.worldgen.EarthChunk;
import dev.galvimex.cubicearth.worldgen.EarthChunkGenerator;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Launches the game into a fresh Earth world and takes the player to a
 * list of shots, taking a screenshot and running audits at each. Enabled
 * with a system property naming a JSON file of shots; once the list is
 * done the game shuts down unless it is asked to stay open.
 *
 * <p>The JSON takes {@link EarthSettings} fields under {@code settings},
 * plus {@code renderDistance} and {@code settleSeconds}; shots are
 * {@code {"name":"x","lat":, "lon":, "above":, "yaw":, "pitch":}}.
 */
public final class EarthSelfTest {

    /**
     * The system property that `fromSystemProperty` reads; its value is the path of the JSON file,
     * and an unset or blank value disables the test entirely.
     */
    public static final String PROPERTY = "cubicearth.selftest";
    /**
     * Both the save folder that `createWorld` deletes and recreates and the world that `reopen`
     * opens. Reopening therefore depends on an earlier run having left this folder in place.
     */
    private static final String WORLD_NAME = "earth-selftest";
    /**
     * Set once in `configure` before any world is joined; each shot then sets its own field of
     * view when it finishes settling, defaulting to 80 from the constructor.
     */
    private static final int DEFAULT_FOV = 80;
    /** The pending and in-flight counts in the cube server's summary. */
    private static final Pattern BUSY = Pattern.compile("pending=(\\d+) inFlight=(\\d+)");
    /** The count of cubes sent, in the cube statistics. */
    private static final Pattern SENT = Pattern.compile("sent=(\\d+)");
    /** Ticks spent on each map scale. */
    private static final int MAP_TICKS = 180;
    private static final String JOURNEYMAP_SCREEN = "journeymap.client.ui.fullscreen.Fullscreen";

    /**
     * One entry of the `shots` array. The constructor gives every component a value: NaN in
     * blockX, blockZ or blockY means no value was given, zero for glideSeconds, burst or
     * waitSeconds turns that feature off, and -1 for bobView leaves the option as it is. Latitude
     * and longitude default to the settings' spawn point.
     */
    private record Shot(String name,
                        double latitude,
                        double longitude,
                        /** Blocks above the traveled-to column. */
                        int above,
                        float yaw,
                        float pitch,
                        /** Also log maps of the water, its bed and the
                         * biomes ahead of the player. */
                        boolean probe,
                        /** Stay where we are (fly up), do not travel. */
                        boolean here,
                        /** Commands sent once the shot has settled. */
                        List<String> commands,
                        /** Travel to this block instead of a coordinate. */
                        double blockX,
                        double blockZ,
                        /** Take the shot again a little later, so a change
                         * caused by discovering and meshing is visible. */
                        boolean twice,
                        /** Glide forward while screenshotting: blocks per
                         * second and for this many seconds. */
                        double glideSpeed,
                        int glideSeconds,
                        /** Field of view while shooting. */
                        int fov,
                        /** Open the world map at these scales (pixels per
                         * block) and shoot it. */
                        List<Double> mapScales,
                        /** Count the sky light level of the open world
                         * around the player, client and server. */
                        boolean skyAudit,
                        /** Compare the client's block and sky light with
                         * the server's around the player. */
                        boolean lightSync,
                        /** Shoot this many seconds after the shot settles
                         * instead of right away. */
                        int waitSeconds,
                        /** Capture this many frames in a row, one per
                         * rendered frame. */
                        int burst,
                        /** The turn per frame, in degrees. */
                        float burstPan,
                        /** Move this many blocks forward per frame. */
                        double burstMove,
                        /** The height to stand at; NaN keeps the default. */
                        double blockY,
                        /** Break a solid block under open sky on the
                         * client, check its sky light, and put it back. */
                        boolean breakTest,
                        /** Hold the forward key during the shot, with
                         * auto-jump on. */
                        boolean walk,
                        /** Set bobView for this shot: 1 on, 0 off, -1 keep. */
                        int bobView) {
    }

    /** The automatic steps, in order. */
    private enum Stage {
        /**
         * Stages run in this order. WAIT_FOR_TITLE branches to CREATE_SCREEN then
         * CUSTOMIZE_SCREEN, to VAST_SCREENS, or straight to JOINING. Each shot then runs TRAVEL,
         * then LIFT and RISE unless it stays put, then SETTLE, CAPTURE, an optional MAP and an
         * optional GLIDE, before the next shot's TRAVEL or FINISH. DONE does nothing.
         */
        WAIT_FOR_TITLE, CREATE_SCREEN, CUSTOMIZE_SCREEN, VAST_SCREENS,
        JOINING, PREPARE, TRAVEL, LIFT, RISE, SETTLE, CAPTURE, MAP, GLIDE, FINISH, DONE
    }

    /**
     * Earth settings parsed through `EarthConfig` from the file's `settings` object. They
     * configure the new world's generator and supply the default latitude and longitude of every
     * shot.
     */
    private final EarthSettings settings;
    private final List<Shot> shots = new ArrayList<>();
    /**
     * The render distance in chunks, 16 when absent; `configure` applies it. The audits derive
     * their column radius from the effective render distance minus one.
     */
    private final int renderDistance;
    /**
     * The settle ceiling in ticks, 20 per second. With the default of 90 seconds this is 1800
     * ticks, after which SETTLE captures even while cubes are still arriving.
     */
    private final int maxSettleTicks;
    /**
     * True unless the file says false. When true and no preset is named, the run shoots the create
     * world and customize screens before it creates the world.
     */
    private final boolean screens;
    /** Open the saved self-test world instead of creating a new one. */
    private final boolean reopen;
    /** Create this world preset instead of Earth. */
    @Nullable
    private final ResourceKey<WorldPreset> preset;
    /** Cube world overrides, applied when {@link #preset} is a cube one. */
    @Nullable
    private final JsonObject cubeJson;
    /** The seed to create the world with. */
    private final long seed;
    /** Show the clouds. */
    private final boolean clouds;
    /** Take the shots with the interface drawn. */
    private final boolean gui;
    /** Open JourneyMap rather than the world map on a shot that asks for a map. */
    private final boolean journeyMap;
    /** Extra time each shot is given to settle before it is taken. */
    private final int lingerTicks;
    /** Leave the game open when the shots are done, instead of closing
     * it, to fly around and look at the world. */
    private final boolean stay;
    /**
     * The stage in progress. It changes only through `next`, which also resets `ticks`, or
     * directly to DONE when the run ends or fails.
     */
    private Stage stage = Stage.WAIT_FOR_TITLE;
    /** Shoot the re-skinned model screens instead of a world. */
    private final boolean vastScreens;
    /**
     * A latch for VAST_SCREENS. It is set once, when the models report ready or time out, and
     * `vastDoneAt` records the tick so that the later screenshots and the screen change are timed
     * from it.
     */
    private boolean vastModelsDone;
    private int vastDoneAt;
    /**
     * Index into `shots` of the shot in progress. It advances only when a shot ends in CAPTURE,
     * MAP or GLIDE, and each of those stages then chooses FINISH once it reaches the list size, so
     * the per-shot stages never index past the end.
     */
    private int shotIndex;
    /**
     * Ticks since the current stage began. `next` sets it to 0 and `tick` increments it before
     * `step`, so the first tick of a stage sees 1. All the tick-based timings in `step` count from
     * that.
     */
    private int ticks;
    /**
     * Consecutive SETTLE ticks on which `busy` reported nothing happening. Any busy tick resets it
     * to 0.
     */
    private int quietTicks;
    /**
     * The `sent` count from the last `busy` call. Starting at -1 means the first call always
     * differs from the count and so reports sending.
     */
    private long lastSent = -1L;
    /** Where the travel command puts the player, block by block. */
    private double targetX = Double.NaN;
    /**
     * Pairs with `targetX`. NaN means there is no block target, and LIFT then treats the player as
     * already arrived.
     */
    private double targetZ = Double.NaN;
    /** The player's height once a flying shot arrives, to rise above. */
    private double arrivalY;

    /**
     * Reads the file leniently and builds a single-entry object, `{"defaultWorld": settings}`, so
     * that `EarthConfig.parse` yields the test's settings as a world default. An I/O error or a
     * malformed value propagates to `fromSystemProperty`, which logs it and gives up on the test.
     */
    private EarthSelfTest(Path file) throws IOException {
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonReader json = new JsonReader(reader);
            // Gson's lenient mode also accepts comments and unquoted names, so a hand-written shot
            // file does not need to be strict JSON.
            json.setLenient(true);
            root = JsonParser.parseReader(json).getAsJsonObject();
        }
        // An absent `settings` becomes an empty object, so parsing still yields the default world
        // settings.
        JsonObject wrapped = new JsonObject();
        wrapped.add("defaultWorld", root.has("settings")
                ? root.get("settings") : new JsonObject());
        this.settings = EarthConfig.parse(wrapped.toString()).config().defaultWorld();
        this.renderDistance = root.has("renderDistance") ? root.get("renderDistance").getAsInt() : 16;
        // Seconds are turned into ticks here. For example, settleSeconds 45 gives 900 ticks.
        this.maxSettleTicks = (root.has("settleSeconds") ? root.get("settleSeconds").getAsInt() : 90) * 20;
        // This is the one flag that defaults to true; a missing key keeps the screen walkthrough
        // on.
        this.screens = !root.has("screens") || root.get("screens").getAsBoolean();
        this.reopen = root.has("reopen") && root.get("reopen").getAsBoolean();
        this.vastScreens = root.has("vastScreens") && root.get("vastScreens").getAsBoolean();
        this.preset = root.has("preset")
                ? ResourceKey.create(Registries.WORLD_PRESET,
                        ResourceLocation.parse(root.get("preset").getAsString()))
                : null;
        // A fixed default seed, so that separate runs generate the same world and their
        // screenshots can be compared.
        this.seed = root.has("seed") ? root.get("seed").getAsLong() : 20261004L;
        this.cubeJson = root.has("cube") ? root.getAsJsonObject("cube") : null;
        this.clouds = root.has("clouds") && root.get("clouds").getAsBoolean();
        this.gui = root.has("gui") && root.get("gui").getAsBoolean();
        // Only the value "journeymap", in any letter case, selects JourneyMap. Any other value, or
        // none, uses the world map.
        this.journeyMap = root.has("mapMod") && "journeymap".equalsIgnoreCase(root.get("mapMod").getAsString());
        // Extra settle time, in ticks, that is added to both the earliest and the latest capture
        // point in SETTLE.
        this.lingerTicks = (root.has("lingerSeconds") ? root.get("lingerSeconds").getAsInt() : 0) * 20;
        this.stay = root.has("stay") && root.get("stay").getAsBoolean();
        // With no `shots` key the list stays empty. PREPARE then goes straight to FINISH, and
        // CUSTOMIZE_SCREEN stops the game without creating a world.
        JsonArray array = root.has("shots") ? root.getAsJsonArray("shots") : new JsonArray();
        for (JsonElement element : array) {
            JsonObject o = element.getAsJsonObject();
            // Read first because the default height of `above` depends on it.
            boolean here = o.has("here") && o.get("here").getAsBoolean();
            // `name` is required: a missing one throws, which `fromSystemProperty` catches and
            // logs. The other defaults are as follows. `above` is 2, or 0 for a `here` shot or one
            // with `y`. Pitch is 10 degrees, glideSpeed is 30 blocks a second (used only when
            // glideSeconds is above 0), and fov is 80. The JSON boolean `bobView` becomes 1 or 0.
            shots.add(new Shot(
                    o.get("name").getAsString(),
                    o.has("lat") ? o.get("lat").getAsDouble() : settings.effectiveSpawnLatitude(),
                    o.has("lon") ? o.get("lon").getAsDouble() : settings.effectiveSpawnLongitude(),
                    o.has("above") ? o.get("above").getAsInt() : (here || o.has("y") ? 0 : 2),
                    o.has("yaw") ? o.get("yaw").getAsFloat() : 0F,
                    o.has("pitch") ? o.get("pitch").getAsFloat() : 10F,
                    o.has("probe") && o.get("probe").getAsBoolean(),
                    here,
                    o.has("commands") ? o.getAsJsonArray("commands").asList().stream()
                            .map(JsonElement::getAsString).toList() : List.of(),
                    o.has("x") ? o.get("x").getAsDouble() : Double.NaN,
                    o.has("z") ? o.get("z").getAsDouble() : Double.NaN,
                    o.has("twice") && o.get("twice").getAsBoolean(),
                    o.has("glideSpeed") ? o.get("glideSpeed").getAsDouble() : 30.0,
                    o.has("glideSeconds") ? o.get("glideSeconds").getAsInt() : 0,
                    o.has("fov") ? o.get("fov").getAsInt() : DEFAULT_FOV,
                    o.has("map") ? o.getAsJsonArray("map").asList().stream()
                            .map(JsonElement::getAsDouble).toList() : List.of(),
                    o.has("skyAudit") && o.get("skyAudit").getAsBoolean(),
                    o.has("lightSync") && o.get("lightSync").getAsBoolean(),
                    o.has("waitSeconds") ? o.get("waitSeconds").getAsInt() : 0,
                    o.has("burst") ? o.get("burst").getAsInt() : 0,
                    o.has("pan") ? o.get("pan").getAsFloat() : 0F,
                    o.has("burstMove") ? o.get("burstMove").getAsDouble() : 0,
                    o.has("y") ? o.get("y").getAsDouble() : Double.NaN,
                    o.has("breakTest") && o.get("breakTest").getAsBoolean(),
                    o.has("walk") && o.get("walk").getAsBoolean(),
                    o.has("bobView") ? (o.get("bobView").getAsBoolean() ? 1 : 0) : -1));
        }
    }

    /** Logs what Distant Horizons holds, when it is installed; does
     * nothing at all without it. */
    private static void lodCensus(String moment) {
        // Looks up a static `census(int)` by name and logs whatever it returns. The catch covers a
        // missing class or method, a failure inside the call and a class that fails to link, so
        // without that mod this does nothing.
        try {
            Class<?> probe = Class.forName("com.seibel.distanthorizons.core.level.CubicDebugProbe");
            CubicEarth.LOGGER.info("[selftest] lods {}: {}", moment,
                    probe.getMethod("census", int.class).invoke(null, 1536));
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
    }

    @Nullable
    public static EarthSelfTest fromSystemProperty() {
        // Unset or blank means no test; the caller gets null, the same as on a read failure.
        String file = System.getProperty(PROPERTY);
        if (file == null || file.isBlank()) {
            return null;
        }
        // Any read or parse failure is logged with the file name and turned into null, so a broken
        // file never throws out of this method.
        try {
            EarthSelfTest test = new EarthSelfTest(Path.of(file));
            CubicEarth.LOGGER.info("[selftest] {} shot(s) queued from {}", test.shots.size(), file);
            return test;
        } catch (IOException | RuntimeException e) {
            CubicEarth.LOGGER.error("[selftest] Could not read {}", file, e);
            return null;
        }
    }

    /** Advances one tick; called from the client tick event. */
    public void tick(Minecraft client) {
        // Incremented before `step`, so the first tick after `next` sees 1.
        ticks++;
        try {
            step(client);
        } catch (RuntimeException e) {
            // Any runtime failure ends the run: the stage becomes DONE so later ticks do nothing,
            // and the game is stopped rather than left waiting.
            CubicEarth.LOGGER.error("[selftest] Failed in stage {}", stage, e);
            stage = Stage.DONE;
            client.stop();
        }
    }

    /**
     * Advances the current stage by one tick. Each branch waits on a condition or a tick count,
     * then calls `next`; impossible states throw, and `tick` turns the throw into a stop.
     */
    private void step(Minecraft client) {
        switch (stage) {
            case WAIT_FOR_TITLE -> {
                // Waits until no loading overlay is showing and a title screen is open;
                // `configure` then runs once, before any world exists.
                if (client.getOverlay() == null && isTitle(client.screen)) {
                    configure(client);
                    if (reopen) {
                        // The failure callback throws, so a saved world that cannot be opened is
                        // treated as a failure instead of being ignored.
                        client.createWorldOpenFlows().openWorld(WORLD_NAME, () -> {
                            throw new IllegalStateException("The saved self-test world could not be opened");
                        });
                        next(Stage.JOINING);
                    } else if (screens && preset == null) {
                        CreateWorldScreen.openFresh(client, client.screen);
                        next(Stage.CREATE_SCREEN);
                    } else if (vastScreens) {
                        VastScreensProbe.openModels(client);
                        next(Stage.VAST_SCREENS);
                    } else {
                        createWorld(client);
                        next(Stage.JOINING);
                    }
                } else if (ticks > 900 && ticks % 100 == 0
                        && client.getOverlay() == null && client.screen != null) {
                    CubicEarth.LOGGER.warn(
                            "[selftest] Waiting for the title screen, but {} is open; closing it",
                            client.screen.getClass().getName());
                    client.setScreen(new TitleScreen());
                }
            }
            case CREATE_SCREEN -> {
                // Selects the Earth world type on the creation screen's state and opens its
                // customize screen directly from the preset editor. It throws if the type or its
                // editor is missing, and throws if the creation screen is still absent after 1200
                // ticks (60 s).
                if (client.screen instanceof CreateWorldScreen create) {
                    net.minecraft.client.gui.screens.worldselection.WorldCreationUiState state =
                            create.getUiState();
                    net.minecraft.client.gui.screens.worldselection.WorldCreationUiState.WorldTypeEntry earth =
                            state.getNormalPresetList().stream()
                                    .filter(e -> e.preset() != null
                                            && e.preset().is(EarthPresetEditor.EARTH))
                                    .findFirst()
                                    .orElseThrow(() -> new IllegalStateException(
                                            "The Earth world type is not offered"));
                    state.setWorldType(earth);
                    net.minecraft.client.gui.screens.worldselection.PresetEditor editor =
                            state.getPresetEditor();
                    if (editor == null) {
                        throw new IllegalStateException("The Earth world type has no Customize button");
                    }
                    Screen customize = editor.createEditScreen(create, state.getSettings());
                    client.setScreen(customize);
                    next(Stage.CUSTOMIZE_SCREEN);
                } else if (ticks > 1200) {
                    throw new IllegalStateException(
                            "The world creation screen did not open (screen: " + client.screen + ")");
                }
            }
            case CUSTOMIZE_SCREEN -> {
                // These are fixed timings within the stage: a screenshot at tick 10,
                // `lookCloser(9)` at tick 14 if the screen is the Earth customize screen, a second
                // screenshot at tick 24, and then after tick 34 a return to the title screen
                // before the world is created.
                if (ticks == 10) {
                    grab(client, "screen_customize");
                }
                if (ticks == 14 && client.screen instanceof EarthCustomizeScreen customize) {
                    customize.lookCloser(9);
                }
                if (ticks == 24) {
                    grab(client, "screen_customize_close");
                }
                if (ticks > 34) {
                    client.setScreen(new TitleScreen());
                    // Without shots there is nothing to do in a world, so the game stops here once
                    // the screens are shot.
                    if (shots.isEmpty()) {
                        CubicEarth.LOGGER.info("[selftest] Finished; closing the game");
                        client.stop();
                        return;
                    }
                    createWorld(client);
                    next(Stage.JOINING);
                }
            }
            case VAST_SCREENS -> {
                // The first screenshot is at tick 60. Readiness is then polled every 20 ticks,
                // with a timeout after 6000 ticks (5 minutes). For example, readiness noticed at
                // tick 200 gives a screenshot at 230, the customize screen at 240, a screenshot at
                // 260 and the stop at 281.
                if (ticks == 60) {
                    grab(client, "vast_models");
                }
                if (ticks > 60 && ticks % 20 == 0 && !vastModelsDone
                        && (VastScreensProbe.modelsReady() || ticks > 6000)) {
                    vastModelsDone = true;
                    vastDoneAt = ticks;
                }
                if (vastModelsDone && ticks == vastDoneAt + 30) {
                    grab(client, "vast_models_done");
                }
                if (vastModelsDone && ticks == vastDoneAt + 40) {
                    VastScreensProbe.openCustomize(client);
                }
                if (vastModelsDone && ticks == vastDoneAt + 60) {
                    grab(client, "vast_customize");
                }
                if (vastModelsDone && ticks > vastDoneAt + 80) {
                    CubicEarth.LOGGER.info("[selftest] Finished; closing the game");
                    client.stop();
                }
            }
            case JOINING -> {
                // Having a player and a level with no screen open is taken to mean the world has
                // been joined and is playing.
                if (client.player != null && client.level != null && client.screen == null) {
                    CubicEarth.LOGGER.info("[selftest] In the world after {} ticks at {}",
                            ticks, client.player.blockPosition().toShortString());
                    next(Stage.PREPARE);
                } else if (client.screen instanceof BackupConfirmScreen backup) {
                    // Reopening a saved world may ask for a backup first;
                    // carry on without one.
                    press(backup, "selectWorld.backupJoinSkipButton");
                } else if (ticks > 600 && client.getSingleplayerServer() == null) {
                    // No server after 30 s: creating the world failed.
                    throw new IllegalStateException("The world did not start (screen: "
                            + client.screen + "); see the log above");
                } else if (ticks > 12000) {
                    throw new IllegalStateException("Still not in the world after ten minutes (screen: "
                            + client.screen + ")");
                }
            }
            case PREPARE -> {
                // Sent once, at tick 2. The daylight and weather cycles stop and the time is
                // fixed, so every shot is taken under the same light and clear sky.
                if (ticks == 2) {
                    command(client, "gamerule doDaylightCycle false");
                    command(client, "gamerule doWeatherCycle false");
                    command(client, "time set 5000");
                    command(client, "weather clear");
                    command(client, "earth info");
                }
                if (ticks > 10) {
                    // An empty shot list still runs FINISH's reports before ending.
                    next(shots.isEmpty() ? Stage.FINISH : Stage.TRAVEL);
                }
            }
            case TRAVEL -> {
                Shot shot = shots.get(shotIndex);
                // A `here` shot stays where the player is. It flies and teleports relative to the
                // current position, skipping LIFT and RISE, and goes straight to SETTLE with the
                // quiet count reset.
                if (shot.here()) {
                    fly(client);
                    if (!Double.isNaN(shot.blockY())) {
                        // An absolute height; otherwise rise by the shot's offset.
                        command(client, String.format(Locale.ROOT,
                                "tp @s ~ %.1f ~ %.1f %.1f",
                                shot.blockY(), shot.yaw(), shot.pitch()));
                    } else {
                        // `~%d` raises the player by `above` blocks. For a `here` shot without
                        // `above` or `y` that is 0, which only applies the yaw and pitch.
                        command(client, String.format(Locale.ROOT,
                                "tp @s ~ ~%d ~ %.1f %.1f", shot.above(), shot.yaw(), shot.pitch()));
                    }
                    quietTicks = 0;
                    next(Stage.SETTLE);
                } else if (preset != null) {
                    // Another preset has no Earth projection: teleport to the
                    // centre of the block given.
                    targetX = Math.floor(shot.blockX()) + 0.5;
                    // `floor + 0.5` puts the player at the block centre. For example, x 10.7 gives
                    // 10.5 and x -3.2 gives -3.5.
                    targetZ = Math.floor(shot.blockZ()) + 0.5;
                    command(client, String.format(Locale.ROOT,
                            "tp @s %s %s %s %.1f %.1f", coordinate(targetX), coordinate(shot.blockY()),
                            coordinate(targetZ), shot.yaw(), shot.pitch()));
                    // A coordinate the shot leaves out (NaN) keeps the player's own. LIFT then waits
                    // until the player is within 4 blocks of this target.
                    next(Stage.LIFT);
                } else {
                    // `locate` returns the latitude and longitude to travel to, and sets the block
                    // target when the generator can map between the two.
                    double[] place = locate(client, shot);
                    command(client, String.format(Locale.ROOT,
                            "earth tp %.6f %.6f", place[0], place[1]));
                    next(Stage.LIFT);
                }
            }
            case LIFT -> {
                // With no block target, the player counts as arrived as soon as one exists.
                // Otherwise the player must be within 4 blocks on both x and z.
                boolean arrived = client.player != null
                        && (Double.isNaN(targetX) || (Math.abs(client.player.getX() - targetX) < 4
                        && Math.abs(client.player.getZ() - targetZ) < 4));
                // The stage moves on once the player has arrived and at least 5 ticks have passed,
                // or after 1200 ticks (60 s) in any case, with a warning if the player never
                // arrived.
                if (arrived && ticks >= 5 || ticks > 1200) {
                    if (!arrived) {
                        CubicEarth.LOGGER.warn("[selftest] Shot {}: the player never arrived",
                                shots.get(shotIndex).name());
                    }
                    // Fly up by the shot's height from where the player arrived.
                    Shot shot = shots.get(shotIndex);
                    fly(client);
                    // The height is recorded before the relative teleport, so that RISE can
                    // measure the climb from the arrival point.
                    arrivalY = client.player == null ? 0.0 : client.player.getY();
                    command(client, String.format(Locale.ROOT,
                            "tp @s ~ ~%d ~ %.1f %.1f", shot.above(), shot.yaw(), shot.pitch()));
                    next(Stage.RISE);
                }
            }
            case RISE -> {
                // Flight is reapplied every tick so the player does not fall while waiting.
                fly(client);
                // The rise counts as done 1.5 blocks short of the goal. For example, arriving at Y
                // 64 with `above` 2 needs Y 64.5. The 5 and 1200 tick rules are the same as in
                // LIFT.
                boolean risen = client.player != null
                        && client.player.getY() >= arrivalY + shots.get(shotIndex).above() - 1.5;
                if (risen && ticks >= 5 || ticks > 1200) {
                    quietTicks = 0;
                    next(Stage.SETTLE);
                }
            }
            case SETTLE -> {
                // Flight is kept on only when the player may fly. A walking shot that cannot fly
                // settles on its feet.
                if (client.player != null && client.player.getAbilities().mayfly) {
                    fly(client);
                }
                // Any busy tick restarts the quiet count, so capture needs an unbroken run of
                // quiet ticks.
                quietTicks = busy(client) ? 0 : quietTicks + 1;
                if (ticks % 40 == 0) {
                    lodCensus(shots.get(shotIndex).name() + " settling " + ticks / 20 + " s");
                }
                // Every second, logs the player's position, ground contact, gravity frame, tilt
                // and flight state. It also logs the sky light at the feet and at the block one
                // step against the frame's `up` vector, which need not be straight below in Y,
                // along with the camera's position, look vector, the block it sits in, and the yaw
                // and pitch.
                if (ticks % 20 == 0 && client.player != null) {
                    Vec3 up =
                            ((dev.galvimex.bettercubicchunks.cube.gravity.GravityEntity)
                                    client.player).bcc$frame().up();
                    BlockPos feet = client.player.blockPosition();
                    BlockPos under = BlockPos.containing(
                            client.player.getX() - up.x, client.player.getY() - up.y, client.player.getZ() - up.z);
                    var camera = client.gameRenderer.getMainCamera();
                    Vec3 camPos = camera.getPosition();
                    org.joml.Vector3f look = camera.getLookVector();
                    BlockPos camBlock =
                            BlockPos.containing(camPos);
                    CubicEarth.LOGGER.info("[selftest] {} settling {} s: player at {} on ground {} frame {} tilt {} flying {} sky {}/{} camera {} look {} in {} rot {} {}",
                            shots.get(shotIndex).name(), ticks / 20,
                            String.format(Locale.ROOT, "%.2f %.2f %.2f", client.player.getX(), client.player.getY(), client.player.getZ()),
                            client.player.onGround(), ((dev.galvimex.bettercubicchunks.cube.gravity.GravityEntity) client.player).bcc$frame(),
                            ((dev.galvimex.bettercubicchunks.cube.gravity.GravityEntity) client.player).bcc$tilt(),
                            client.player.getAbilities().flying,
                            client.level.getBrightness(net.minecraft.world.level.LightLayer.SKY, feet),
                            client.level.getBrightness(net.minecraft.world.level.LightLayer.SKY, under),
                            String.format(Locale.ROOT, "%.2f %.2f %.2f", camPos.x, camPos.y, camPos.z),
                            String.format(Locale.ROOT, "%.2f %.2f %.2f", look.x, look.y, look.z),
                            client.level.getBlockState(camBlock).getBlock().getName().getString(),
                            String.format(Locale.ROOT, "%.1f", client.player.getYRot()),
                            String.format(Locale.ROOT, "%.1f", client.player.getXRot()));
                }
                // The CPU snapshot at tick 1 of each 60-tick cycle and the report at tick 59
                // cover the same 58-tick window, about 2.9 seconds.
                if (ticks % 60 == 1) {
                    busyThreads(null);
                } else if (ticks % 60 == 59) {
                    busyThreads(shots.get(shotIndex).name() + " settling");
                }
                // Capture happens when the stage has run more than 100 ticks plus the linger and
                // the last 60 ticks were quiet, or when the ceiling plus the linger has passed.
                // With the defaults, the earliest capture is tick 101, and only if nothing
                // happened from tick 40 on.
                if (ticks > 100 + lingerTicks && quietTicks > 60 || ticks > maxSettleTicks + lingerTicks) {
                    if (ticks > maxSettleTicks) {
                        CubicEarth.LOGGER.warn("[selftest] Shot {} did not settle within {} ticks; capturing anyway",
                                shots.get(shotIndex).name(), maxSettleTicks);
                    }
                    // The interface is hidden unless `gui` is set. It is shown again when the shot
                    // ends, while the field of view stays at the shot's value until the next shot
                    // sets its own.
                    client.options.hideGui = !gui;
                    client.options.fov().set(shots.get(shotIndex).fov());
                    next(Stage.CAPTURE);
                }
            }
            case CAPTURE -> {
                // Flight is held throughout capture, so a flying shot does not drift down between
                // its screenshots.
                fly(client);
                // The first tick applies the shot's auto-jump and view bobbing and sends its
                // commands. These options are not restored afterwards, so they carry into later
                // shots.
                if (ticks == 1) {
                    if (shots.get(shotIndex).walk()) {
                        client.options.autoJump().set(true);
                    }
                    if (shots.get(shotIndex).bobView() >= 0) {
                        client.options.bobView().set(shots.get(shotIndex).bobView() == 1);
                    }
                    for (String line : shots.get(shotIndex).commands()) {
                        command(client, line);
                    }
                }
                // The forward key is pressed again every tick of a walking shot, and released when
                // the shot ends.
                if (shots.get(shotIndex).walk()) {
                    client.options.keyUp.setDown(true);
                }
                // Ticks since the shot's wait ended: the audits and the
                // screenshot come at 8.
                int at = ticks - shots.get(shotIndex).waitSeconds() * 20;
                // At `at` 8, every audit runs before the screenshot is requested in the same tick.
                // The audits that join the server thread block until it answers. For example,
                // waitSeconds 3 puts this at tick 68.
                if (at == 8) {
                    command(client, "earth where");
                    audit(client, shots.get(shotIndex).name());
                    lightAudit(client, shots.get(shotIndex).name());
                    syncAudit(client, shots.get(shotIndex).name());
                    if (shots.get(shotIndex).skyAudit()) {
                        skyAudit(client);
                    }
                    if (shots.get(shotIndex).lightSync()) {
                        lightSync(client);
                    }
                    if (shots.get(shotIndex).probe()) {
                        probe(client);
                    }
                    if (shots.get(shotIndex).breakTest()) {
                        breakTest(client);
                    }
                    grab(client, shots.get(shotIndex).name());
                }
                // For a `twice` shot, thread CPU is snapshotted on tick 1 and reported at `at` 19,
                // covering the repeated screenshots.
                if (ticks == 1 && shots.get(shotIndex).twice()) {
                    busyThreads(null);
                }
                if (at == 19 && shots.get(shotIndex).twice()) {
                    busyThreads(shots.get(shotIndex).name());
                }
                if (at == 10 && shots.get(shotIndex).burst() > 0) {
                    // Start a burst; frame() captures it, frame by frame.
                    burstName = shots.get(shotIndex).name();
                    // The burst's settings are copied into fields because `frame` reads them from
                    // its own call, not from the shot.
                    burstPan = shots.get(shotIndex).burstPan();
                    burstMove = shots.get(shotIndex).burstMove();
                    burstStartedAt = ticks;
                    burstLeft = shots.get(shotIndex).burst();
                }
                // While frames remain, and for at most 600 ticks (30 s) after the burst starts,
                // the stage stops here on each tick. The checks of exact `at` values below only
                // run on ticks once the burst is over.
                if (burstLeft > 0 && ticks - burstStartedAt < 600) {
                    break;
                }
                if (at == 13 && shots.get(shotIndex).twice()) {
                    grab(client, shots.get(shotIndex).name() + "_between");
                }
                if (at == 18 && shots.get(shotIndex).twice()) {
                    grab(client, shots.get(shotIndex).name() + "_again");
                }
                if (at == 19) {
                    // This comes 11 ticks after `syncAudit` filled `unsettled` at `at` 8, about
                    // half a second, so blocks still travelling to the client have had time to
                    // arrive.
                    syncRecheck(client, shots.get(shotIndex).name());
                }
                // The shot then moves on to MAP if it has map scales, to GLIDE if it glides, and
                // otherwise to the next shot, with the interface and the forward key restored.
                if (at > 20) {
                    if (!shots.get(shotIndex).mapScales().isEmpty()) {
                        next(Stage.MAP);
                    } else if (shots.get(shotIndex).glideSeconds() > 0) {
                        next(Stage.GLIDE);
                    } else {
                        client.options.hideGui = false;
                        client.options.keyUp.setDown(false);
                        shotIndex++;
                        next(shotIndex < shots.size() ? Stage.TRAVEL : Stage.FINISH);
                    }
                }
            }
            case MAP -> {
                fly(client);
                // For each scale: open the map, set it, wait for the drawn
                // tiles to find their way to the screen, then shoot.
                Shot shot = shots.get(shotIndex);
                // Each scale gets a 180-tick window counted from tick 1. Tick 1 is scale 0 at
                // phase 0, and tick 361 is scale 2 at phase 0.
                int index = (ticks - 1) / MAP_TICKS;
                int phase = (ticks - 1) % MAP_TICKS;
                // The map is opened only on tick 1. On later ticks `open` is simply true, and the
                // screen is not checked again.
                boolean open = ticks > 1 || (journeyMap ? openJourneyMap(client) : openWorldMap(client));
                // If the map cannot be opened, or every scale has been shot, the screen closes and
                // the shot moves on to GLIDE or to the next shot.
                if (open && index < shot.mapScales().size()) {
                    if (phase == 0) {
                        if (journeyMap) {
                            journeyMapScale(client, shot.mapScales().get(index));
                        } else {
                            worldMapScale(shot.mapScales().get(index));
                        }
                    }
                    // The screenshot comes near the end of each window, giving the map almost all
                    // 180 ticks to draw at the new scale.
                    if (phase == 178) {
                        grab(client, shot.name() + (journeyMap ? "_jmap_" : "_map_") + index);
                    }
                } else {
                    client.setScreen(null);
                    if (shot.glideSeconds() > 0) {
                        next(Stage.GLIDE);
                    } else {
                        client.options.hideGui = false;
                        client.options.keyUp.setDown(false);
                        shotIndex++;
                        next(shotIndex < shots.size() ? Stage.TRAVEL : Stage.FINISH);
                    }
                }
            }
            case GLIDE -> {
                Shot shot = shots.get(shotIndex);
                fly(client);
                if (client.player != null) {
                    // Steady forward motion in flying mode, so successive
                    // screenshots sample ground that was not loaded before.
                    double yaw = Math.toRadians(shot.yaw());
                    // Blocks per second divided by 20 ticks gives the speed per tick; 30 blocks
                    // per second is 1.5 per tick. The direction (-sin, cos) of the yaw is the
                    // player's facing, so yaw 0 moves toward +z and yaw 90 toward -x.
                    double perTick = shot.glideSpeed() / 20.0;
                    client.player.setDeltaMovement(-Math.sin(yaw) * perTick, 0, Math.cos(yaw) * perTick);
                }
                if (ticks == 1) {
                    // Sample what the render thread is doing while gliding.
                    sampleRenderThread(shot.name());
                }
                if (ticks % 60 == 1) {
                    busyThreads(null);
                } else if (ticks % 60 == 59) {
                    busyThreads(shot.name() + " flying");
                }
                // One screenshot per second, named by the second with two digits, such as
                // `name_glide_03`.
                if (ticks % 20 == 0) {
                    grab(client, String.format(Locale.ROOT,
                            "%s_glide_%02d", shot.name(), ticks / 20));
                    if (client.player != null) {
                        CubicEarth.LOGGER.info("[selftest] {} second {} at x {} z {}",
                                shot.name(), ticks / 20,
                                Math.round(client.player.getX()), Math.round(client.player.getZ()));
                        Vec3 eye = client.gameRenderer.getMainCamera().getPosition();
                        // `>> 4` turns block coordinates into column and section coordinates. For
                        // example, block x -17 gives column -2.
                        int chunkX = client.player.getBlockX() >> 4;
                        int chunkZ = client.player.getBlockZ() >> 4;
                        LevelChunk here =
                                client.level.getChunkSource().getChunk(chunkX, chunkZ, false);
                        String cube = "no column";
                        if (here != null
                                && ((ICubicColumn) here).bcc$state()
                                        instanceof CubicColumnState state) {
                            // An index outside the column or without data means the player's own
                            // cube is missing. `known` counts every cube in the column that has
                            // data.
                            int index = state.indexOfSectionY(client.player.getBlockY() >> 4);
                            int known = 0;
                            for (int i = 0; i < state.sectionCount(); i++) {
                                known += state.hasData(i) ? 1 : 0;
                            }
                            cube = (index < 0 || index >= state.sectionCount() || !state.hasData(index)
                                    ? "cube missing" : "cube there") + ", " + known + " cubes in the column";
                        }
                        CubicEarth.LOGGER.info(
                                "[selftest]   camera {} {} {}, {}, {} columns, sections {}, fog {}..{}, real terrain to {}",
                                Math.round(eye.x), Math.round(eye.y), Math.round(eye.z), cube,
                                client.level.getChunkSource().getLoadedChunksCount(),
                                client.levelRenderer.getSectionStatistics(),
                                Math.round(RenderSystem.getShaderFogStart()),
                                Math.round(RenderSystem.getShaderFogEnd()),
                                ClientRealTerrain.radius());
                        lodCensus(shot.name() + " second " + (ticks / 20));
                    }
                }
                // Turning `sampling` off ends the sampler thread started on tick 1, which then
                // logs its summary.
                if (ticks >= shot.glideSeconds() * 20) {
                    sampling = false;
                    client.options.hideGui = false;
                    client.options.keyUp.setDown(false);
                    shotIndex++;
                    next(shotIndex < shots.size() ? Stage.TRAVEL : Stage.FINISH);
                }
            }
            case FINISH -> {
                // The final reports run once. After 40 more ticks the run is done, and the game
                // stops unless `stay` is set.
                if (ticks == 1) {
                    command(client, "bcc status");
                    command(client, "earth info");
                    structureReport(client);
                }
                if (ticks > 40) {
                    stage = Stage.DONE;
                    if (stay) {
                        CubicEarth.LOGGER.info("[selftest] Finished; the game stays open");
                    } else {
                        CubicEarth.LOGGER.info("[selftest] Finished; closing the game");
                        client.stop();
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * Every stage's tick timings count from this reset; the first tick of the new stage sees 1.
     */
    private void next(Stage stage) {
        this.stage = stage;
        ticks = 0;
    }

    /**
     * Finds the button by its shown label, in the current language, and presses the first match. A
     * missing button throws, which ends the run through `tick`.
     */
    private static void press(Screen screen, String translationKey) {
        String label = Component.translatable(translationKey).getString();
        for (GuiEventListener child : screen.children()) {
            if (child instanceof Button button
                    && button.getMessage().getString().equals(label)) {
                button.onPress();
                return;
            }
        }
        throw new IllegalStateException("No button \"" + label + "\" on " + screen);
    }

    /** Opens the world map, when that mod is installed; false otherwise. */
    private static boolean openWorldMap(Minecraft client) {
        // Builds the map screen the way the map mod's own code is expected to: the current
        // session, its map processor, no parent screens and the camera entity. Any failure returns
        // false, and MAP then skips all of the shot's scales.
        try {
            Class<?> sessionClass = Class.forName("xaero.map.WorldMapSession");
            Object session = sessionClass.getMethod("getCurrentSession").invoke(null);
            Object processor = sessionClass.getMethod("getMapProcessor").invoke(session);
            Screen map = (Screen) Class.forName("xaero.map.gui.GuiMap")
                    .getConstructor(Screen.class, Screen.class,
                            Class.forName("xaero.map.MapProcessor"), net.minecraft.world.entity.Entity.class)
                    .newInstance(null, null, processor, client.getCameraEntity());
            client.setScreen(map);
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            CubicEarth.LOGGER.info("[selftest] No world map to open: {}", e.toString());
            return false;
        }
    }

    /** Asks the world map for a pixel density by writing the field its own
     * screen reads. */
    private static void worldMapScale(double pixelsPerBlock) {
        // `setDouble(null, ...)` writes a static field, which the map screen is taken to read when
        // it draws. A failure is only logged.
        try {
            java.lang.reflect.Field scale = Class.forName("xaero.map.gui.GuiMap")
                    .getDeclaredField("destScale");
            scale.setAccessible(true);
            scale.setDouble(null, pixelsPerBlock);
            CubicEarth.LOGGER.info("[selftest] World map asked for {} pixels to a block", pixelsPerBlock);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            CubicEarth.LOGGER.info("[selftest] Could not set the world map's scale: {}", e.toString());
        }
    }

    /** Opens JourneyMap's full-screen map; true when it is on screen. */
    private static boolean openJourneyMap(Minecraft client) {
        try {
            // Reaches JourneyMap's client singleton by reflection, marks the splash for the
            // running version as viewed, and then asks its UI manager for the full-screen map.
            // Success means that map is the screen now open.
            Object core = Class.forName("journeymap.client.JourneymapClient")
                    .getMethod("getInstance").invoke(null);
            // Mark this version's splash as viewed.
            Object properties = core.getClass().getMethod("getCoreProperties").invoke(core);
            Object viewed = properties.getClass().getField("splashViewed").get(properties);
            String version = String.valueOf(Class.forName("journeymap.common.Journeymap")
                    .getField("JM_VERSION").get(null));
            // The first public one-argument `set` that accepts a String receives the version text.
            for (Method method : viewed.getClass().getMethods()) {
                if (method.getName().equals("set") && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isAssignableFrom(String.class)) {
                    method.invoke(viewed, version);
                    break;
                }
            }
            Class<?> ui = Class.forName("journeymap.client.ui.UIManager");
            ui.getMethod("getOrOpenFullscreenMap").invoke(ui.getField("INSTANCE").get(null));
            return client.screen != null
                    && client.screen.getClass().getName().equals(JOURNEYMAP_SCREEN);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            CubicEarth.LOGGER.info("[selftest] No JourneyMap to open: {}", e.toString());
            return false;
        }
    }

    /** Steps JourneyMap's zoom toward the scale asked for with its own zoom
     * methods; any other screen open by then is scrolled instead. */
    private static void journeyMapScale(Minecraft client, double pixelsPerBlock) {
        try {
            Screen screen = client.screen;
            if (screen == null) {
                return;
            }
            if (screen.getClass().getName().equals(JOURNEYMAP_SCREEN)) {
                // The wanted zoom is the largest power of two not above pixels per block times
                // 512, and at least 2. For example, 0.25 gives 128, 0.3 gives 153.6, rounded to
                // 154 and then 128, and 0.001 gives 1 and so 2.
                int wanted = Math.max(2, Integer.highestOneBit(
                        (int) Math.round(pixelsPerBlock * 512)));
                // At most 16 steps of `zoomIn` or `zoomOut`, reading `getZoom` before each,
                // stopping at an exact match. A zoom that can never equal the wanted value stops
                // after 16 steps.
                for (int i = 0; i < 16; i++) {
                    int zoom = (int) screen.getClass().getMethod("getZoom").invoke(screen);
                    if (zoom == wanted) {
                        break;
                    }
                    screen.getClass().getMethod(zoom > wanted ? "zoomOut" : "zoomIn").invoke(screen);
                }
                // Below 1.5, that is below about 0.0029 pixels per block, one more `zoomOut` is
                // made. The screen is then read again because that call may replace it.
                if (pixelsPerBlock * 512 < 1.5) {
                    screen.getClass().getMethod("zoomOut").invoke(screen);
                    screen = client.screen;
                }
            }
            // A screen that is not the full-screen map, whether from the start or after the last
            // `zoomOut`, is scrolled out at its centre instead.
            if (screen != null && !screen.getClass().getName().equals(JOURNEYMAP_SCREEN)) {
                screen.mouseScrolled(screen.width / 2.0, screen.height / 2.0, 0, -40);
            }
            CubicEarth.LOGGER.info("[selftest] JourneyMap asked for {} pixels to a block; the screen is {}",
                    pixelsPerBlock, client.screen == null ? "none" : client.screen.getClass().getSimpleName());
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            CubicEarth.LOGGER.info("[selftest] Could not zoom JourneyMap's map: {}", e.toString());
        }
    }

    /** The running burst: its name, when its last frame was taken, and the
     * frames and notes taken so far. */
    private String burstName = "";
    /**
     * The `nanoTime` of the previous burst frame, or 0 before the first. The first note therefore
     * shows 0 ms.
     */
    private long burstFrameAt;
    /**
     * The burst's screenshots, held as native images until the last frame is taken. Each is closed
     * once written, or all of them are closed on failure.
     */
    private final List<NativeImage> burstFrames = new ArrayList<>();
    private final List<String> burstNotes = new ArrayList<>();
    /** Frames left to capture; set on the client tick, counted down per frame. */
    private volatile int burstLeft;
    /**
     * The tick at which CAPTURE armed the burst, used for its 600-tick limit there.
     */
    private int burstStartedAt;
    private float burstPan;
    private double burstMove;

    /** Captures a frame after every rendered one while a burst runs, and
     * writes them all out with their timings once the last is taken. */
    public void frame(Minecraft client) {
        // Nothing happens between bursts, or without a player.
        if (burstLeft <= 0 || client.player == null) {
            return;
        }
        try {
            long now = System.nanoTime();
            LocalPlayer player = client.player;
            // The fog colour is read before the screenshot, so each note describes the state of
            // the frame that was drawn.
            float[] fog = RenderSystem.getShaderFogColor();
            // The note holds the time since the previous frame in milliseconds, the yaw, the
            // position, the fog colour and the atmosphere's values.
            burstNotes.add(String.format(Locale.ROOT,
                    "%.1f ms, yaw %.2f, at %.1f %.1f %.1f, game fog %.3f %.3f %.3f, %s",
                    burstFrameAt == 0 ? 0 : (now - burstFrameAt) / 1_000_000.0,
                    player.getYRot(), player.getX(), player.getY(), player.getZ(),
                    fog[0], fog[1], fog[2], atmosphereState()));
            burstFrameAt = now;
            // The image is kept in memory, not written, so the disk writes do not slow down the
            // frames in between.
            burstFrames.add(Screenshot.takeScreenshot(client.getMainRenderTarget()));
            burstLeft--;
            // The old and head yaws are set to the same value, so the next frame draws the turned
            // view without blending from the previous yaw.
            if (burstPan != 0) {
                float yaw = player.getYRot() + burstPan;
                player.setYRot(yaw);
                player.yRotO = yaw;
                player.yHeadRot = yaw;
                player.yHeadRotO = yaw;
            }
            if (burstMove != 0) {
                // Step forward along the view.
                double angle = Math.toRadians(player.getYRot());
                double x = player.getX() - Math.sin(angle) * burstMove;
                double z = player.getZ() + Math.cos(angle) * burstMove;
                player.setPos(x, player.getY(), z);
                player.xo = x;
                player.zo = z;
                player.xOld = x;
                player.zOld = z;
            }
            // After the last frame, each image is written as `selftest_<name>_fNN.png`, for
            // example f03 for the fourth, in the screenshots folder. Its note is logged, and the
            // lists and timer are cleared for the next burst.
            if (burstLeft == 0) {
                for (int i = 0; i < burstFrames.size(); i++) {
                    String name = String.format(Locale.ROOT,
                            "selftest_%s_f%02d.png", burstName, i);
                    // Try-with-resources closes every image, including one whose write fails.
                    try (NativeImage image = burstFrames.get(i)) {
                        Path folder = client.gameDirectory.toPath().resolve("screenshots");
                        Files.createDirectories(folder);
                        image.writeToFile(folder.resolve(name));
                    }
                    CubicEarth.LOGGER.info("[selftest] burst {} frame {}: {}", burstName, i, burstNotes.get(i));
                }
                burstFrames.clear();
                burstNotes.clear();
                burstFrameAt = 0;
            }
        } catch (IOException | RuntimeException e) {
            CubicEarth.LOGGER.error("[selftest] Burst {} failed", burstName, e);
            burstFrames.forEach(NativeImage::close);
            burstFrames.clear();
            burstNotes.clear();
            burstLeft = 0;
        }
    }

    /** The atmosphere's own values, read by reflection so the self-test
     * does not depend on the distant-horizon code being there. */
    private static String atmosphereState() {
        // Reads the static `INSTANCE` and seven named public fields. A value with float x, y and z
        // fields is shown as a triple; any other value is shown with its own text. Any failure
        // returns an empty string, so the burst notes never fail because of this.
        try {
            Class<?> type = Class.forName("com.seibel.distanthorizons.core.render.renderer.AtmosphereFog");
            Object fog = type.getField("INSTANCE").get(null);
            StringBuilder text = new StringBuilder();
            for (String name : new String[] {"active", "skyGlow", "skyGlowOnSky", "mieExtinction",
                    "sourceColor", "skyClearColor", "horizonLeft"}) {
                Object value = type.getField(name).get(fog);
                text.append(name).append('=');
                try {
                    Class<?> vector = value.getClass();
                    text.append(String.format(Locale.ROOT, "(%.4f %.4f %.4f)",
                            vector.getField("x").getFloat(value),
                            vector.getField("y").getFloat(value),
                            vector.getField("z").getFloat(value)));
                } catch (ReflectiveOperationException notAVector) {
                    text.append(value);
                }
                text.append(' ');
            }
            return text.toString().trim();
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return "";
        }
    }

    /** Takes a screenshot in the game's screenshots folder, asynchronously. */
    private static void grab(Minecraft client, String name) {
        // Saved as `selftest_<name>.png`; the game's own result message is logged when the save
        // finishes.
        Screenshot.grab(client.gameDirectory, "selftest_" + name + ".png", client.getMainRenderTarget(),
                message -> CubicEarth.LOGGER.info("[selftest] {}", message.getString()));
    }

    /** The title screen, or a screen standing in for it. */
    private static boolean isTitle(@Nullable Screen screen) {
        // Any screen whose simple class name ends in `TitleScreen` also counts, so a replacement
        // title screen does not hold up the run.
        return screen instanceof TitleScreen
                || screen != null && screen.getClass().getSimpleName().endsWith("TitleScreen");
    }

    /** Mutes the game and sets the view options the shots are taken with. */
    private void configure(Minecraft client) {
        // The master volume is muted, pausing on lost focus is off so the run continues in the
        // background, and the render distance, clouds and field of view are set.
        client.options.getSoundSourceOptionInstance(SoundSource.MASTER).set(0.0);
        client.options.pauseOnLostFocus = false;
        client.options.renderDistance().set(renderDistance);
        client.options.cloudStatus().set(clouds ? CloudStatus.FANCY : CloudStatus.OFF);
        client.options.fov().set(DEFAULT_FOV);
    }

    /** Deletes the previous self-test world and creates a fresh one, from
     * the preset asked for or from Earth with the test's settings. */
    private void createWorld(Minecraft client) {
        // The previous world is deleted with the deepest paths first. Reverse path order sorts
        // every child before its folder, so each folder is empty by the time it is deleted.
        Path saves = client.gameDirectory.toPath().resolve("saves").resolve(WORLD_NAME);
        if (Files.exists(saves)) {
            try (Stream<Path> files = Files.walk(saves)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            } catch (IOException e) {
                throw new IllegalStateException("Could not delete the previous self-test world", e);
            }
        }
        // A creative world on peaceful difficulty with cheats allowed, which is what the teleport,
        // gamerule and time commands need.
        LevelSettings levelSettings = new LevelSettings(WORLD_NAME, GameType.CREATIVE, false, Difficulty.PEACEFUL,
                true, new GameRules(), WorldDataConfiguration.DEFAULT);
        client.createWorldOpenFlows().createFreshLevel(WORLD_NAME, levelSettings,
                new WorldOptions(seed, true, false), registries -> {
                    // A named preset keeps its own dimensions. A cube generator gets the file's
                    // cube overrides, each field kept when absent and the whole sanitised, and
                    // then takes the Earth settings with its coverage and rotation. An Earth
                    // generator just takes the settings, and any other generator is left
                    // unchanged.
                    if (preset != null) {
                        WorldDimensions presetDimensions = registries.registryOrThrow(Registries.WORLD_PRESET)
                                .getHolderOrThrow(preset).value().createWorldDimensions();
                        if (presetDimensions.overworld() instanceof CubeEarthGenerator cube) {
                            CubeWorldSettings cubeSettings = cube.settings();
                            double coverage = cube.coverage();
                            double rotation = cube.rotation();
                            if (cubeJson != null) {
                                cubeSettings = new CubeWorldSettings(
                                        cubeJson.has("size") ? cubeJson.get("size").getAsInt()
                                                : cubeSettings.size(),
                                        cubeJson.has("fillPercent") ? cubeJson.get("fillPercent").getAsInt()
                                                : cubeSettings.fillPercent(),
                                        cubeJson.has("gravity")
                                                ? GravityMode.fromName(cubeJson.get("gravity").getAsString())
                                                : cubeSettings.gravity(),
                                        cubeJson.has("gravityCylinderPercent")
                                                ? cubeJson.get("gravityCylinderPercent").getAsInt()
                                                : cubeSettings.gravityCylinderPercent(),
                                        cubeJson.has("caves") ? cubeJson.get("caves").getAsBoolean()
                                                : cubeSettings.caves(),
                                        cubeJson.has("trees") ? cubeJson.get("trees").getAsBoolean()
                                                : cubeSettings.trees(),
                                        cubeJson.has("edgePercent") ? cubeJson.get("edgePercent").getAsInt()
                                                : cubeSettings.edgePercent()).sanitized();
                                coverage = cubeJson.has("coverage") ? cubeJson.get("coverage").getAsDouble()
                                        : coverage;
                                rotation = cubeJson.has("rotation") ? cubeJson.get("rotation").getAsDouble()
                                        : rotation;
                            }
                            return presetDimensions.replaceOverworldGenerator(registries,
                                    ((CubeEarthGenerator) cube.withSettings(cubeSettings))
                                            .withEarth(settings, coverage, rotation));
                        }
                        if (presetDimensions.overworld() instanceof EarthChunkGenerator earth) {
                            return presetDimensions.replaceOverworldGenerator(registries,
                                    earth.withSettings(settings));
                        }
                        return presetDimensions;
                    }
                    // Without a preset, the Earth preset's overworld generator is cast to
                    // `EarthChunkGenerator` and swapped for one with the test's settings.
                    WorldDimensions dimensions = registries.registryOrThrow(Registries.WORLD_PRESET)
                            .getHolderOrThrow(EarthPresetEditor.EARTH).value().createWorldDimensions();
                    EarthChunkGenerator generator = (EarthChunkGenerator) dimensions.overworld();
                    return dimensions.replaceOverworldGenerator(registries, generator.withSettings(settings));
                }, client.screen);
    }

    /** The latitude and longitude to travel to for a shot, setting the
     * block target when the generator can place it. */
    private double[] locate(Minecraft client, Shot shot) {
        // The target is cleared first, so a shot that cannot be placed leaves NaN and LIFT does
        // not wait for an arrival.
        targetX = Double.NaN;
        targetZ = Double.NaN;
        double[] place = {shot.latitude(), shot.longitude()};
        IntegratedServer server = client.getSingleplayerServer();
        // Without a server or an Earth generator, the shot's own latitude and longitude are used
        // with no block target.
        if (server == null
                || !(server.overworld().getChunkSource().getGenerator() instanceof EarthChunkGenerator generator)) {
            return place;
        }
        // `place` starts as the shot's latitude and longitude and is handed to `toGeo` to fill.
        // Only a successful conversion sets the target, at the block centre.
        if (!Double.isNaN(shot.blockX()) && !Double.isNaN(shot.blockZ())) {
            // A block was given: travel to where it lies on the globe.
            if (generator.world().terrain()
                    .toGeo(Math.floor(shot.blockX()) + 0.5, Math.floor(shot.blockZ()) + 0.5, place)) {
                targetX = Math.floor(shot.blockX()) + 0.5;
                targetZ = Math.floor(shot.blockZ()) + 0.5;
            }
            return place;
        }
        double[] block = new double[2];
        // The reverse case: the coordinate is mapped to a block, whose centre becomes the target.
        // For example, x 123.4 gives 123.5.
        if (generator.world().terrain().toBlock(shot.latitude(), shot.longitude(), block)) {
            targetX = Math.floor(block[0]) + 0.5;
            targetZ = Math.floor(block[1]) + 0.5;
        }
        return place;
    }

    /** A teleport coordinate with one decimal, or {@code ~} (the player's own) for NaN. */
    private static String coordinate(double value) {
        return Double.isNaN(value) ? "~" : String.format(Locale.ROOT, "%.1f", value);
    }

    /** Sends a command as the player; "dhconfig" and "shaders" lines are
     * handled here instead. */
    private static void command(Minecraft client, String command) {
        // These two prefixes act on the client instead of going to the server. Everything else is
        // sent as a command.
        if (command.startsWith("dhconfig ")) {
            distantHorizonsOption(command.substring("dhconfig ".length()).trim());
            return;
        }
        if (command.startsWith("shaders ")) {
            shaderPack(command.substring("shaders ".length()).trim().equalsIgnoreCase("on"));
            return;
        }
        // Without a player the command is dropped.
        if (client.player != null) {
            client.player.connection.sendCommand(command);
        }
    }

    /** Turns the Iris shader pack on or off through its API, if installed. */
    private static void shaderPack(boolean on) {
        // Enables or disables shaders through the API's config and reports whether a pack is now
        // in use. A missing API is only logged.
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object iris = api.getMethod("getInstance").invoke(null);
            Object config = api.getMethod("getConfig").invoke(iris);
            Class.forName("net.irisshaders.iris.api.v0.IrisApiConfig")
                    .getMethod("setShadersEnabledAndApply", boolean.class).invoke(config, on);
            boolean inUse = (Boolean) api.getMethod("isShaderPackInUse").invoke(iris);
            CubicEarth.LOGGER.info("[selftest] shaders {}: a shader pack is {} in use", on ? "on" : "off",
                    inUse ? "now" : "not");
        } catch (ReflectiveOperationException | RuntimeException e) {
            CubicEarth.LOGGER.warn("[selftest] shaders {}: Iris could not be asked ({})", on ? "on" : "off",
                    e.toString());
        }
    }

    /** Sets a Distant Horizons config entry given as "path value"; a path
     * not starting with "Client." is taken under its advanced graphics. */
    private static void distantHorizonsOption(String optionAndValue) {
        // The path is split at its last dot into a holder class and a field name. For example,
        // "a.b.c 5" reads field `c` of `Config$Client$Advanced$Graphics$a$b`, "Client.X.y 1" reads
        // field `y` of `Config$Client$X`, and a path with no dot is a field directly under
        // Graphics. Text without a space throws here and is only logged.
        try {
            int space = optionAndValue.indexOf(' ');
            String path = optionAndValue.substring(0, space);
            String text = optionAndValue.substring(space + 1).trim();
            int dot = path.lastIndexOf('.');
            String holder = path.startsWith("Client.")
                    ? "com.seibel.distanthorizons.core.config.Config$" + path.substring(0, dot).replace('.', '$')
                    : "com.seibel.distanthorizons.core.config.Config$Client$Advanced$Graphics"
                            + (dot < 0 ? "" : "$" + path.substring(0, dot).replace('.', '$'));
            Object entry = Class.forName(holder).getField(path.substring(dot + 1)).get(null);
            Object current = entry.getClass().getMethod("get").invoke(entry);
            Object value;
            // The new value is parsed to the type of the current one: number, boolean, enum
            // constant by name, or otherwise the text itself.
            if (current instanceof Float) {
                value = Float.parseFloat(text);
            } else if (current instanceof Double) {
                value = Double.parseDouble(text);
            } else if (current instanceof Integer) {
                value = Integer.parseInt(text);
            } else if (current instanceof Boolean) {
                value = Boolean.parseBoolean(text);
            } else if (current instanceof Enum<?> constant) {
                value = Enum.valueOf(constant.getDeclaringClass(), text);
            } else {
                value = text;
            }
            // The first public one-argument `set` receives the value.
            for (Method method : entry.getClass().getMethods()) {
                if (method.getName().equals("set") && method.getParameterCount() == 1) {
                    method.invoke(entry, value);
                    break;
                }
            }
            CubicEarth.LOGGER.info("[selftest] Distant Horizons option {} is now {} (was {})",
                    path, value, current);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            CubicEarth.LOGGER.info("[selftest] Could not set the Distant Horizons option {}: {}", optionAndValue,
                    e.toString());
        }
    }

    /** CPU time per thread at the last look, and when it was taken. */
    private final Map<Long, Long> threadCpuBefore = new java.util.HashMap<>();
    /**
     * The `nanoTime` of the last snapshot; a report's window is measured from it.
     */
    private long threadCpuTakenAt;

    /** Whether the render thread sampler keeps running. */
    private volatile boolean sampling;

    /**
     * Samples the thread that calls it, here the client tick thread, every 10 ms from a second
     * thread. A method counts once per look however often it appears on that stack, so its share
     * is the fraction of looks in which it was anywhere on the stack. For example, 60 of 500 looks
     * gives 12%.
     */
    private void sampleRenderThread(String shot) {
        Thread render = Thread.currentThread();
        sampling = true;
        Thread sampler = new Thread(() -> {
            Map<String, Integer> seen = new java.util.HashMap<>();
            int looks = 0;
            while (sampling) {
                Set<String> once = new java.util.HashSet<>();
                for (StackTraceElement frame : render.getStackTrace()) {
                    String name = frame.getClassName() + "." + frame.getMethodName();
                    if (once.add(name)) {
                        seen.merge(name, 1, Integer::sum);
                    }
                }
                looks++;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupted sampler exits without logging a summary.
                    return;
                }
            }
            // At least 1 avoids dividing by zero. Only methods in at least 3% of the looks are
            // logged, the 70 most frequent first.
            int total = Math.max(1, looks);
            StringBuilder out = new StringBuilder();
            seen.entrySet().stream()
                    .filter(e -> e.getValue() * 100 / total >= 3)
                    .sorted((a, b) -> b.getValue() - a.getValue())
                    .limit(70)
                    .forEach(e -> out.append(String.format(Locale.ROOT,
                            "%n  %3d%% %s", e.getValue() * 100 / total, e.getKey())));
            CubicEarth.LOGGER.info("[selftest] render thread during {} ({} looks):{}", shot, looks, out);
        }, "selftest sampler");
        // A daemon thread, so it never keeps the game's process alive on exit.
        sampler.setDaemon(true);
        sampler.start();
    }

    /**
     * With null, records every thread's CPU time as a baseline. With a name, reports each thread
     * group's share of one core since that baseline. For example, 1.5 s of CPU in a 3 s window is
     * 50%. Threads started after the baseline are skipped, and groups under 2% are left out.
     */
    private void busyThreads(@Nullable String shot) {
        java.lang.management.ThreadMXBean threads = java.lang.management.ManagementFactory.getThreadMXBean();
        if (!threads.isThreadCpuTimeSupported()) {
            return;
        }
        long now = System.nanoTime();
        if (shot == null) {
            threadCpuBefore.clear();
            for (long id : threads.getAllThreadIds()) {
                threadCpuBefore.put(id, threads.getThreadCpuTime(id));
            }
            threadCpuTakenAt = now;
            return;
        }
        double window = Math.max(1, now - threadCpuTakenAt);
        Map<String, Double> byGroup = new java.util.TreeMap<>();
        for (long id : threads.getAllThreadIds()) {
            Long before = threadCpuBefore.get(id);
            long cpu = threads.getThreadCpuTime(id);
            java.lang.management.ThreadInfo info = threads.getThreadInfo(id);
            if (before == null || cpu < 0 || info == null) {
                continue;
            }
            String group = info.getThreadName();
            int cut = group.length();
            // Trailing digits, brackets, dashes and spaces are stripped so that numbered workers
            // share one group. For example, "Worker-Main-12" becomes "Worker-Main".
            while (cut > 0 && "[]0123456789- ".indexOf(group.charAt(cut - 1)) >= 0) {
                cut--;
            }
            group = group.substring(0, cut);
            byGroup.merge(group, 100.0 * (cpu - before) / window, Double::sum);
        }
        StringBuilder busy = new StringBuilder();
        byGroup.entrySet().stream()
                .filter(e -> e.getValue() >= 2)
                .sorted((a, b) -> Double.compare(b.getValue(), a.getValue()))
                .forEach(e -> busy.append(String.format(Locale.ROOT, " %s %.0f%%", e.getKey(), e.getValue())));
        // `>> 20` turns bytes into whole megabytes.
        Runtime runtime = Runtime.getRuntime();
        CubicEarth.LOGGER.info("[selftest] threads {}: {} fps, heap {} of {} MB, real terrain to {} blocks; of a core over the last {} ms:{}",
                shot, Minecraft.getInstance().getFps(),
                (runtime.totalMemory() - runtime.freeMemory()) >> 20, runtime.maxMemory() >> 20,
                ClientRealTerrain.radius(), Math.round(window / 1_000_000),
                busy.length() == 0 ? " none above 2%" : busy.toString());
    }

    /** Blocks that differed from the server's at the last sync audit, to
     * look at again half a second later. */
    private final List<BlockPos> unsettled = new ArrayList<>();

    /** Compares the client's cubes around the player with the server's,
     * block by block and by a grid of sky light samples, and counts the
     * upright logs that end in open air. */
    private void syncAudit(Minecraft client, String shot) {
        // Compares every cube that the client holds and the server has fully generated, within a
        // square of columns around the player. The whole scan runs as one task on the server
        // thread, and this thread waits for it. The report's first line carries the five totals;
        // the lines after it give details.
        IntegratedServer server = client.getSingleplayerServer();
        ClientLevel level = client.level;
        LocalPlayer player = client.player;
        if (server == null || level == null || player == null) {
            return;
        }
        ServerLevel serverLevel = server.getLevel(level.dimension());
        if (serverLevel == null) {
            return;
        }
        // The render distance minus one, in columns; at 16 this is a 31 by 31 square.
        int radius = client.options.getEffectiveRenderDistance() - 1;
        int playerX = SectionPos.blockToSectionCoord(player.getBlockX());
        int playerZ = SectionPos.blockToSectionCoord(player.getBlockZ());
        // Cleared first, so `syncRecheck` looks only at this audit's differences.
        unsettled.clear();
        List<String> report = server.submit(() -> {
            int cubes = 0;
            int blockCubes = 0;
            long blocks = 0;
            int lightCubes = 0;
            int bareTrunks = 0;
            String firstBareTrunk = null;
            List<String> lines = new ArrayList<>();
            List<String> lightLines = new ArrayList<>();
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    int cx = playerX + dx;
                    int cz = playerZ + dz;
                    LevelChunk theirs =
                            level.getChunkSource().getChunk(cx, cz, false);
                    LevelChunk ours =
                            serverLevel.getChunkSource().getChunkNow(cx, cz);
                    CubicColumnState theirState =
                            theirs == null ? null : ((ICubicColumn) theirs).bcc$state();
                    CubicColumnState ourState =
                            ours == null ? null : ((ICubicColumn) ours).bcc$state();
                    if (theirState == null || ourState == null) {
                        continue;
                    }
                    // Iterates the server's indices and uses the same index on the client, relying
                    // on both sides indexing a column's sections the same way.
                    for (int index = 0; index < ourState.sectionCount(); index++) {
                        // Only cubes the client holds and the server has fully generated.
                        if (!theirState.hasData(index)
                                || ourState.status(index) != dev.galvimex.bettercubicchunks.core.CubeStatus.FULL) {
                            continue;
                        }
                        cubes++;
                        int cy = ourState.sectionYOfIndex(index);
                        net.minecraft.world.level.chunk.LevelChunkSection seen = theirs.getSection(index);
                        net.minecraft.world.level.chunk.LevelChunkSection real = ours.getSection(index);
                        int differing = 0;
                        String first = null;
                        // A cube that is all air on both sides is skipped; it cannot hold a
                        // differing block or a trunk.
                        if (!seen.hasOnlyAir() || !real.hasOnlyAir()) {
                            for (int y = 0; y < 16; y++) {
                                for (int z = 0; z < 16; z++) {
                                    for (int x = 0; x < 16; x++) {
                                        net.minecraft.world.level.block.state.BlockState a = seen.getBlockState(x, y, z);
                                        net.minecraft.world.level.block.state.BlockState b = real.getBlockState(x, y, z);
                                        // An upright log with air right above
                                        // it: a tree cut off.
                                        if (b.is(net.minecraft.tags.BlockTags.LOGS)
                                                && b.hasProperty(net.minecraft.world.level
                                                        .block.RotatedPillarBlock.AXIS)
                                                && b.getValue(net.minecraft.world.level.block
                                                        .RotatedPillarBlock.AXIS)
                                                        == net.minecraft.core.Direction.Axis.Y) {
                                            // The first block above the log,
                                            // whether in this cube or the one
                                            // beyond the border.
                                            net.minecraft.world.level.block.state.BlockState above = y < 15
                                                    ? real.getBlockState(x, y + 1, z)
                                                    : index + 1 < ourState.sectionCount()
                                                            && ourState.status(index + 1)
                                                                    == dev.galvimex.bettercubicchunks
                                                                    .core.CubeStatus.FULL
                                                            ? ours.getSection(index + 1)
                                                                    .getBlockState(x, 0, z)
                                                            : null;
                                            // `above` is null when the next cube up is not fully
                                            // generated, or when the log is at the top of the
                                            // column. Those trunks are not counted.
                                            if (above != null && above.isAir()) {
                                                bareTrunks++;
                                                if (firstBareTrunk == null) {
                                                    // World coordinates are the cube coordinate times 16
                                                    // plus the offset within it.
                                                    firstBareTrunk = ((cx << 4) + x) + " "
                                                            + ((cy << 4) + y) + " " + ((cz << 4) + z);
                                                }
                                            }
                                        }
                                        // A difference in age alone is growth,
                                        // not a disagreement.
                                        if (a != b && !agedOnly(a, b)) {
                                            // Only the first 256 positions are kept for the
                                            // recheck, and only the first difference is described.
                                            differing++;
                                            if (unsettled.size() < 256) {
                                                unsettled.add(new BlockPos(
                                                        (cx << 4) + x, (cy << 4) + y, (cz << 4) + z));
                                            }
                                            if (first == null) {
                                                first = String.format(Locale.ROOT,
                                                        "at %d %d %d the client has %s, the server %s",
                                                        (cx << 4) + x, (cy << 4) + y, (cz << 4) + z,
                                                        a.getBlock().getName().getString(),
                                                        b.getBlock().getName().getString());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // A cube with differences counts once, with all of its blocks added to the
                        // total. At most 8 cubes get a detail line.
                        if (differing > 0) {
                            blockCubes++;
                            blocks += differing;
                            if (lines.size() < 8) {
                                lines.add(String.format(Locale.ROOT,
                                        "cube %d %d %d: %d block(s) differ; %s",
                                        cx, cy, cz, differing, first));
                            }
                        }
                        // Sky light on a coarse grid in the cube; the first
                        // difference marks the cube.
                        for (int sample = 0; sample < 64; sample++) {
                            // A 4 by 4 by 4 grid at offsets 0, 5, 10 and 15 on each axis, with
                            // bits 0-1 of `sample` giving x, bits 2-3 giving y and bits 4-5 giving
                            // z. For example, sample 37 (binary 100101) is x 5, y 5, z 10.
                            pos.set((cx << 4) + (sample & 3) * 5, (cy << 4) + ((sample >> 2) & 3) * 5,
                                    (cz << 4) + ((sample >> 4) & 3) * 5);
                            int real15 = serverLevel.getBrightness(
                                    net.minecraft.world.level.LightLayer.SKY, pos);
                            int seen15 = level.getBrightness(
                                    net.minecraft.world.level.LightLayer.SKY, pos);
                            // The first differing sample marks the cube and ends its sampling, so
                            // `lightCubes` counts cubes, not positions.
                            if (real15 != seen15) {
                                lightCubes++;
                                if (lightLines.size() < 8) {
                                    // The sky light layers both sides hold for the cube.
                                    net.minecraft.world.level.chunk.DataLayer theirLayer =
                                            level.getLightEngine().getLayerListener(
                                                    net.minecraft.world.level.LightLayer.SKY)
                                                    .getDataLayerData(SectionPos.of(cx, cy, cz));
                                    net.minecraft.world.level.chunk.DataLayer serverLayer =
                                            serverLevel.getLightEngine().getLayerListener(
                                                    net.minecraft.world.level.LightLayer.SKY)
                                                    .getDataLayerData(SectionPos.of(cx, cy, cz));
                                    lightLines.add(String.format(Locale.ROOT,
                                            "cube %d %d %d: sky light at %d %d %d is %d on the client, %d on the server (layers %s and %s)",
                                            cx, cy, cz, pos.getX(), pos.getY(), pos.getZ(), seen15, real15,
                                            describeLayer(theirLayer), describeLayer(serverLayer)));
                                }
                                break;
                            }
                        }
                    }
                }
            }
            // Block lines come first, then light lines, then the trunk line; the totals are
            // inserted in front of all of them.
            lines.addAll(lightLines);
            if (bareTrunks > 0) {
                lines.add(bareTrunks + " upright trunk(s) end in the open air, the first at " + firstBareTrunk);
            }
            lines.add(0, cubes + " " + blockCubes + " " + blocks + " " + lightCubes + " " + bareTrunks);
            return lines;
        }).join();
        // The totals are parsed back from the first line. The audit is clean only when no cube
        // differs in blocks, none in sky light and no trunk ends in open air.
        String[] totals = report.get(0).split(" ");
        if (totals[1].equals("0") && totals[3].equals("0") && totals[4].equals("0")) {
            CubicEarth.LOGGER.info("[selftest] sync {}: the client's {} cubes match the server's in blocks and sky light, and no tree is cut off", shot, totals[0]);
        } else {
            CubicEarth.LOGGER.warn("[selftest] sync {}: of the client's {} cubes, {} differ from the server's in blocks ({} blocks) and {} in sky light",
                    shot, totals[0], totals[1], totals[2], totals[3]);
            for (String line : report.subList(1, report.size())) {
                CubicEarth.LOGGER.warn("[selftest]   {}", line);
            }
        }
    }

    /** Two states of the same block that differ in nothing but their age. */
    private static boolean agedOnly(net.minecraft.world.level.block.state.BlockState a,
            net.minecraft.world.level.block.state.BlockState b) {
        // Equal blocks whose properties all match apart from `age` count as the same. For example,
        // wheat at age 3 and age 5 does. Identical states also pass, but callers rule those out
        // first.
        if (a.getBlock() != b.getBlock()) {
            return false;
        }
        for (net.minecraft.world.level.block.state.properties.Property<?> property : a.getProperties()) {
            if (property.getName().equals("age")) {
                continue;
            }
            if (!a.getValue(property).equals(b.getValue(property))) {
                return false;
            }
        }
        return true;
    }

    /** Looks at the differing blocks again: those that match now were
     * changes still on their way to the client. */
    private void syncRecheck(Minecraft client, String shot) {
        // Checks again, on the server thread, only the positions kept by the last `syncAudit`. A
        // position that now matches was still being sent; up to 8 that still differ are logged.
        IntegratedServer server = client.getSingleplayerServer();
        ClientLevel level = client.level;
        if (unsettled.isEmpty() || server == null || level == null) {
            return;
        }
        ServerLevel serverLevel = server.getLevel(level.dimension());
        if (serverLevel == null) {
            return;
        }
        List<String> still = server.submit(() -> {
            List<String> lines = new ArrayList<>();
            for (BlockPos pos : unsettled) {
                net.minecraft.world.level.block.state.BlockState seen = level.getBlockState(pos);
                net.minecraft.world.level.block.state.BlockState real = serverLevel.getBlockState(pos);
                if (seen != real && !agedOnly(seen, real)) {
                    lines.add(String.format(Locale.ROOT,
                            "at %d %d %d the client has %s, the server %s",
                            pos.getX(), pos.getY(), pos.getZ(),
                            seen.getBlock().getName().getString(),
                            real.getBlock().getName().getString()));
                }
            }
            return lines;
        }).join();
        if (still.isEmpty()) {
            CubicEarth.LOGGER.info("[selftest] sync {}: all {} differing block(s) were changes on their way to the client; they match now", shot, unsettled.size());
        } else {
            CubicEarth.LOGGER.warn("[selftest] sync {}: {} of {} differing block(s) still differ half a second later", shot, still.size(), unsettled.size());
            for (String line : still.subList(0, Math.min(8, still.size()))) {
                CubicEarth.LOGGER.warn("[selftest]   {}", line);
            }
        }
    }

    /** Describes the server's light at a sampled spot: the column's light
     * state, and the sections from just below it upwards. */
    private static String describeLight(ServerLevel level, int[] sample) {
        // `sample` is {x, y, z, sky light}, as built in `lightAudit`. A column the server no
        // longer holds ends the description early.
        BlockPos pos = new BlockPos(sample[0], sample[1], sample[2]);
        LevelChunk chunk =
                level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        StringBuilder out = new StringBuilder(String.format(Locale.ROOT,
                "%d %d %d: sky %d", pos.getX(), pos.getY(), pos.getZ(), sample[3]));
        if (chunk == null) {
            return out.append(", column gone").toString();
        }
        CubicColumnState state =
                ((ICubicColumn) chunk).bcc$state();
        SectionPos section = SectionPos.of(pos);
        // Whether light is enabled in the section, whether the column's light is done, the lowest
        // sky light source at that x and z, and the occlusion height, where `Integer.MIN_VALUE`
        // reads as "none".
        out.append(", light ").append(level.getLightEngine().lightOnInSection(section) ? "on" : "off");
        out.append(chunk.isLightCorrect() ? ", column lit" : ", column not lit");
        out.append(", lowest source ")
                .append(chunk.getSkyLightSources().getLowestSourceY(pos.getX() & 15, pos.getZ() & 15));
        if (state != null) {
            int occlusion = state.occlusionHeight(pos.getX() & 15, pos.getZ() & 15);
            out.append(", occlusion ").append(occlusion == Integer.MIN_VALUE ? "none" : occlusion);
        }
        // Each section: its status, air or blocks, the light engine's debug
        // type, and the sky light layer.
        out.append(", sections up from here:");
        // Eight sections, from one below the sample's section to six above, with brackets around
        // the sample's own. Each entry shows the first letter of its status, 'a' for all air or
        // 'b' for blocks, the light engine's debug type, and the layer's contents.
        for (int dy = -1; dy <= 6; dy++) {
            SectionPos at = SectionPos.of(
                    section.x(), section.y() + dy, section.z());
            out.append(' ').append(dy == 0 ? "[" : "");
            out.append(state == null ? "?"
                    : state.status(state.indexOfSectionY(at.y())).name().charAt(0));
            out.append(chunk.getSection(chunk.getSectionIndexFromSectionY(at.y())).hasOnlyAir() ? "a" : "b");
            out.append(level.getLightEngine().getDebugSectionType(net.minecraft.world.level.LightLayer.SKY, at).display());
            out.append(describeLayer(level.getLightEngine().getLayerListener(
                    net.minecraft.world.level.LightLayer.SKY).getDataLayerData(at)));
            out.append(dy == 0 ? "]" : "");
        }
        return out.toString();
    }

    /** A layer told apart by what it holds: the value it is filled with,
     * or how much of it is dark and how much is full. */
    private static String describeLayer(@Nullable net.minecraft.world.level.chunk.DataLayer layer) {
        // A missing layer is "-", and a layer filled with one value is "=" followed by that value.
        // Otherwise integer percentages of level 0 and level 15 are given; for example, 1024 zero
        // entries is 25%dark.
        if (layer == null) {
            return "-";
        }
        for (int value = 0; value <= 15; value++) {
            if (layer.isDefinitelyFilledWith(value)) {
                return "=" + value;
            }
        }
        int dark = 0;
        int full = 0;
        // The index walks all 4096 entries, with x in bits 0-3, z in bits 4-7 and y in bits 8-11.
        for (int i = 0; i < 4096; i++) {
            int value = layer.get(i & 15, (i >> 8) & 15, (i >> 4) & 15);
            if (value == 0) {
                dark++;
            } else if (value == 15) {
                full++;
            }
        }
        return "(" + dark * 100 / 4096 + "%dark," + full * 100 / 4096 + "%full)";
    }

    /** Copies the client's sky and block light in the cubes with blocks
     * around the player and compares it, on the server thread, with the
     * server's. */
    private static void lightSync(Minecraft client) {
        // The client's light is copied here, on the client thread, for every section with blocks
        // in a 13 by 13 square of columns. The comparison is then queued on the server thread and
        // logged later, so this returns without waiting.
        ClientLevel clientLevel = client.level;
        LocalPlayer player = client.player;
        IntegratedServer server = client.getSingleplayerServer();
        if (clientLevel == null || player == null || server == null) {
            return;
        }
        int chunkX = player.chunkPosition().x;
        int chunkZ = player.chunkPosition().z;
        // What the client holds, copied out here on the client thread.
        Map<Long, byte[]> held = new java.util.HashMap<>();
        net.minecraft.world.level.lighting.LayerLightEventListener sky =
                clientLevel.getLightEngine().getLayerListener(net.minecraft.world.level.LightLayer.SKY);
        net.minecraft.world.level.lighting.LayerLightEventListener block =
                clientLevel.getLightEngine().getLayerListener(net.minecraft.world.level.LightLayer.BLOCK);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int cx = chunkX - LIGHT_SYNC_CHUNKS; cx <= chunkX + LIGHT_SYNC_CHUNKS; cx++) {
            for (int cz = chunkZ - LIGHT_SYNC_CHUNKS; cz <= chunkZ + LIGHT_SYNC_CHUNKS; cz++) {
                LevelChunk chunk =
                        clientLevel.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                net.minecraft.world.level.chunk.LevelChunkSection[] sections = chunk.getSections();
                for (int index = 0; index < sections.length; index++) {
                    if (sections[index] == null || sections[index].hasOnlyAir()) {
                        continue;
                    }
                    int sectionY = chunk.getSectionYFromSectionIndex(index);
                    byte[] light = new byte[4096];
                    for (int i = 0; i < 4096; i++) {
                        pos.set((cx << 4) + (i & 15), (sectionY << 4) + (i >> 8),
                                (cz << 4) + ((i >> 4) & 15));
                        // Sky light goes in the high four bits and block light in the low four.
                        // For example, sky 15 and block 3 give 0xF3, which is read back with `>> 4
                        // & 15` and `& 15` despite the byte's sign.
                        light[i] = (byte) ((sky.getLightValue(pos) << 4) | block.getLightValue(pos));
                    }
                    // Keyed by the section's packed position, which is turned back into
                    // coordinates on the server side.
                    held.put(SectionPos.asLong(cx, sectionY, cz), light);
                }
            }
        }
        ResourceKey<net.minecraft.world.level.Level> dimension = clientLevel.dimension();
        server.execute(() -> {
            ServerLevel serverLevel = server.getLevel(dimension);
            if (serverLevel == null) {
                return;
            }
            net.minecraft.world.level.lighting.LayerLightEventListener serverSky =
                    serverLevel.getLightEngine().getLayerListener(net.minecraft.world.level.LightLayer.SKY);
            net.minecraft.world.level.lighting.LayerLightEventListener serverBlock =
                    serverLevel.getLightEngine().getLayerListener(net.minecraft.world.level.LightLayer.BLOCK);
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            long positions = 0;
            long skyDarker = 0;
            long skyBrighter = 0;
            long blockOff = 0;
            int cubesOff = 0;
            int cubesMissing = 0;
            List<String> samples = new ArrayList<>();
            for (Map.Entry<Long, byte[]> entry : held.entrySet()) {
                SectionPos section =
                        SectionPos.of(entry.getKey());
                LevelChunk chunk =
                        serverLevel.getChunkSource().getChunkNow(section.x(), section.z());
                // A section whose column the server no longer has loaded counts as missing and is
                // not compared.
                if (chunk == null) {
                    cubesMissing++;
                    continue;
                }
                byte[] light = entry.getValue();
                int off = 0;
                for (int i = 0; i < 4096; i++) {
                    at.set(section.minBlockX() + (i & 15), section.minBlockY() + (i >> 8),
                            section.minBlockZ() + ((i >> 4) & 15));
                    int clientSky = (light[i] >> 4) & 15;
                    int clientBlock = light[i] & 15;
                    int wantedSky = serverSky.getLightValue(at);
                    positions++;
                    if (clientSky != wantedSky) {
                        if (clientSky < wantedSky) {
                            skyDarker++;
                        } else {
                            skyBrighter++;
                        }
                        // Only the first sky difference in each section is given as an example, up
                        // to 12 in all.
                        if (off == 0 && samples.size() < 12) {
                            samples.add(at.getX() + " " + at.getY() + " " + at.getZ()
                                    + " sky " + clientSky + " for " + wantedSky);
                        }
                        off++;
                    }
                    // A block light difference also marks the section, even when the sky light
                    // matches.
                    if (clientBlock != serverBlock.getLightValue(at)) {
                        blockOff++;
                        off++;
                    }
                }
                if (off > 0) {
                    cubesOff++;
                }
            }
            CubicEarth.LOGGER.info("[selftest] light on the client against the server's: {} cubes with blocks ({} not on the server), {} positions; sky light darker on the client at {}, brighter at {}, block light different at {}, in {} cubes; first of them {}",
                    held.size(), cubesMissing, positions, skyDarker, skyBrighter, blockOff, cubesOff, samples);
        });
    }

    /** Logs the sky light audit around the player, on the client and, on
     * its own thread, on the server. */
    private static void skyAudit(Minecraft client) {
        // The client's audit is logged right away. The server's audit is queued on its own thread,
        // so it appears in the log later.
        ClientLevel clientLevel = client.level;
        LocalPlayer player = client.player;
        IntegratedServer server = client.getSingleplayerServer();
        if (clientLevel == null || player == null) {
            return;
        }
        int chunkX = player.chunkPosition().x;
        int chunkZ = player.chunkPosition().z;
        CubicEarth.LOGGER.info("[selftest] sky light audit, client: {}", skyAudit(clientLevel, chunkX, chunkZ));
        if (server != null) {
            ServerLevel serverLevel =
                    server.getLevel(clientLevel.dimension());
            if (serverLevel != null) {
                server.execute(() -> CubicEarth.LOGGER.info("[selftest] sky light audit, server: {}",
                        skyAudit(serverLevel, chunkX, chunkZ)));
            }
        }
    }

    /** Every position open to the sky in cubes with blocks, within 11
     * chunks of the player: how many, how many not fully lit, and the
     * light levels of those. */
    private static String skyAudit(net.minecraft.world.level.Level level, int chunkX, int chunkZ) {
        // Counts, for each column within 11 chunks, every position open to the sky from above, and
        // how many of those lack full sky light. Sections are walked from the top down, but
        // all-air sections are skipped, so only positions in sections with blocks are counted.
        // Each x and z stops at its first block that does not pass sky light down.
        long open = 0;
        long dark = 0;
        int columns = 0;
        int[] byLight = new int[16];
        List<String> samples = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        net.minecraft.world.level.lighting.LayerLightEventListener sky =
                level.getLightEngine().getLayerListener(net.minecraft.world.level.LightLayer.SKY);
        for (int cx = chunkX - SKY_AUDIT_CHUNKS; cx <= chunkX + SKY_AUDIT_CHUNKS; cx++) {
            for (int cz = chunkZ - SKY_AUDIT_CHUNKS; cz <= chunkZ + SKY_AUDIT_CHUNKS; cz++) {
                LevelChunk chunk =
                        level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                columns++;
                net.minecraft.world.level.chunk.LevelChunkSection[] sections = chunk.getSections();
                boolean[] closed = new boolean[256];
                int stillOpen = 256;
                int darkHere = 0;
                // The walk stops early once every one of the column's 256 x-z positions has met a
                // block that closes it.
                for (int index = sections.length - 1; index >= 0 && stillOpen > 0; index--) {
                    net.minecraft.world.level.chunk.LevelChunkSection section = sections[index];
                    if (section == null || section.hasOnlyAir()) {
                        continue;
                    }
                    int baseY = chunk.getSectionYFromSectionIndex(index) << 4;
                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            if (closed[(z << 4) | x]) {
                                continue;
                            }
                            for (int y = 15; y >= 0; y--) {
                                net.minecraft.world.level.block.state.BlockState state =
                                        section.getBlockState(x, y, z);
                                pos.set((cx << 4) + x, baseY + y, (cz << 4) + z);
                                if (!state.propagatesSkylightDown(level, pos)) {
                                    closed[(z << 4) | x] = true;
                                    stillOpen--;
                                    break;
                                }
                                open++;
                                int light = sky.getLightValue(pos);
                                if (light < 15) {
                                    dark++;
                                    darkHere++;
                                    byLight[light]++;
                                    // Each column contributes at most two examples, its first dark
                                    // position and its 400th, and at most 14 are kept overall.
                                    if (samples.size() < 14 && (darkHere == 1 || darkHere == 400)) {
                                        samples.add(pos.getX() + " " + pos.getY() + " " + pos.getZ() + " ="
                                                + light);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return columns + " columns, " + open + " open positions in cubes with blocks, " + dark
                + " of them not fully lit; by light level " + java.util.Arrays.toString(byLight)
                + "; first of them " + samples;
    }

    /** Breaks a solid block under open sky near the player on the client,
     * checks that sky light fills it, puts it back and checks again. */
    private static void breakTest(Minecraft client) {
        // Looks outward from the player for a solid top block with full sky light above it and a
        // solid block below. The block is broken only on the client, and the light is brought up
        // to date before reading it. The test passes when the broken spot reads 15 and the
        // replaced block reads its old value again.
        ClientLevel level = client.level;
        LocalPlayer player = client.player;
        if (level == null || player == null) {
            return;
        }
        BlockPos best = null;
        net.minecraft.world.level.block.state.BlockState bestState = null;
        // Rings of radius 0, 8, ... 96 blocks on an 8-block grid; the first match ends the search.
        for (int ring = 0; ring <= 96 && best == null; ring += 8) {
            for (int dx = -ring; dx <= ring && best == null; dx += 8) {
                for (int dz = -ring; dz <= ring; dz += 8) {
                    // Only points exactly on the ring are tried. Ring 0 is the player's own
                    // column, and ring 8 is the 8 grid points around it.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    int x = player.getBlockX() + dx;
                    int z = player.getBlockZ() + dz;
                    if (level.getChunkSource().getChunk(x >> 4, z >> 4, false) == null) {
                        continue;
                    }
                    BlockPos top = new BlockPos(
                            x, level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x, z) - 1, z);
                    net.minecraft.world.level.block.state.BlockState state = level.getBlockState(top);
                    if (state.isSolidRender(level, top)
                            && level.getBrightness(net.minecraft.world.level.LightLayer.SKY, top.above()) == 15
                            && level.getBlockState(top.below()).isSolidRender(level, top.below())) {
                        best = top;
                        bestState = state;
                        break;
                    }
                }
            }
        }
        if (best == null) {
            CubicEarth.LOGGER.info("[selftest] break test: no solid block under open sky near the player");
            return;
        }
        int before = level.getBrightness(net.minecraft.world.level.LightLayer.SKY, best);
        level.setBlock(best, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 19);
        // The pending light updates are run right away, so the next read sees the light with the
        // block removed.
        level.getChunkSource().getLightEngine().runLightUpdates();
        int broken = level.getBrightness(net.minecraft.world.level.LightLayer.SKY, best);
        level.setBlock(best, bestState, 19);
        level.getChunkSource().getLightEngine().runLightUpdates();
        int restored = level.getBrightness(net.minecraft.world.level.LightLayer.SKY, best);
        CubicEarth.LOGGER.info("[selftest] break test at {} ({}): sky light {} in the block, {} once broken (15 expected), {} put back ({} expected): {}",
                best.toShortString(), bestState.getBlock().getName().getString(),
                before, broken, restored, before,
                broken == 15 && restored == before ? "passed" : "FAILED");
    }

    /** Holds the player aloft while a flying shot settles. */
    private static void fly(Minecraft client) {
        // Flight is turned on only when the player may fly and is not already flying;
        // `onUpdateAbilities` then reports the change.
        if (client.player != null && client.player.getAbilities().mayfly
                && !client.player.getAbilities().flying) {
            client.player.getAbilities().flying = true;
            client.player.onUpdateAbilities();
        }
    }

    /**
     * Five x and z offsets within each column: the centre and a point near each corner.
     */
    private static final int[][] LIGHT_SAMPLES =
            {{8, 8}, {2, 2}, {13, 2}, {2, 13}, {13, 13}};
    /**
     * How far above the model's ground the search for the highest block starts. A spot whose block
     * sits at that very top is treated as unjudged.
     */
    private static final int LIGHT_HEADROOM = 48;
    private static final int LIGHT_SYNC_CHUNKS = 6;
    private static final int SKY_AUDIT_CHUNKS = 11;

    /** Samples the ground in the columns around the player that both the
     * server and the Earth model know, and checks that the spot above the
     * highest block has full sky light on the server and on the client. */
    private void lightAudit(Minecraft client, String shot) {
        // On the server thread, samples columns in a circle around the player that both the server
        // holds and the Earth model knows. It finds the spot above the highest block there and
        // records the server's sky light. Back on this thread, it checks the client's light at the
        // same spots and draws a map of the results.
        IntegratedServer server = client.getSingleplayerServer();
        ClientLevel level = client.level;
        LocalPlayer player = client.player;
        if (server == null || level == null || player == null) {
            return;
        }
        ServerLevel serverLevel = server.getLevel(level.dimension());
        if (serverLevel == null
                || !(serverLevel.getChunkSource().getGenerator() instanceof EarthChunkGenerator generator)) {
            return;
        }
        int radius = client.options.getEffectiveRenderDistance() - 1;
        int playerX = SectionPos.blockToSectionCoord(player.getBlockX());
        int playerZ = SectionPos.blockToSectionCoord(player.getBlockZ());
        List<int[]> samples = server.submit(() -> {
            List<int[]> found = new ArrayList<>();
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    // A circle, not a square. With radius 15, the column at dx 9, dz 12 is kept,
                    // since 81 + 144 = 225.
                    if (dx * dx + dz * dz > radius * radius) {
                        continue;
                    }
                    int cx = playerX + dx;
                    int cz = playerZ + dz;
                    LevelChunk chunk =
                            serverLevel.getChunkSource().getChunkNow(cx, cz);
                    EarthChunk data = modelColumn(generator, cx, cz);
                    CubicColumnState state =
                            chunk == null ? null : ((ICubicColumn) chunk).bcc$state();
                    if (state == null || data == null) {
                        continue;
                    }
                    for (int[] offset : LIGHT_SAMPLES) {
                        int x = (cx << 4) + offset[0];
                        int z = (cz << 4) + offset[1];
                        int ground = data.surfaceY(x, z);
                        // The highest block from the headroom down to just
                        // under the ground; a cube the column lacks leaves
                        // the spot unjudged.
                        int top = Integer.MIN_VALUE;
                        boolean known = true;
                        // With ground at 64, the search runs from Y 112 down to 62.
                        for (int y = ground + LIGHT_HEADROOM; y >= ground - 2; y--) {
                            if (!state.hasData(chunk.getSectionIndex(y))) {
                                known = false;
                                break;
                            }
                            if (!chunk.getBlockState(pos.set(x, y, z)).isAir()) {
                                top = y;
                                break;
                            }
                        }
                        // A spot is skipped if any cube on the way down lacked data, if no block
                        // was found, or if the block is at the very top of the search.
                        if (!known || top == Integer.MIN_VALUE || top >= ground + LIGHT_HEADROOM) {
                            continue;
                        }
                        // The server's sky light above that block rides along.
                        found.add(new int[] {x, top + 1, z,
                                serverLevel.getBrightness(
                                        net.minecraft.world.level.LightLayer.SKY,
                                        pos.set(x, top + 1, z))});
                    }
                }
            }
            return found;
        }).join();
        int serverDark = 0;
        int clientDark = 0;
        int compared = 0;
        // One character per column: blank where nothing was sampled, '#'
        // lit, 'S' dark on the server, 'c' dark on the client.
        char[][] map = new char[2 * radius + 1][2 * radius + 1];
        for (char[] row : map) {
            java.util.Arrays.fill(row, ' ');
        }
        List<int[]> serverExamples = new ArrayList<>();
        List<int[]> clientExamples = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // One column can hold up to five samples. A server-dark sample sets 'S', and a client-dark
        // one sets 'c' unless the column is already 'S'. A lit sample keeps the column's mark, or
        // '#' if the column has none yet.
        for (int[] sample : samples) {
            int cx = sample[0] >> 4;
            int cz = sample[2] >> 4;
            int row = cz - playerZ + radius;
            int col = cx - playerX + radius;
            char mark = map[row][col] == ' ' ? '#' : map[row][col];
            if (sample[3] < 15) {
                serverDark++;
                mark = 'S';
                // One example per column, up to six, for both the server and the client.
                if (serverExamples.size() < 6 && serverExamples.stream()
                        .noneMatch(e -> (e[0] >> 4) == cx && (e[2] >> 4) == cz)) {
                    serverExamples.add(sample);
                }
            } else {
                LevelChunk chunk =
                        level.getChunkSource().getChunk(cx, cz, false);
                CubicColumnState state =
                        chunk == null ? null : ((ICubicColumn) chunk).bcc$state();
                if (state != null && state.hasData(chunk.getSectionIndex(sample[1]))) {
                    compared++;
                    int seen = level.getBrightness(
                            net.minecraft.world.level.LightLayer.SKY,
                            pos.set(sample[0], sample[1], sample[2]));
                    if (seen < 15) {
                        clientDark++;
                        if (mark != 'S') {
                            mark = 'c';
                        }
                        if (clientExamples.size() < 6 && clientExamples.stream()
                                .noneMatch(e -> (e[0] >> 4) == cx && (e[2] >> 4) == cz)) {
                            clientExamples.add(new int[] {sample[0], sample[1], sample[2], seen});
                        }
                    }
                }
            }
            map[row][col] = mark;
        }
        // The player's own column is marked '@' whatever it holds.
        map[radius][radius] = '@';
        if (serverDark == 0 && clientDark == 0) {
            CubicEarth.LOGGER.info("[selftest] light {}: full sky light above all {} sampled columns, and the client agrees on all {} it holds",
                    shot, samples.size(), compared);
            return;
        }
        CubicEarth.LOGGER.warn("[selftest] light {}: of {} places open to the sky, {} are dark on the server; of the {} others the client holds, {} are dark there",
                shot, samples.size(), serverDark, compared, clientDark);
        // The server examples are described on the server thread, where its light engine and
        // columns are read.
        List<String> details = server.submit(() -> {
            List<String> lines = new ArrayList<>();
            for (int[] sample : serverExamples) {
                lines.add("server " + describeLight(serverLevel, sample));
            }
            return lines;
        }).join();
        for (String line : details) {
            CubicEarth.LOGGER.warn("[selftest]   {}", line);
        }
        for (int[] sample : clientExamples) {
            SectionPos section =
                    SectionPos.of(pos.set(sample[0], sample[1], sample[2]));
            CubicEarth.LOGGER.warn("[selftest]   client {} {} {}: sky {}, layer {}, light {}",
                    sample[0], sample[1], sample[2], sample[3],
                    describeLayer(level.getLightEngine().getLayerListener(
                            net.minecraft.world.level.LightLayer.SKY).getDataLayerData(section)),
                    level.getLightEngine().lightOnInSection(section) ? "on" : "off");
        }
        for (char[] row : map) {
            CubicEarth.LOGGER.warn("[selftest]   |{}|", new String(row));
        }
    }

    /** The Earth model of a column: the cached one unless it is coarse,
     * otherwise the generated one; null when its tile is unavailable. */
    @Nullable
    private static EarthChunk modelColumn(EarthChunkGenerator generator, int chunkX, int chunkZ) {
        // A cached column is used unless it is coarse; otherwise the full one is generated. An
        // unavailable tile gives null, and callers skip that column.
        EarthChunk cached = generator.world().peek(chunkX, chunkZ);
        if (cached != null && !cached.coarse) {
            return cached;
        }
        try {
            return generator.world().chunk(chunkX, chunkZ);
        } catch (dev.galvimex.cubicearth.core.data.TileUnavailableException unavailable) {
            return null;
        }
    }

    /** Checks that the ground cube of every column in sight is drawn, and
     * logs a map of the view: '@' the player, '#' drawn, 'X' not drawn,
     * 'h' not drawn but hidden behind terrain, '.' out of sight. */
    private void audit(Minecraft client, String shot) {
        // For each column in a circle around the player, checks that the cube holding the model's
        // surface at the column centre is meshed and listed as visible. Columns out of vertical
        // range or outside the frustum are marked '.'. A missing cube that terrain hides is marked
        // 'h' and not counted as a problem.
        IntegratedServer server = client.getSingleplayerServer();
        ClientLevel level = client.level;
        LocalPlayer player = client.player;
        if (server == null || level == null || player == null) {
            return;
        }
        // Sodium draws the sections itself, so the vanilla section tables
        // say nothing about what is in sight.
        if (ClientCompat.SODIUM) {
            CubicEarth.LOGGER.info("[selftest] audit {}: drawn by Sodium ({}); what is in sight is not checked section by section",
                    shot, client.levelRenderer.getSectionStatistics());
            return;
        }
        ServerLevel serverLevel = server.getLevel(level.dimension());
        LevelRendererAccessor renderer = (LevelRendererAccessor) client.levelRenderer;
        ViewArea viewArea = renderer.cubicearth$viewArea();
        Frustum frustum = renderer.cubicearth$cullingFrustum();
        if (serverLevel == null || viewArea == null || frustum == null
                || !(serverLevel.getChunkSource().getGenerator() instanceof EarthChunkGenerator generator)) {
            return;
        }
        ICubicViewArea window = (ICubicViewArea) viewArea;
        Set<SectionRenderDispatcher.RenderSection> visible =
                new java.util.HashSet<>(renderer.cubicearth$visibleSections());
        int radius = client.options.getEffectiveRenderDistance() - 1;
        // The vertical reach in cubes, one less than the view area's vertical distance, just as
        // the horizontal radius is one less than the render distance.
        int vertical = window.bcc$verticalDistance() - 1;
        int playerX = SectionPos.blockToSectionCoord(player.getBlockX());
        int playerY = SectionPos.blockToSectionCoord(player.getBlockY());
        int playerZ = SectionPos.blockToSectionCoord(player.getBlockZ());
        int checked = 0;
        // The problems by kind, the first few cubes with one, and the map.
        Map<String, Integer> problems = new java.util.LinkedHashMap<>();
        List<long[]> examples = new ArrayList<>();
        List<String> exampleKinds = new ArrayList<>();
        char[][] map = new char[2 * radius + 1][2 * radius + 1];
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                map[dz + radius][dx + radius] = ' ';
                if (dx * dx + dz * dz > radius * radius) {
                    continue;
                }
                int cx = playerX + dx;
                int cz = playerZ + dz;
                EarthChunk data = modelColumn(generator, cx, cz);
                if (data == null) {
                    continue;
                }
                // The surface is taken at the column's centre block, offset 8.
                int y = data.surfaceY((cx << 4) + 8, (cz << 4) + 8);
                int cy = SectionPos.blockToSectionCoord(y);
                if (Math.abs(cy - playerY) > vertical || !frustum.isVisible(new net.minecraft.world.phys.AABB(
                        cx << 4, cy << 4, cz << 4, (cx << 4) + 16, (cy << 4) + 16, (cz << 4) + 16))) {
                    map[dz + radius][dx + radius] = '.';
                    continue;
                }
                checked++;
                // A problem behind terrain is marked 'h' and left out of the totals, since it
                // cannot be seen anyway.
                String problem = problemAt(level, window, visible, cx, cy, cz, y);
                if (problem != null && hidden(level, player, client.gameRenderer.getMainCamera().getPosition(), cx, y, cz)) {
                    map[dz + radius][dx + radius] = 'h';
                    continue;
                }
                map[dz + radius][dx + radius] = problem == null ? '#' : 'X';
                if (problem != null) {
                    problems.merge(problem, 1, Integer::sum);
                    if (examples.size() < 10) {
                        examples.add(new long[] {cx, cy, cz});
                        exampleKinds.add(problem);
                    }
                }
            }
        }
        map[radius][radius] = '@';
        if (problems.isEmpty()) {
            CubicEarth.LOGGER.info("[selftest] audit {}: all {} columns in sight are drawn ({})",
                    shot, checked, client.levelRenderer.getSectionStatistics());
            return;
        }
        CubicEarth.LOGGER.warn("[selftest] audit {}: {} of {} columns in sight are not drawn: {} ({})",
                shot, problems.values().stream().mapToInt(Integer::intValue).sum(), checked,
                problems, client.levelRenderer.getSectionStatistics());
        // What the server knows of the example cubes, asked on its own thread.
        CubicServerLevel cubic = ((ICubicServerLevel) serverLevel).bcc$cubic();
        ServerPlayer serverPlayer = server.getPlayerList().getPlayer(player.getUUID());
        List<String> serverSide = server.submit(() -> {
            List<String> lines = new ArrayList<>();
            for (long[] example : examples) {
                long key = CubePos.asLong((int) example[0], (int) example[1], (int) example[2]);
                lines.add(cubic == null || serverPlayer == null ? "?"
                        : "server " + cubic.statusOf(key) + " " + cubic.sender(serverPlayer).describe(key));
            }
            return lines;
        }).join();
        for (int i = 0; i < examples.size(); i++) {
            long[] cube = examples.get(i);
            CubicEarth.LOGGER.warn("[selftest]   cube {} {} {} ({} from the player): {}; {}",
                    cube[0], cube[1], cube[2],
                    String.format(Locale.ROOT, "%+d %+d %+d",
                            cube[0] - playerX, cube[1] - playerY, cube[2] - playerZ),
                    exampleKinds.get(i), serverSide.get(i));
        }
        for (char[] row : map) {
            CubicEarth.LOGGER.warn("[selftest]   |{}|", new String(row));
        }
    }

    /** Logs maps of the ground 56 blocks ahead of the player: the top
     * blocks and water, the bed under the water and its depth, a west to
     * east cut, the biomes, and the server's ocean floor heightmap against
     * the real bed. */
    private static void probe(Minecraft client) {
        // Centres a 128 by 128 block window 56 blocks ahead along the yaw, using the same forward
        // direction as GLIDE. From the client it maps the top blocks, the water bed and its depth,
        // and a west-to-east cut; it then asks the server for its ocean floor heightmap against
        // the real bed.
        ClientLevel level = client.level;
        LocalPlayer player = client.player;
        if (level == null || player == null) {
            return;
        }
        double yaw = Math.toRadians(player.getYRot());
        int centreX = (int) Math.floor(player.getX() - Math.sin(yaw) * 56.0);
        int centreZ = (int) Math.floor(player.getZ() + Math.cos(yaw) * 56.0);
        int half = 64;
        // Water surface heights, one per position, stored row by row: index (dz + 64) * 128 + dx +
        // 64. Dry positions hold `Integer.MIN_VALUE`.
        int[] tops = new int[2 * half * (2 * half)];
        int common = Integer.MIN_VALUE;
        Map<Integer, Integer> waterLevels = new java.util.LinkedHashMap<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        char[][] map = new char[2 * half][2 * half];
        char[][] bed = new char[2 * half][2 * half];
        char[][] biomes = new char[2 * half][2 * half];
        char[][] depths = new char[2 * half][2 * half];
        Map<String, Character> legend = new java.util.LinkedHashMap<>();
        for (int dz = -half; dz < half; dz++) {
            for (int dx = -half; dx < half; dx++) {
                // The topmost block that is not air, down to 200 below the player.
                int y = player.getBlockY();
                int floor = y - 200;
                pos.set(centreX + dx, y, centreZ + dz);
                // Scans down from the player's height to the first block that is not air, at most
                // 200 blocks.
                while (y > floor && level.getBlockState(pos.setY(y)).isAir()) {
                    y--;
                }
                net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
                net.minecraft.world.level.material.FluidState fluid = state.getFluidState();
                char symbol;
                // No block within the 200-block scan leaves the position blank.
                if (y <= floor) {
                    symbol = ' ';
                } else if (!fluid.isEmpty()) {
                    waterLevels.merge(y, 1, Integer::sum);
                    // Still water is '~'; flowing fluid shows its amount as a digit, capped at 9.
                    symbol = fluid.isSource() ? '~' : (char) ('0' + Math.min(9, fluid.getAmount()));
                } else if (state.is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)) {
                    symbol = ',';
                } else if (state.is(net.minecraft.tags.BlockTags.LEAVES)
                        || state.is(net.minecraft.tags.BlockTags.LOGS)) {
                    symbol = 'T';
                } else if (state.is(net.minecraft.world.level.block.Blocks.SAND)
                        || state.is(net.minecraft.world.level.block.Blocks.GRAVEL)) {
                    symbol = ':';
                } else if (state.is(net.minecraft.world.level.block.Blocks.ICE)
                        || state.is(net.minecraft.world.level.block.Blocks.PACKED_ICE)
                        || state.is(net.minecraft.world.level.block.Blocks.SNOW)
                        || state.is(net.minecraft.world.level.block.Blocks.SNOW_BLOCK)) {
                    symbol = '*'; // frozen water or snow cover: not water
                } else {
                    symbol = '#';
                }
                tops[(dz + half) * 2 * half + dx + half] = fluid.isEmpty() ? Integer.MIN_VALUE : y;
                map[dz + half][dx + half] = symbol;
                // Under water: the kind of block it lies on, and how deep it is.
                char under = ' ';
                if (!fluid.isEmpty()) {
                    // Goes down through fluid that is not solid to the bed. The depth is the
                    // distance between the two. For example, a surface at 62 and a bed at 57 give
                    // 5, shown as a base-36 digit where 'a' is 10 and 'z' (35) is the cap.
                    int top = y;
                    while (y > floor && !level.getBlockState(pos.setY(y)).getFluidState().isEmpty()
                            && !level.getBlockState(pos).isSolid()) {
                        y--;
                    }
                    net.minecraft.world.level.block.state.BlockState below = level.getBlockState(pos);
                    int depth = top - y;
                    under = below.is(net.minecraft.world.level.block.Blocks.GRAVEL) ? 'g'
                            : below.is(net.minecraft.world.level.block.Blocks.SAND) ? ':'
                            : below.is(net.minecraft.world.level.block.Blocks.DIRT) ? 'D'
                            : below.is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK) ? 'G'
                            : below.is(net.minecraft.world.level.block.Blocks.CLAY) ? 'C'
                            : below.is(net.minecraft.world.level.block.Blocks.STONE) ? '#'
                            : below.isAir() ? '!' : '?';
                    depths[dz + half][dx + half] = Character.forDigit(Math.min(35, depth), 36);
                } else {
                    depths[dz + half][dx + half] = ' ';
                }
                bed[dz + half][dx + half] = under;
                // Biome letters are handed out in the order the biomes are first met, starting at
                // 'a'.
                String biome = level.getBiome(pos).unwrapKey()
                        .map(key -> key.location().getPath()).orElse("?");
                Character letter = legend.get(biome);
                if (letter == null) {
                    letter = (char) ('a' + legend.size());
                    legend.put(biome, letter);
                }
                biomes[dz + half][dx + half] = letter;
            }
        }
        // The commonest water surface level in the view.
        int best = 0;
        // The Y with the most water surfaces. Ties keep the earliest level found, since only a
        // strictly larger count replaces it.
        for (Map.Entry<Integer, Integer> entry : waterLevels.entrySet()) {
            if (entry.getValue() > best) {
                best = entry.getValue();
                common = entry.getKey();
            }
        }
        // Still water standing above that level is marked '^', below it 'v'.
        for (int i = 0; i < tops.length; i++) {
            // Only still surfaces ('~') are remarked; flowing water keeps its digit.
            if (tops[i] != Integer.MIN_VALUE && tops[i] != common) {
                char[] row = map[i / (2 * half)];
                int column = i % (2 * half);
                if (row[column] == '~') {
                    row[column] = tops[i] > common ? '^' : 'v';
                }
            }
        }
        CubicEarth.LOGGER.info("[selftest] probe around {} {}: water tops by Y {} (~ still, digits flowing, ^ v still water above or below Y {})",
                centreX, centreZ, waterLevels, common);
        for (char[] row : map) {
            CubicEarth.LOGGER.info("[selftest]   |{}|", new String(row));
        }
        CubicEarth.LOGGER.info("[selftest] the bed under that water (g gravel, : sand, D dirt, G grass, C clay, # stone)");
        for (char[] row : bed) {
            CubicEarth.LOGGER.info("[selftest]   |{}|", new String(row));
        }
        CubicEarth.LOGGER.info("[selftest] and how deep it lies, in blocks (a is 10)");
        for (char[] row : depths) {
            CubicEarth.LOGGER.info("[selftest]   |{}|", new String(row));
        }
        CubicEarth.LOGGER.info("[selftest] a cut from west to east through the middle of it, from Y {} down (W water, : sand, D dirt, G grass, g gravel, # stone)", common + 3);
        // Sixteen rows through the window's middle row of z, from 3 above the common water level
        // down to 12 below it.
        for (int y = common + 3; y >= common - 12; y--) {
            StringBuilder line = new StringBuilder();
            for (int dx = -half; dx < half; dx++) {
                net.minecraft.world.level.block.state.BlockState state =
                        level.getBlockState(pos.set(centreX + dx, y, centreZ));
                line.append(state.isAir() ? ' '
                        : !state.getFluidState().isEmpty() ? 'W'
                        : state.is(net.minecraft.world.level.block.Blocks.SAND) ? ':'
                        : state.is(net.minecraft.world.level.block.Blocks.DIRT) ? 'D'
                        : state.is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK) ? 'G'
                        : state.is(net.minecraft.world.level.block.Blocks.GRAVEL) ? 'g'
                        : state.is(net.minecraft.world.level.block.Blocks.STONE) ? '#'
                        : state.is(net.minecraft.world.level.block.Blocks.SANDSTONE) ? 's'
                        : state.is(net.minecraft.world.level.block.Blocks.CLAY) ? 'C' : '?');
            }
            CubicEarth.LOGGER.info("[selftest]   |{}|", line);
        }
        CubicEarth.LOGGER.info("[selftest] the biomes there, at the bed or the ground: {}", legend);
        for (char[] row : biomes) {
            CubicEarth.LOGGER.info("[selftest]   |{}|", new String(row));
        }
        // The server's ocean floor heightmap against the real bed: digits
        // where the heightmap is that many blocks above it, letters where
        // it is below.
        IntegratedServer server = client.getSingleplayerServer();
        ServerLevel serverLevel =
                server == null ? null : server.getLevel(level.dimension());
        if (serverLevel != null) {
            // On the server thread, from the higher of the heightmap and the player down to the
            // first block that blocks motion, at most 300 blocks. A positive difference is a
            // digit, and a negative one a letter, where -1 is 'A' and -3 is 'C'.
            List<String> rows = server.submit(() -> {
                List<String> lines = new ArrayList<>();
                BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
                for (int dz = -half; dz < half; dz++) {
                    StringBuilder line = new StringBuilder();
                    for (int dx = -half; dx < half; dx++) {
                        int x = centreX + dx;
                        int z = centreZ + dz;
                        LevelChunk chunk =
                                serverLevel.getChunkSource().getChunkNow(x >> 4, z >> 4);
                        if (chunk == null) {
                            line.append(' ');
                            continue;
                        }
                        int mapped = chunk.getHeight(
                                net.minecraft.world.level.levelgen.Heightmap.Types.OCEAN_FLOOR, x & 15, z & 15);
                        int y = Math.max(mapped, player.getBlockY());
                        int floor = y - 300;
                        while (y > floor && !serverLevel.getBlockState(cursor.set(x, y, z)).blocksMotion()) {
                            y--;
                        }
                        int difference = mapped - y;
                        line.append(difference == 0 ? '.'
                                : difference > 0 ? Character.forDigit(Math.min(35, difference), 36)
                                : (char) ('A' + Math.min(25, -difference - 1)));
                    }
                    lines.add(line.toString());
                }
                return lines;
            }).join();
            CubicEarth.LOGGER.info("[selftest] the server's ocean floor heightmap against the real bed (. equal, digits: the map is that much too high, letters: too low)");
            for (String row : rows) {
                CubicEarth.LOGGER.info("[selftest]   |{}|", row);
            }
        }
    }

    /** Logs the structures that start within 20 chunks of the player, with
     * their height against the ground the Earth model gives there. */
    private static void structureReport(Minecraft client) {
        // On the server thread, lists every valid structure start in the 41 by 41 columns around
        // the player that the server holds. Each is described by the box around its pieces, or its
        // own box when it has none, and compared with the model's ground, and water if any, at the
        // box centre.
        IntegratedServer server = client.getSingleplayerServer();
        LocalPlayer player = client.player;
        if (server == null || player == null) {
            return;
        }
        ServerLevel level = server.getLevel(player.level().dimension());
        if (level == null || !(level.getChunkSource().getGenerator() instanceof EarthChunkGenerator generator)) {
            return;
        }
        int centreX = SectionPos.blockToSectionCoord(player.getBlockX());
        int centreZ = SectionPos.blockToSectionCoord(player.getBlockZ());
        List<String> lines = server.submit(() -> {
            List<String> found = new ArrayList<>();
            Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
            EarthTerrain.Column column = new EarthTerrain.Column();
            for (int dx = -20; dx <= 20; dx++) {
                for (int dz = -20; dz <= 20; dz++) {
                    LevelChunk chunk = level.getChunkSource().getChunkNow(centreX + dx, centreZ + dz);
                    if (chunk == null) {
                        continue;
                    }
                    for (Map.Entry<Structure, StructureStart> entry : chunk.getAllStarts().entrySet()) {
                        if (!entry.getValue().isValid()) {
                            continue;
                        }
                        BoundingBox box = BoundingBox.encapsulatingBoxes(entry.getValue().getPieces().stream()
                                        .map(StructurePiece::getBoundingBox).toList())
                                .orElse(entry.getValue().getBoundingBox());
                        BlockPos middle = box.getCenter();
                        generator.world().columnOrEstimate(middle.getX(), middle.getZ(), column);
                        int ground = column.terrainY;
                        found.add(String.format(Locale.ROOT,
                                "%s at %d, %d: Y %d to %d, ground %d%s (top %+d)",
                                registry.getKey(entry.getKey()), middle.getX(), middle.getZ(),
                                box.minY(), box.maxY(), ground,
                                column.hasWater() ? ", water to " + column.waterY : "",
                                box.maxY() - ground));
                    }
                }
            }
            return found;
        }).join();
        CubicEarth.LOGGER.info("[selftest] {} structure(s) start around the player", lines.size());
        for (String line : lines) {
            CubicEarth.LOGGER.info("[selftest]   {}", line);
        }
    }

    /** Whether terrain stands between the eye and the column's surface. */
    private static boolean hidden(ClientLevel level, LocalPlayer player, Vec3 eye, int cx, int surfaceY, int cz) {
        // Casts a ray from the eye to 3 blocks above the surface at the column centre, against
        // blocks' visual shapes and ignoring fluids. Any block hit means terrain is in the way.
        Vec3 target = new Vec3((cx << 4) + 8.5, surfaceY + 3.0, (cz << 4) + 8.5);
        BlockHitResult hit = level.clip(new ClipContext(eye, target, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, player));
        return hit.getType() != HitResult.Type.MISS;
    }

    /** Why the client does not draw the cube holding a column's surface,
     * or null when it is meshed and in the visible list. */
    @Nullable
    private static String problemAt(ClientLevel level, ICubicViewArea window,
            Set<SectionRenderDispatcher.RenderSection> visible, int cx, int cy, int cz, int surfaceY) {
        // The reasons are checked in order, and the first that applies is returned: the column
        // missing, the cube missing, the cube all air, the cube outside the render window, and the
        // slot holding another section.
        LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, false);
        if (chunk == null) {
            return "column not on the client";
        }
        CubicColumnState state = ((ICubicColumn) chunk).bcc$state();
        int index = chunk.getSectionIndex(surfaceY);
        if (state == null || !state.hasData(index)) {
            return "cube not on the client";
        }
        if (chunk.getSection(index).hasOnlyAir()) {
            return "cube is all air";
        }
        int min = window.bcc$windowMinSectionY();
        int sizeY = window.bcc$windowSize();
        if (cy < min || cy >= min + sizeY) {
            return "outside the render window";
        }
        // The window is a ring buffer indexed by the floor modulus of each coordinate: (z * sizeY
        // + y) * gridX + x. For example, with 33 by 33 columns and 24 cubes high, cube (-1, 5, 2)
        // maps to (2 * 24 + 5) * 33 + 32 = 1781.
        int slot = (Math.floorMod(cz, window.bcc$gridSizeZ()) * sizeY + Math.floorMod(cy, sizeY))
                * window.bcc$gridSizeX() + Math.floorMod(cx, window.bcc$gridSizeX());
        SectionRenderDispatcher.RenderSection section = window.bcc$sectionArray()[slot];
        BlockPos origin = section.getOrigin();
        // The modulus wraps, so the slot may still hold a section from another position. Its
        // origin tells whether it is this one.
        if (origin.getX() != (cx << 4) || origin.getY() != (cy << 4) || origin.getZ() != (cz << 4)) {
            return "render slot holds another section";
        }
        SectionRenderDispatcher.CompiledSection compiled = section.getCompiled();
        // Meshed means compiled with at least one renderable layer. The reason string then adds
        // whether it is dirty, whether it is in the visible list, whether a neighbouring column is
        // missing and whether light is off.
        boolean meshed = compiled != SectionRenderDispatcher.CompiledSection.UNCOMPILED
                && !compiled.hasNoRenderableLayers();
        if (meshed && visible.contains(section)) {
            return null;
        }
        String what = compiled == SectionRenderDispatcher.CompiledSection.UNCOMPILED ? "not meshed"
                : meshed ? "meshed" : "meshed empty";
        what = what + (section.isDirty() ? ", dirty" : ", clean");
        what = what + (visible.contains(section) ? ", in the visible list" : ", not in the visible list");
        if (!section.hasAllNeighbors()) {
            what = what + ", a neighbouring column is missing";
        }
        if (!level.getLightEngine().lightOnInSection(SectionPos.of(cx, cy, cz))) {
            what = what + ", light not enabled";
        }
        return what;
    }

    /** Whether the server is still generating cubes, or has sent any since
     * the last look. */
    private boolean busy(Minecraft client) {
        // Reads the overworld's cube summary and the cube statistics. The server counts as busy
        // when work is pending or in flight, or when the sent count changed since the last call.
        // For example, pending=0 inFlight=0 with sent staying at 5120 is quiet.
        IntegratedServer server = client.getSingleplayerServer();
        if (server == null || client.player == null) {
            return false;
        }
        CubicServerLevel cubic = ((ICubicServerLevel) server.overworld()).bcc$cubic();
        if (cubic == null) {
            return false;
        }
        Matcher matcher = BUSY.matcher(cubic.debugSummary());
        boolean generating = matcher.find()
                && (Integer.parseInt(matcher.group(1)) > 0 || Integer.parseInt(matcher.group(2)) > 0);
        Matcher sent = SENT.matcher(CubicStats.summary());
        // A summary without a sent count reads as 0, which still counts as a change when the
        // previous count was different.
        long count = sent.find() ? Long.parseLong(sent.group(1)) : 0L;
        boolean sending = count != lastSent;
        lastSent = count;
        return generating || sending;
    }
}
