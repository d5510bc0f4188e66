/*
 * Reads and writes the settings of an Earth world with Mojang's serialization codecs. On decode,
 * every key arrives as an Optional. The nested Later map codec is merged into the same object.
 * resolve fills each gap from EarthConfig's default world and returns a sanitized EarthSettings.
 * On encode, every getter wraps the current value in Optional.of, so all keys are always written.
 * Projection and shape kind travel as string ids. An unknown id becomes a DataResult error rather
 * than a thrown exception.
 */
package dev.galvimex.cubicearth.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.galvimex.cubicearth.config.EarthConfig;
import dev.galvimex.cubicearth.core.EarthSettings;
import dev.galvimex.cubicearth.core.geo.ProjectionType;

import java.util.Optional;

/**
 * How an Earth world is described.
 *
 * <p>Every field is optional when reading: a missing one falls back to the
 * server's default world settings. Fields added later live in a separate
 * group so the record builder stays within its field limit.
 */
public final class EarthSettingsCodec {
    /**
     * A latitude and longitude pair. Both keys are required inside the object, while the object
     * itself is optional wherever it is used.
     */
    private record Place(double latitude, double longitude) {
        static final Codec<Place> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("latitude").forGetter(Place::latitude),
                Codec.DOUBLE.fieldOf("longitude").forGetter(Place::longitude)
        ).apply(i, Place::new));
    }

    /**
     * Decodes a name through ProjectionType.byId. The IllegalArgumentException it throws for an
     * unknown name becomes a DataResult error carrying the same message, so decoding fails
     * cleanly. Encoding writes ProjectionType::id.
     */
    private static final Codec<ProjectionType> PROJECTION = Codec.STRING.comapFlatMap(
            name -> {
                try {
                    return DataResult.success(ProjectionType.byId(name));
                } catch (IllegalArgumentException e) {
                    return DataResult.error(e::getMessage);
                }
            },
            ProjectionType::id);

    /**
     * The second group of optional keys. Being a MapCodec, its keys sit flat in the same object as
     * "scale" and the other outer keys, not under a nested key.
     */
    private record Later(
            Optional<Boolean> wrapAround,
            Optional<Double> terrainSmoothing,
            Optional<Double> mountains,
            Optional<EarthSettings.Shape.Kind> shape,
            Optional<Double> cubeCoverage,
            Optional<Double> cubeRounding,
            Optional<Double> cubeTurn,
            Optional<String> collage,
            Optional<Double> collageFace) {
        /**
         * This uses SHAPE_KIND, which is declared further down. It works because SHAPE_KIND is
         * initialised before CODEC, the first field here to touch Later, so keep SHAPE_KIND
         * declared above CODEC.
         */
        static final MapCodec<Later> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.BOOL.optionalFieldOf("wrap_around").forGetter(Later::wrapAround),
                Codec.DOUBLE.optionalFieldOf("terrain_smoothing")
                        .forGetter(Later::terrainSmoothing),
                Codec.DOUBLE.optionalFieldOf("mountains").forGetter(Later::mountains),
                SHAPE_KIND.optionalFieldOf("shape").forGetter(Later::shape),
                Codec.DOUBLE.optionalFieldOf("cube_coverage").forGetter(Later::cubeCoverage),
                Codec.DOUBLE.optionalFieldOf("cube_rounding").forGetter(Later::cubeRounding),
                Codec.DOUBLE.optionalFieldOf("cube_turn").forGetter(Later::cubeTurn),
                Codec.STRING.optionalFieldOf("collage").forGetter(Later::collage),
                Codec.DOUBLE.optionalFieldOf("collage_face").forGetter(Later::collageFace)
        ).apply(i, Later::new));

        /**
         * The encode side wraps every current value, so the later keys are always written.
         */
        static Later of(EarthSettings s) {
            return new Later(Optional.of(s.wrapAround()), Optional.of(s.terrainSmoothing()),
                    Optional.of(s.mountains()), Optional.of(s.shape().kind()),
                    Optional.of(s.shape().coverage()), Optional.of(s.shape().rounding()),
                    Optional.of(s.shape().turn()), Optional.of(s.collage()),
                    Optional.of(s.collageFace()));
        }

        /**
         * Merges each shape part independently. For example, stored data holding only "cube_turn":
         * 0.5 keeps the default kind, coverage and rounding, with turn 0.5.
         */
        EarthSettings.Shape shape(EarthSettings.Shape d) {
            return new EarthSettings.Shape(
                    shape.orElse(d.kind()),
                    cubeCoverage.orElse(d.coverage()),
                    cubeRounding.orElse(d.rounding()),
                    cubeTurn.orElse(d.turn()));
        }
    }

    /**
     * Same pattern as PROJECTION, for shape kinds by id.
     */
    private static final Codec<EarthSettings.Shape.Kind> SHAPE_KIND = Codec.STRING.comapFlatMap(
            name -> {
                try {
                    return DataResult.success(EarthSettings.Shape.Kind.byId(name));
                } catch (IllegalArgumentException e) {
                    return DataResult.error(e::getMessage);
                }
            },
            EarthSettings.Shape.Kind::id);

    /**
     * Fifteen outer keys plus the inlined Later group. The apply call hands them to resolve
     * positionally, so the group order here must match resolve's parameter order. Spawn is written
     * as the effective spawn, never as an unset NaN.
     */
    public static final Codec<EarthSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.DOUBLE.optionalFieldOf("scale").forGetter(s -> Optional.of(s.scale())),
            Codec.DOUBLE.optionalFieldOf("vertical_exaggeration")
                    .forGetter(s -> Optional.of(s.verticalExaggeration())),
            PROJECTION.optionalFieldOf("projection")
                    .forGetter(s -> Optional.of(s.projection())),
            Place.CODEC.optionalFieldOf("origin").forGetter(s -> Optional.of(
                    new Place(s.originLatitude(), s.originLongitude()))),
            Place.CODEC.optionalFieldOf("spawn").forGetter(s -> Optional.of(
                    new Place(s.effectiveSpawnLatitude(), s.effectiveSpawnLongitude()))),
            Codec.INT.optionalFieldOf("sea_level")
                    .forGetter(s -> Optional.of(s.seaLevel())),
            Codec.INT.optionalFieldOf("max_ocean_depth")
                    .forGetter(s -> Optional.of(s.maxOceanDepth())),
            Codec.BOOL.optionalFieldOf("inland_water")
                    .forGetter(s -> Optional.of(s.inlandWater())),
            Codec.INT.optionalFieldOf("water_threshold")
                    .forGetter(s -> Optional.of(s.waterThreshold())),
            Codec.BOOL.optionalFieldOf("tree_cover")
                    .forGetter(s -> Optional.of(s.treeCover())),
            Codec.BOOL.optionalFieldOf("caves")
                    .forGetter(s -> Optional.of(s.caves())),
            Codec.DOUBLE.optionalFieldOf("terrain_roughness")
                    .forGetter(s -> Optional.of(s.terrainRoughness())),
            Codec.DOUBLE.optionalFieldOf("temperature_offset")
                    .forGetter(s -> Optional.of(s.temperatureOffset())),
            Codec.DOUBLE.optionalFieldOf("precipitation_factor")
                    .forGetter(s -> Optional.of(s.precipitationFactor())),
            Codec.INT.optionalFieldOf("detail")
                    .forGetter(s -> Optional.of(s.detail())),
            Later.CODEC.forGetter(Later::of)
    ).apply(i, EarthSettingsCodec::resolve));

    private EarthSettingsCodec() {
    }

    private static EarthSettings resolve(
            Optional<Double> scale,
            Optional<Double> verticalExaggeration,
            Optional<ProjectionType> projection,
            Optional<Place> origin,
            Optional<Place> spawn,
            Optional<Integer> seaLevel,
            Optional<Integer> maxOceanDepth,
            Optional<Boolean> inlandWater,
            Optional<Integer> waterThreshold,
            Optional<Boolean> treeCover,
            Optional<Boolean> caves,
            Optional<Double> terrainRoughness,
            Optional<Double> temperatureOffset,
            Optional<Double> precipitationFactor,
            Optional<Integer> detail,
            Later later) {
        // The defaults are read on every decode, so stored data that lacks keys picks up whatever
        // the config says at decode time.
        EarthSettings d = EarthConfig.get().defaultWorld();
        double originLat = origin.map(Place::latitude).orElse(d.originLatitude());
        double originLon = origin.map(Place::longitude).orElse(d.originLongitude());
        // A missing spawn is left unset (NaN) when a world names its own
        // origin, and takes the server default when it does not.
        double spawnLat;
        double spawnLon;
        if (spawn.isPresent()) {
            spawnLat = spawn.get().latitude();
            spawnLon = spawn.get().longitude();
        } else if (origin.isPresent()) {
            spawnLat = Double.NaN;
            spawnLon = Double.NaN;
        } else {
            spawnLat = d.spawnLatitude();
            spawnLon = d.spawnLongitude();
        }
        // Three later keys use derived fallbacks that depend on whether "scale" was stored. Take
        // data with a scale but none of the later keys: wrapAround becomes false, mountains
        // becomes 1.0, and smoothing comes from terrainSmoothingUnlessStored(true, default). With
        // no scale stored, the configured defaults are used.
        return new EarthSettings(
                scale.orElse(d.scale()),
                verticalExaggeration.orElse(d.verticalExaggeration()),
                projection.orElse(d.projection()),
                originLat,
                originLon,
                spawnLat,
                spawnLon,
                seaLevel.orElse(d.seaLevel()),
                maxOceanDepth.orElse(d.maxOceanDepth()),
                inlandWater.orElse(d.inlandWater()),
                waterThreshold.orElse(d.waterThreshold()),
                treeCover.orElse(d.treeCover()),
                caves.orElse(d.caves()),
                terrainRoughness.orElse(d.terrainRoughness()),
                temperatureOffset.orElse(d.temperatureOffset()),
                precipitationFactor.orElse(d.precipitationFactor()),
                detail.orElse(d.detail()),
                later.wrapAround().orElse(scale.isEmpty() && d.wrapAround()),
                later.terrainSmoothing().orElse(EarthSettings.terrainSmoothingUnlessStored(
                        scale.isPresent(), d.terrainSmoothing())),
                later.mountains().orElse(scale.isPresent() ? 1.0 : d.mountains()),
                later.shape(d.shape()),
                later.collage().orElse(d.collage()),
                later.collageFace().orElse(d.collageFace())
        ).sanitized();
    }
}
