/*
 * Builds and runs the /earth command tree. Subcommands that need an Earth world resolve the
 * dimension's Earth generator and convert between block coordinates and latitude and longitude
 * through its terrain. Place lookups use the bundled gazetteer, and replies are translatable text
 * with English fallbacks. Travel turns coordinates into a column and then a standing position
 * before teleporting. Place names in output are clickable and prefill a tp command with the
 * place's coordinates.
 */
package dev.galvimex.cubicearth.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.galvimex.cubicearth.core.EarthSettings;
import dev.galvimex.cubicearth.core.data.TileRepository;
import dev.galvimex.cubicearth.core.data.TileStore;
import dev.galvimex.cubicearth.core.geo.GeoMath;
import dev.galvimex.cubicearth.core.place.Gazetteer;
import dev.galvimex.cubicearth.core.terrain.EarthTerrain;
import dev.galvimex.cubicearth.worldgen.EarthChunkGenerator;
import dev.galvimex.cubicearth.worldgen.EarthData;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The {@code /earth} command: locating yourself, finding named places, travelling to places or
 * coordinates, and information about the current Earth world.
 */
public final class EarthCommands {
    /**
     * earth() throws this whenever the dimension's generator is not an Earth generator.
     */
    private static final SimpleCommandExceptionType NOT_EARTH = new SimpleCommandExceptionType(
            text("commands.cubicearth.not_earth", "This dimension is not an Earth world."));

    private static final DynamicCommandExceptionType UNKNOWN_PLACE = new DynamicCommandExceptionType(name ->
            text("commands.cubicearth.unknown_place",
                    "No place called \"%s\" is known. Try /earth find, or /earth tp with coordinates.", name));

    /**
     * Raised when the coordinates map to no column in this world.
     */
    private static final DynamicCommandExceptionType UNREACHABLE = new DynamicCommandExceptionType(place ->
            text("commands.cubicearth.unreachable",
                    "%s lies beyond the edge of this world. At this scale and projection the map does not reach that far.", place));

    /**
     * Suggests at most 12 gazetteer names matching the text typed so far, whatever the current
     * dimension.
     */
    private static final SuggestionProvider<CommandSourceStack> PLACES = (context, builder) -> {
        for (Gazetteer.Place place : Gazetteer.bundled().search(builder.getRemaining(), 12)) {
            builder.suggest(place.name());
        }
        return builder.buildFuture();
    };

    private EarthCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // where, info and find are open to everyone, while goto and tp need permission level 2.
        // The argument parser bounds latitude to -90..90 and longitude to -180..180. greedyString
        // takes the rest of the line, so names with spaces work.
        dispatcher.register(Commands.literal("earth")
                .then(Commands.literal("where")
                        .executes(context -> where(context.getSource())))
                .then(Commands.literal("info")
                        .executes(context -> info(context.getSource())))
                .then(Commands.literal("find")
                        .then(Commands.argument("place", StringArgumentType.greedyString())
                                .suggests(PLACES)
                                .executes(context -> find(context.getSource(), StringArgumentType.getString(context, "place")))))
                .then(Commands.literal("goto")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.argument("place", StringArgumentType.greedyString())
                                .suggests(PLACES)
                                .executes(context -> travelTo(context.getSource(), StringArgumentType.getString(context, "place")))))
                .then(Commands.literal("tp")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.argument("latitude", DoubleArgumentType.doubleArg(-90.0, 90.0))
                                .then(Commands.argument("longitude", DoubleArgumentType.doubleArg(-180.0, 180.0))
                                        .executes(context -> travel(context.getSource(),
                                                DoubleArgumentType.getDouble(context, "latitude"),
                                                DoubleArgumentType.getDouble(context, "longitude"),
                                                null))))));
    }

    /**
     * Uses the English string when the client has no translation for the key.
     */
    private static MutableComponent text(String key, String english, Object... arguments) {
        return Component.translatableWithFallback(key, english, arguments);
    }

    private static EarthChunkGenerator earth(CommandSourceStack source) throws CommandSyntaxException {
        if (source.getLevel().getChunkSource().getGenerator() instanceof EarthChunkGenerator generator) {
            return generator;
        }
        throw NOT_EARTH.create();
    }

    /**
     * Reports the geographic position, the altitude and the ground height in metres, then the
     * nearest place within 400 km. Returns 0 when off the map, otherwise 1.
     */
    private static int where(CommandSourceStack source) throws CommandSyntaxException {
        EarthChunkGenerator earth = earth(source);
        EarthTerrain terrain = earth.world().terrain();

        Vec3 position = source.getPosition();
        double[] geo = new double[2];

        // toGeo writes latitude to geo[0] and longitude to geo[1]. False means there is no
        // geographic point, and nothing more is reported.
        if (!terrain.toGeo(position.x, position.z, geo)) {
            source.sendSuccess(() -> text("commands.cubicearth.where.off_map",
                    "You are beyond the edge of the map."), false);
            return 0;
        }

        EarthTerrain.Column column = new EarthTerrain.Column();
        // Math.floor comes before the cast so negative coordinates land in the right block: x -0.5
        // gives -1, where a plain cast gives 0.
        earth.world().columnOrEstimate((int) Math.floor(position.x), (int) Math.floor(position.z), column);

        String coordinates = GeoMath.format(geo[0], geo[1]);
        long altitude = Math.round(terrain.yToHeight(position.y));
        // Measured one block above the top terrain block, which is the level one stands on.
        long ground = Math.round(terrain.yToHeight(column.terrainY + 1));

        source.sendSuccess(() -> text("commands.cubicearth.where",
                "You are at %s, %s m above sea level (the ground here: %s m).",
                Component.literal(coordinates).withStyle(ChatFormatting.AQUA), altitude, ground), false);

        Gazetteer.Place nearest = nearest(geo[0], geo[1]);

        if (nearest != null) {
            double kilometres = GeoMath.distance(geo[0], geo[1], nearest.latitude(), nearest.longitude()) / 1000.0;
            // One decimal below 10 km, whole numbers from 10 km up: 3.456 shows as 3.5, and 123.4
            // shows as 123.
            source.sendSuccess(() -> text("commands.cubicearth.where.near",
                    "Nearest known place: %s, %s km away.",
                    placeLink(nearest), String.format(Locale.ROOT, kilometres < 10 ? "%.1f" : "%.0f", kilometres)), false);
        }

        return 1;
    }

    /**
     * A linear scan that starts with a 400 km limit, so null means no place lies closer than that.
     */
    private static Gazetteer.Place nearest(double latitude, double longitude) {
        Gazetteer.Place best = null;
        double bestDistance = 400000;

        for (Gazetteer.Place place : Gazetteer.bundled().all()) {
            // A cheap pre-filter that skips places more than 4 degrees of latitude away before the
            // distance is computed.
            if (Math.abs(place.latitude() - latitude) > 4) {
                continue;
            }

            double distance = GeoMath.distance(latitude, longitude, place.latitude(), place.longitude());

            if (distance < bestDistance) {
                bestDistance = distance;
                best = place;
            }
        }

        return best;
    }

    private static MutableComponent placeLink(Gazetteer.Place place) {
        // Locale.ROOT keeps the decimal separator a dot, so the prefilled command parses under any
        // locale.
        String command = String.format(Locale.ROOT, "/earth tp %.4f %.4f", place.latitude(), place.longitude());

        return Component.literal(place.label()).withStyle(style -> style
                .withColor(ChatFormatting.GREEN)
                .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.literal(GeoMath.format(place.latitude(), place.longitude())))));
    }

    /**
     * Lists up to 8 matches as links, and an empty result is an error. The command result is the
     * number of matches.
     */
    private static int find(CommandSourceStack source, String query) throws CommandSyntaxException {
        List<Gazetteer.Place> matches = Gazetteer.bundled().search(query, 8);

        if (matches.isEmpty()) {
            throw UNKNOWN_PLACE.create(query);
        }

        source.sendSuccess(() -> text("commands.cubicearth.find.header",
                "Places matching \"%s\" (click one to travel there):", query), false);

        for (Gazetteer.Place place : matches) {
            source.sendSuccess(() -> Component.literal("  ").append(placeLink(place))
                    .append(Component.literal("  " + GeoMath.format(place.latitude(), place.longitude()))
                            .withStyle(ChatFormatting.GRAY)), false);
        }

        return matches.size();
    }

    /**
     * An unknown name fails here, before the dimension is checked for being an Earth world.
     */
    private static int travelTo(CommandSourceStack source, String query) throws CommandSyntaxException {
        Gazetteer.Place place = Gazetteer.bundled().find(query);

        if (place == null) {
            throw UNKNOWN_PLACE.create(query);
        }

        return travel(source, place.latitude(), place.longitude(), place.label());
    }

    /**
     * A null label means the formatted coordinates are used as the name. The Earth check comes
     * first, then a non-entity source fails, then an unreachable point fails.
     */
    private static int travel(CommandSourceStack source, double latitude, double longitude, String label)
            throws CommandSyntaxException {
        EarthChunkGenerator earth = earth(source);
        Entity entity = source.getEntityOrException();

        String name = label != null ? label : GeoMath.format(latitude, longitude);
        // Null means the point falls outside this world; otherwise it holds the two horizontal
        // block coordinates of the column.
        int[] column = EarthSpawn.columnOf(earth, latitude, longitude);

        if (column == null) {
            throw UNREACHABLE.create(name);
        }

        BlockPos target = EarthSpawn.standingAt(earth, column[0], column[1]);
        ServerLevel level = source.getLevel();

        // Adding 0.5 centres the entity on the block. The empty flag set makes all coordinates
        // absolute, and the current yaw and pitch are kept.
        entity.teleportTo(level, target.getX() + 0.5, target.getY(), target.getZ() + 0.5,
                Set.of(), entity.getYRot(), entity.getXRot());

        // The true flag also broadcasts the message to operators.
        source.sendSuccess(() -> text("commands.cubicearth.travel",
                "Travelled to %s (%s).",
                name, Component.literal(GeoMath.format(latitude, longitude)).withStyle(ChatFormatting.AQUA)), true);

        return 1;
    }

    /**
     * Prints the scale, projection and origin, the vertical scale and sea level, the reach, any
     * wrap, and tile statistics once data has started.
     */
    private static int info(CommandSourceStack source) throws CommandSyntaxException {
        EarthChunkGenerator earth = earth(source);
        EarthSettings settings = earth.settings();
        EarthTerrain terrain = earth.world().terrain();

        source.sendSuccess(() -> text("commands.cubicearth.info.map",
                "Earth at 1:%s, %s projection, centred on %s.",
                EarthChunkGenerator.scaleText(settings.scale()), settings.projection().id().replace('_', ' '),
                GeoMath.format(settings.originLatitude(), settings.originLongitude())), false);

        source.sendSuccess(() -> text("commands.cubicearth.info.height",
                "One metre of height is %s blocks; sea level is Y %s; elevation data zoom %s.",
                String.format(Locale.ROOT, "%.3f", settings.verticalBlocksPerMetre()),
                settings.seaLevel(), terrain.elevationZoom()), false);

        // Blocks times scale gives metres, and dividing by 1000 gives km. A limit of 2,000,000
        // blocks at scale 100 gives 200,000 km.
        long reachKilometres = Math.round(EarthSpawn.reachableLimit() * settings.scale() / 1000.0);
        // From 20038 km up, the whole-Earth message replaces the distance.
        source.sendSuccess(() -> reachKilometres >= EarthSpawn.HALF_WAY_ROUND_KM
                ? text("commands.cubicearth.info.whole", "The whole Earth fits into this world.")
                : text("commands.cubicearth.info.reach",
                "The world reaches %s km from its centre in every direction.", reachKilometres), false);

        // A period of 0 or less means the world does not wrap, so this line is left out.
        if (terrain.wrapPeriod() > 0) {
            source.sendSuccess(() -> text("commands.cubicearth.info.round",
                    "The world goes round: %s blocks east is where you started.",
                    String.format(Locale.ROOT, "%,d", terrain.wrapPeriod())), false);
        }

        // Null until map data has started, and then the data lines are skipped.
        TileRepository tiles = EarthData.tilesIfStarted();

        if (tiles != null) {
            TileStore.Stats stats = tiles.store().stats();
            // The in-memory count adds the repository's elevation and overlay tiles to the
            // terrain's own cached tiles.
            source.sendSuccess(() -> text("commands.cubicearth.info.data",
                    "Map data: %s tiles downloaded (%s MB), %s read from the cache, %s in memory, %s failed downloads.",
                    stats.downloads(), String.format(Locale.ROOT, "%.1f", stats.downloadedBytes() / (1024.0 * 1024.0)),
                    stats.diskHits(), tiles.cachedElevationTiles() + tiles.cachedOverlayTiles() + terrain.cachedTiles(),
                    stats.failures()), false);

            // Shown in red with the last recorded error, printed as null when none is recorded.
            if (tiles.store().isFailing()) {
                source.sendSuccess(() -> text("commands.cubicearth.info.failing",
                        "The map servers cannot be reached right now: %s", String.valueOf(stats.lastError()))
                        .withStyle(ChatFormatting.RED), false);
            }
        }

        return 1;
    }
}
