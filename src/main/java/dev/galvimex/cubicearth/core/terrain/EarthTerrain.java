/*
 * Converts block columns into terrain heights, water surfaces and biomes by projecting each column
 * to latitude and longitude and sampling processed elevation and water tiles at the matching
 * web-mercator pixel. Full-detail lookups go column → toGeo → columnAt → waterColumn or
 * landColumn, all filling one reusable Column. Wide background cells choose a lower zoom whose
 * pixel matches their width and read a separate small tile cache, and the cheapest path reads the
 * climate grid's averaged elevation instead. Each thread gets its own Cursor holding samplers,
 * scratch arrays and one-entry tile caches, while processed tiles are shared through TileCache. In
 * collage mode, several regions' columns are blended in built metres, and the prefetch methods
 * request ahead of time the tiles those lookups will read.
 */
package dev.galvimex.cubicearth.core.terrain;

import dev.galvimex.cubicearth.core.EarthSettings;
import dev.galvimex.cubicearth.core.climate.BiomeClassifier;
import dev.galvimex.cubicearth.core.climate.ClimateGrid;
import dev.galvimex.cubicearth.core.climate.EarthBiome;
import dev.galvimex.cubicearth.core.collage.Collage;
import dev.galvimex.cubicearth.core.collage.CollageLayout;
import dev.galvimex.cubicearth.core.data.TileCache;
import dev.galvimex.cubicearth.core.data.TileLayer;
import dev.galvimex.cubicearth.core.data.TileRepository;
import dev.galvimex.cubicearth.core.geo.GeoMath;
import dev.galvimex.cubicearth.core.geo.Projection;

/**
 * Turns geographic position into Minecraft terrain.
 *
 * <p>For a block column the chain is: block column -> web-mercator pixel at the elevation
 * zoom -> tile + interpolated pixel -> elevation (+ water depth).
 */
public final class EarthTerrain {

    /** Marker water level meaning "no water". */
    public static final int NO_WATER = Integer.MIN_VALUE;

    /** Minimum shore distance, in metres, for inland water to count as open water. */
    private static final double OPEN_WATER_METRES = 2000.0;

    /** Highest zoom the bathymetry sampler reads. */
    private static final int MAX_BATHYMETRY_ZOOM = 10;

    /** Size of the distant tile cache and cap on the tiles one prefetch may request. */
    private static final int DISTANT_TILES = 64;

    /** Highest zoom the lake bed sampler reads. */
    private static final int MAX_LAKE_BED_ZOOM = 5;

    /** Depth, in blocks, given to an off-map column. */
    private static final int OFF_MAP_DEPTH = 40;

    /** Processed tiles at the lower zooms read by distant columns. */
    private final TileCache<TerrainTile> distantProcessed = new TileCache<>(DISTANT_TILES);

    // Small-scale ground texture added on top of the tile elevation.
    private final SimplexNoise roughnessNoise = new SimplexNoise(1168277277L);

    // Broad noise fields that vary biome choice by region and by patch.
    private final SimplexNoise regionNoise = new SimplexNoise(473668215L);
    private final SimplexNoise patchNoise = new SimplexNoise(2115096667L);

    /**
     * Created lazily on a thread's first get(), so the Cursor constructor only sees the final
     * fields if no column is requested from inside this class's constructor. Each Cursor reads
     * tiles, bathymetryZoom, elevationZoom and treeZoom.
     */
    private final ThreadLocal<Cursor> cursors = ThreadLocal.withInitial(() -> new Cursor(this));

    // Whether coarse biome lookups read lower-zoom tiles; setting the system property
    // cubicearth.distantSurvey to false turns this off.
    private static final boolean DISTANT_SURVEY = !"false".equals(System.getProperty("cubicearth.distantSurvey"));
    /**
     * Already sanitized, so every later settings() read sees the cleaned values.
     */
    private final EarthSettings settings;
    private final TileRepository tiles;
    private final ClimateGrid climate;
    private final Projection projection;
    /**
     * Zero means the world has no east-west wrap.
     */
    private final int wrapPeriod;
    /**
     * Projection units per block east-west. It equals scale unless the world wraps.
     */
    private final double scaleX;
    /**
     * Projection units per block north-south; toBlock divides the projected y by it, and distant
     * zooms treat it as metres per block.
     */
    private final double scale;
    /**
     * Converts lifted metres to blocks in heightToY, and blocks back to metres in the water and
     * sea depth code.
     */
    private final double verticalBlocksPerMetre;
    private final ReliefWarp warp;
    /**
     * Relief factor passed to ReliefWarp for lifting, lift factor and the inverse in yToHeight.
     */
    private final double mountains;
    private final int seaLevel;
    /**
     * Zoom of the full-detail elevation tiles. The bathymetry, tree and lake bed zooms are all
     * capped by it.
     */
    private final int elevationZoom;
    private final int bathymetryZoom;
    private final int treeZoom;
    /**
     * Pixels around the world at the elevation zoom, 256 << zoom; at zoom 12 that is 1,048,576.
     */
    private final long pixelsAcross;
    /**
     * Build parameters for full-detail tiles; distant tiles build their own per zoom.
     */
    private final TerrainTileBuilder.Parameters parameters;
    /**
     * Block amplitude of the ground texture noise, already faded by scale.
     */
    private final double roughness;
    /**
     * Zero or less disables TerrainSmoothing for full-detail tiles.
     */
    private final double smoothingRadius;
    /**
     * Full-detail tiles keyed by elevation zoom and tile x and y. The capacity comes from the
     * constructor.
     */
    private final TileCache<TerrainTile> processed;

    /** Half-width, in blocks, of the central difference used by {@link #slope}. */
    private final double slopeSpan;
    /**
     * Used by clampY, which never places terrain below minY + 8.
     */
    private final int minY;

    /**
     * Used by clampY, which never places terrain above maxY - 64.
     */
    private final int maxY;

    /** Set in collage mode: regions joined into one continuous relief. */
    private final Collage collage;

    /** Slow large-scale rolls for the collage's offshore sea floor. */
    private final SimplexNoise seaFloorNoise = new SimplexNoise(1588531210L);

    /** Per-thread scratch for collage lookups. */
    private final ThreadLocal<CollageCursor> collageCursors = ThreadLocal.withInitial(CollageCursor::new);

    /** Block extent of the map (min x, min z, max x, max z), computed once. */
    private volatile int[] extent;

    /** Scratch output for {@link #column(int, int, Column)}. */
    public static final class Column {
        /**
         * False only after offMap. Biome lookups then return DEEP_OCEAN without sampling climate.
         */
        public boolean onMap;
        public double latitude;
        public double longitude;
        /**
         * Metres. For water columns this is the bed, below the surface.
         */
        public double elevation;
        /**
         * Metres of the water surface: 0 for sea and NaN on plain land. Dry shore columns keep the
         * nearby level here even though they have no water.
         */
        public double waterLevel;
        /**
         * Top solid block, always passed through clampY.
         */
        public int terrainY;
        /**
         * Top water block, or NO_WATER when the column is dry.
         */
        public int waterY;
        public boolean sea;
        /**
         * Sea or lake far enough from the shore; the thresholds are in seaColumn and inlandColumn.
         */
        public boolean openWater;
        /**
         * Set only by waterColumn's dry-shore branch. biomeAt uses it with waterLevel to detect
         * coast and waterside.
         */
        public boolean shore;

        public boolean hasWater() {
            return waterY != NO_WATER;
        }

        /**
         * Blocks of water above the bed; for example, waterY 62 and terrainY 40 give 22. Dry
         * columns give 0.
         */
        public int depth() {
            return waterY == NO_WATER ? 0 : waterY - terrainY;
        }
    }

    /**
     * Per-thread buffers that Collage.locate fills: hits receives the covering regions, and locate
     * returns how many are valid.
     */
    private static final class CollageCursor {
        final Collage.Hit[] hits = Collage.hits();
        final double[] scratch = new double[2];
        final double[] geo = new double[2];
    }

    /** Per-thread samplers, scratch arrays and one-entry tile caches. */
    private static final class Cursor {
        /**
         * Shared by column, coarseColumn, distantColumn, ground and distantGround, so any of them
         * overwrites what another left here.
         */
        final double[] geo = new double[2];
        final double[] plane = new double[2];
        final TileRepository tiles;
        final ElevationSampler bathymetry;
        final ElevationSampler lakeBeds;
        final OverlaySampler trees;
        final ClimateGrid.Sample climateSample = new ClimateGrid.Sample();
        final BiomeClassifier.Site site = new BiomeClassifier.Site();

        Cursor(EarthTerrain terrain) {
            tiles = terrain.tiles;
            // Bathymetry is read at no more than MAX_BATHYMETRY_ZOOM, even when elevation tiles
            // are finer.
            bathymetry = new ElevationSampler(terrain.tiles, terrain.bathymetryZoom);
            // Lake beds come from elevation tiles at no more than MAX_LAKE_BED_ZOOM.
            lakeBeds = new ElevationSampler(terrain.tiles, Math.min(terrain.elevationZoom, MAX_LAKE_BED_ZOOM));
            trees = new OverlaySampler(terrain.tiles, TileLayer.TREES, terrain.treeZoom);
        }

        /**
         * Samplers indexed by zoom and created on first use, so the zoom must lie between 0 and
         * 31.
         */
        final ElevationSampler[] distant = new ElevationSampler[32];

        ElevationSampler distant(int zoom) {
            ElevationSampler sampler = distant[zoom];
            if (sampler == null) { sampler = new ElevationSampler(tiles, zoom); distant[zoom] = sampler; }
            return sampler;
        }

        final OverlaySampler[] distantTrees = new OverlaySampler[32];

        OverlaySampler distantTrees(int zoom) {
            OverlaySampler sampler = distantTrees[zoom];
            if (sampler == null) { sampler = new OverlaySampler(tiles, TileLayer.TREES, zoom); distantTrees[zoom] = sampler; }
            return sampler;
        }

        // One-entry tile caches: consecutive samples usually fall on the same tile.
        int distantTileZoom = -1;

        int distantTileX;

        int distantTileY;

        TerrainTile distantTile;

        /**
         * Builds distant tiles with the requested zoom as elevation zoom, the water zoom capped at
         * the water layer's maximum, and no smoothing argument. They are kept in the 64-entry
         * distant cache under the zoom's own key.
         */
        TerrainTile distantTile(EarthTerrain t, int zoom, int x, int y) {
            // The null check forces a lookup on first use even when zoom, x and y match the
            // initial field values.
            if (distantTile == null || zoom != distantTileZoom || x != distantTileX || y != distantTileY) {
                distantTile = t.distantProcessed.get(TileCache.key(zoom, x, y),
                        k -> TerrainTileBuilder.build(t.tiles, new TerrainTileBuilder.Parameters(zoom,
                                Math.min(zoom, TileLayer.WATER.maxZoom()), t.settings.waterThreshold(),
                                t.settings.inlandWater()), x, y));
                distantTileZoom = zoom;
                distantTileX = x;
                distantTileY = y;
            }
            return distantTile;
        }

        int tileX = Integer.MIN_VALUE;

        int tileY = Integer.MIN_VALUE;

        TerrainTile tile;

        /**
         * Always at the elevation zoom, so only x and y are compared. The loader builds the tile
         * with the smoothing for its row band.
         */
        TerrainTile tile(EarthTerrain t, int x, int y) {
            if (tile == null || x != tileX || y != tileY) {
                tile = t.processed.get(TileCache.key(t.elevationZoom, x, y),
                        k -> TerrainTileBuilder.build(t.tiles, t.parameters, x, y, t.smoothing(y)));
                tileX = x;
                tileY = y;
            }
            return tile;
        }
    }

    public EarthTerrain(EarthSettings settings, TileRepository tiles, ClimateGrid climate,
            int maxZoom, int tileCapacity, int minY, int maxY) {
        this(settings, tiles, climate, maxZoom, tileCapacity, minY, maxY, 0);
    }

    /** {@code wrapPeriodBlocks} is passed to the settings to work out the east-west wrap period. */
    public EarthTerrain(EarthSettings settings, TileRepository tiles, ClimateGrid climate,
            int maxZoom, int tileCapacity, int minY, int maxY, int wrapPeriodBlocks) {
        EarthSettings sanitized = settings.sanitized();
        this.settings = sanitized;
        this.tiles = tiles;
        this.climate = climate;
        // The projection is centred on the configured origin, so block (0, 0) maps near it unless
        // a warp moves it.
        this.projection = sanitized.projection().create(
                sanitized.originLatitude(), sanitized.originLongitude());
        this.scale = sanitized.scale();
        // The settings turn the block period into the actual wrap period, which may be 0 for an
        // unbounded world.
        this.wrapPeriod = sanitized.wrapPeriod(wrapPeriodBlocks);
        // A wrapped world fits one projection period into wrapPeriod blocks east-west.
        this.scaleX = this.wrapPeriod == 0 ? scale : projection.period() / this.wrapPeriod;
        this.verticalBlocksPerMetre = sanitized.verticalBlocksPerMetre();
        this.mountains = sanitized.mountains();
        // May be null, and toGeo and toBlock skip the warp step when it is.
        this.warp = ReliefWarp.of(mountains, sanitized.originLatitude(), sanitized.originLongitude());
        this.seaLevel = sanitized.seaLevel();
        this.elevationZoom = sanitized.elevationZoom(maxZoom);
        this.bathymetryZoom = Math.min(elevationZoom, MAX_BATHYMETRY_ZOOM);
        this.treeZoom = Math.min(elevationZoom, TileLayer.TREES.maxZoom());
        this.pixelsAcross = 256L << elevationZoom;
        this.parameters = new TerrainTileBuilder.Parameters(
                elevationZoom, Math.min(elevationZoom, TileLayer.WATER.maxZoom()),
                sanitized.waterThreshold(), sanitized.inlandWater());
        this.processed = new TileCache<>(tileCapacity);
        // Full roughness applies at scale 16 or below. At scale 24 the factor is 2 - 1.5 = 0.5,
        // and from scale 32 upward it is 0, which turns the noise off.
        this.roughness = sanitized.terrainRoughness()
                * GeoMath.clamp(2.0 - scale / 16.0, 0, 1);
        this.smoothingRadius = sanitized.smoothingRadius();
        // Aims for about 90 metres each side, but never less than 3 blocks. Scale 10 gives 9
        // blocks, and scale 30 or above gives 3.
        this.slopeSpan = Math.max(3.0, 90.0 / scale);
        this.minY = minY;
        this.maxY = maxY;
        Collage built = null;
        if (sanitized.hasCollage()) {
            CollageLayout layout = CollageLayout.load(sanitized.collage());
            // An unknown layout name stops construction rather than falling back to the plain
            // projection.
            if (layout == null) {
                throw new IllegalArgumentException("Unknown collage layout " + sanitized.collage());
            }
            built = new Collage(layout);
        }
        this.collage = built;
    }

    public EarthSettings settings() {
        return settings;
    }

    /**
     * Measures how far one pixel spans in blocks along each row of a tile band, so
     * TerrainSmoothing can size its radius per row. Returns null when smoothing is off.
     */
    TerrainSmoothing smoothing(int tileY) {
        if (smoothingRadius <= 0) return null;
        int rows = 320;
        double[] blocksAcross = new double[rows];
        double[] blocksDown = new double[rows];
        double[] here = new double[2];
        double[] east = new double[2];
        double[] south = new double[2];
        // Rows are measured along the origin meridian only, so every tile column in a row band
        // gets the same spacing.
        double longitude = settings.originLongitude();

        // The tile's rows plus a 32-pixel border above and below.
        long firstPixel = tileY * 256L - 32L;
        for (int row = 0; row < rows; row++) {
            // The +0.5 samples each row at its pixel centre.
            double latitude = GeoMath.mercatorTileToLatitude((firstPixel + row + 0.5) / 256.0, elevationZoom);

            // Fallback spacing: the pixel's size at this latitude divided by scale, used when
            // projecting fails or gives an implausible result.
            double nominal = GeoMath.mercatorPixelSize(latitude, elevationZoom) / scale;
            blocksAcross[row] = nominal;
            blocksDown[row] = nominal;
            // The three points are this pixel, one pixel east (360 / pixelsAcross degrees) and the
            // next row south. If any of them cannot be projected, the row keeps the nominal
            // spacing.
            if (!toBlock(latitude, longitude, here)
                    || !toBlock(latitude, longitude + 360.0 / pixelsAcross, east)
                    || !toBlock(GeoMath.mercatorTileToLatitude((firstPixel + row + 1.5) / 256.0, elevationZoom), longitude, south)) {
                continue;
            }
            double eastward = Math.hypot(east[0] - here[0], east[1] - here[1]);
            double northward = Math.hypot(south[0] - here[0], south[1] - here[1]);

            // Measured spacing is accepted only within a factor of 8 of nominal. With a nominal 4
            // blocks, anything from 0.5 to 32 is taken, which keeps distorted projection edges
            // out.
            if (eastward > nominal / 8 && eastward < nominal * 8
                    && northward > nominal / 8 && northward < nominal * 8) {
                blocksAcross[row] = eastward;
                blocksDown[row] = northward;
            }
        }
        return TerrainSmoothing.of(smoothingRadius, blocksAcross, blocksDown);
    }

    public int elevationZoom() {
        return elevationZoom;
    }

    public int seaLevel() {
        return seaLevel;
    }

    /**
     * Counts only full-detail tiles, not the distant cache.
     */
    public int cachedTiles() {
        return processed.size();
    }

    /** Blocks in one full eastward circuit, 0 when the world is unbounded. */
    public int wrapPeriod() {
        return wrapPeriod;
    }

    /** Folds a block x onto a single circuit around the world, into [-period/2, period/2). */
    public int wrapX(int blockX) {
        if (wrapPeriod == 0) {
            return blockX;
        }
        // With period 1,000 and half 500: 600 → floorMod(1,100, 1,000) − 500 = −400, and −500
        // stays −500, giving the range [−500, 500).
        int half = wrapPeriod >> 1;
        return Math.floorMod(blockX + half, wrapPeriod) - half;
    }

    /** {@link #wrapX(int)} for sub-block coordinates. */
    public double wrapX(double blockX) {
        // Gives the same result as the int version: 600 − 1,000 × floor(1.1) = −400, and 500 −
        // 1,000 × floor(1.0) = −500.
        return wrapPeriod == 0 ? blockX : blockX - wrapPeriod * Math.floor(blockX / wrapPeriod + 0.5);
    }

    /**
     * Block extent of the map as {@code [minX, minZ, maxX, maxZ]}, computed once. Samples the
     * globe on a 2-degree grid, maps each point to blocks and pads the box by 1%. Points the
     * projection cannot reach are skipped.
     */
    public int[] extent() {
        if (collage != null) {
            // A collage is a square face centred on the origin.
            int half = (int) Math.ceil(collage.face / 2.0);
            return new int[]{-half, -half, half, half};
        }
        // Reads the volatile once. Two threads may both compute the box on first use, but they
        // store equal arrays.
        int[] known = extent;
        if (known == null) {
            double minX = Double.MAX_VALUE;
            double minZ = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            double maxZ = -Double.MAX_VALUE;
            double[] block = new double[2];
            // A grid of 91 × 181 points. Only projectable, non-NaN points widen the box.
            for (int latitude = -90; latitude <= 90; latitude += 2) {
                for (int longitude = -180; longitude <= 180; longitude += 2) {
                    if (!toBlock(latitude, longitude, block)) continue;
                    if (Double.isNaN(block[0]) || Double.isNaN(block[1])) continue;
                    minX = Math.min(minX, block[0]);
                    maxX = Math.max(maxX, block[0]);
                    minZ = Math.min(minZ, block[1]);
                    maxZ = Math.max(maxZ, block[1]);
                }
            }
            // A wrapped world spans the whole circuit east-west.
            if (wrapPeriod != 0) {
                // Replaces the sampled x range with exactly one wrap period, which also suppresses
                // the x padding below.
                minX = -(wrapPeriod >> 1);
                maxX = wrapPeriod >> 1;
            }
            // If no point projected, the min values are still above the max values, so the box
            // collapses to the origin.
            if (minX > maxX || minZ > maxZ) { // nothing projectable
                minX = minZ = maxX = maxZ = 0;
            }
            // Pad ~1% so edge markers don't clip; floor/ceil keep the box
            // integral, clamped to +/-3e7 blocks.
            double padX = wrapPeriod != 0 ? 0 : (maxX - minX) * 0.01;
            double padZ = (maxZ - minZ) * 0.01;
            known = new int[]{
                    (int) Math.max(-3.0e7, Math.floor(minX - padX)),
                    (int) Math.max(-3.0e7, Math.floor(minZ - padZ)),
                    (int) Math.min(3.0e7, Math.ceil(maxX + padX)),
                    (int) Math.min(3.0e7, Math.ceil(maxZ + padZ))};
            extent = known;
        }
        // Returns a copy so callers cannot alter the cached box.
        return known.clone();
    }

    /** Block -> geographic; false when outside the projection's domain. */
    public boolean toGeo(double blockX, double blockZ, double[] out) {
        if (collage != null) {
            CollageCursor c = collageCursors.get();
            return collage.toGeo(blockX, blockZ, out, c.hits, c.scratch);
        }
        // Block z grows southward while projected y grows northward, hence the sign flip. x is
        // wrapped first so every circuit maps to the same longitudes.
        if (!projection.inverse(wrapX(blockX) * scaleX, -blockZ * scale, out)) {
            return false;
        }
        // Rejects results beyond the poles even when the projection reported success.
        if (out[0] < -90 || out[0] > 90) {
            return false;
        }
        if (warp != null) {
            // Turns the projection's nominal position into the real position that tiles are
            // sampled at.
            warp.toReal(out[0], out[1], out);
        }
        return true;
    }

    /** The relief warp in force; may be null. */
    public ReliefWarp warp() {
        return warp;
    }

    /** Geographic -> block coordinates; false when outside the projection's domain. */
    public boolean toBlock(double latitude, double longitude, double[] out) {
        if (collage != null) {
            return collage.toBlock(latitude, longitude, out, collageCursors.get().scratch);
        }
        if (warp != null) {
            // The projection works on nominal positions; the warp maps real positions onto them.
            warp.toNominal(latitude, longitude, out);
            latitude = out[0];
            longitude = out[1];
        }
        if (!projection.forward(latitude, longitude, out)) {
            return false;
        }
        // The inverse of toGeo's scaling. The result is not wrapped, so a wrapped world gives the
        // circuit centred on 0.
        double x = out[0] / scaleX;
        double z = -out[1] / scale;
        out[0] = x;
        out[1] = z;
        return true;
    }

    /**
     * Lifts the metres through ReliefWarp, then scales them. For example, lifted 500 m at 0.1
     * blocks per metre and sea level 63 gives y 113.
     */
    public double heightToY(double metres) {
        return seaLevel + ReliefWarp.lifted(metres, mountains) * verticalBlocksPerMetre;
    }

    /** Vertical blocks that one metre of terrain spans at a given height. */
    public double blocksPerMetreAt(double metres) {
        return verticalBlocksPerMetre * ReliefWarp.liftFactor(metres, mountains);
    }

    /** Lowest and highest Y terrain can occupy, for map rendering. */
    public int[] heightRange() {
        if (collage != null) {
            // Starts at 0 and takes the highest of each region's built height for 9,000 m, after
            // that region's raise, relief and vertical scaling.
            double highest = 0;
            for (Collage.Region region : collage.regions) {
                highest = Math.max(highest, builtIn(9000.0, region));
            }
            // The deeper of 1.6 times the sea floor minus 60 and −600 built metres. Sea floor
            // noise can reach 1.5 times the floor plus 12, which this bound covers.
            double lowest = Math.min(collage.seaFloor * 1.6 - 60, -600.0);
            return new int[]{clampY((int) Math.floor(yOfBuilt(lowest)) - 8), clampY((int) Math.ceil(yOfBuilt(highest)) + 64)};
        }
        // The range spans −600 to 9,500 metres, widened by 8 blocks below and 64 above, then
        // clamped to the buildable band.
        return new int[]{clampY((int) Math.floor(heightToY(-600.0)) - 8),
                clampY((int) Math.ceil(heightToY(9500.0)) + 64)};
    }

    public double yToHeight(double y) {
        // Inverse of heightToY. It divides out the blocks per metre, then undoes the lift through
        // ReliefWarp.real.
        return ReliefWarp.real((y - seaLevel) / verticalBlocksPerMetre, mountains);
    }

    /** Terrain at the centre of a block column, filled into {@code out}. */
    public void column(int blockX, int blockZ, Column out) {
        // Wrapping first keeps noise and collage lookups identical on every circuit.
        blockX = wrapX(blockX);
        if (collage != null) {
            collageColumn(blockX, blockZ, 1, out);
            return;
        }
        Cursor cursor = cursors.get();
        double[] geo = cursor.geo;
        // Samples the centre of the block rather than its corner.
        if (!toGeo(blockX + 0.5, blockZ + 0.5, geo)) {
            offMap(out);
            return;
        }
        columnAt(geo[0], geo[1], blockX, blockZ, out);
    }

    /** {@link #column} for a position already resolved to geographic coordinates. */
    public void columnAt(double lat, double lon, double noiseX, double noiseZ, Column out) {
        Cursor cursor = cursors.get();
        double x = noiseX;
        double z = noiseZ;
        out.onMap = true;
        out.latitude = lat;
        out.longitude = lon;

        // Pixel at the elevation zoom and the fraction within it, for interpolation.
        double fx, fy;
        {
            // The −0.5 puts pixel centres on whole numbers. A raw pixel coordinate of 100.2 gives
            // u 99.7, so gx is 99 and fx is 0.7, which blends pixel 99 toward pixel 100.
            double u = GeoMath.mercatorTileX(lon, elevationZoom) * 256.0 - 0.5;
            double v = GeoMath.mercatorTileY(lat, elevationZoom) * 256.0 - 0.5;
            long gx = (long) Math.floor(u);
            long gy = (long) Math.floor(v);
            fx = u - gx;
            fy = v - gy;
            // Rows are clamped at the poles and fy is zeroed, so interpolation never reaches past
            // the first or last row.
            if (gy < 0) { gy = 0; fy = 0; } else if (gy > pixelsAcross - 1) { gy = pixelsAcross - 1; fy = 0; }
            // Wraps across the antimeridian: gx −1 becomes pixelsAcross − 1.
            gx = Math.floorMod(gx, pixelsAcross);
            // Splits the global pixel into tile and in-tile pixel. For example, gx 70,000 gives
            // tile 273 (70,000 >> 8) and pixel 112 (70,000 & 255).
            TerrainTile tile = cursor.tile(this, (int) (gx >> 8), (int) (gy >> 8));
            int cx = (int) (gx & 255);
            int cy = (int) (gy & 255);
            // Water decides first. It fills out and returns true for sea, lakes and dry shores
            // beside water.
            if (waterColumn(cursor, tile, cx, cy, fx, fy, lat, lon, elevationZoom, out)) {
                return;
            }
            double land = tile.land(cx, cy, fx, fy);
            if (roughness > 0) {
                // Two octaves of block-scale noise on top of the tile elevation.
                double ridged = roughnessNoise.noise(x / 23.0, z / 23.0) * 0.65
                        + roughnessNoise.noise(x / 7.0 + 71.3, z / 7.0 - 19.7) * 0.35;
                // Dividing by blocks per metre turns the block-scale amplitude into metres before
                // heightToY. The octave weights 0.65 and 0.35 add up to 1.
                land += ridged * roughness / verticalBlocksPerMetre;
            }
            landColumn(out, land);
            return;
        }
    }

    /** Fills an off-map open-sea column. */
    public void seaColumnAt(Column out) {
        offMap(out);
    }

    private boolean waterColumn(Cursor cursor, TerrainTile tile, int cx, int cy,
            double fx, double fy, double lat, double lon, int zoom, Column out) {
        // A tile flagged as open sea skips per-pixel water data. It counts as fully covered (past
        // 1) and 16 pixels from shore, far enough to be open water.
        if (tile.isOpenSea()) {
            seaColumn(cursor, out, lat, lon, 1, TerrainTile.MAX_DISTANCE, zoom);
            return true;
        }
        if (!tile.hasWater()) {
            return false;
        }
        double level = tile.level(cx, cy, fx, fy);
        // A NaN level means there is no water here, so the caller builds a land column.
        if (Double.isNaN(level)) {
            return false;
        }
        // Below the elevation zoom, water levels just above sea level are treated as sea.
        if (zoom < elevationZoom && level > 0 && level < 12) {
            level = 0;
        }
        // Occurrence 45 gives coverage 12 and past 0.48. Occurrence 58 or more gives past 1. At 33
        // or below, the column falls through to the dry shore branch.
        double coverage = tile.occurrence(cx, cy, fx, fy) - TerrainTile.WATERLINE;
        if (coverage > 0) {
            double past = Math.min(1, coverage / 25.0);
            double distance = tile.distance(cx, cy, fx, fy);
            // A level of exactly 0 marks sea; any other level is an inland lake or river.
            if (level == 0) {
                seaColumn(cursor, out, lat, lon, past, distance, zoom);
            } else {
                inlandColumn(cursor, out, lat, lon, level, past, distance, zoom);
            }
            return true;
        }
        // Dry shore beside water: raised at least to the water surface.
        double shore = Math.max(tile.land(cx, cy, fx, fy), level + 0.3);
        landColumn(out, shore);
        out.terrainY = Math.max(out.terrainY, waterTop(level));
        out.waterLevel = level;
        out.shore = true;
        out.sea = level == 0;
        return true;
    }

    /** Cheap column from the climate grid's averaged elevation, for the far background. */
    public void coarseColumn(int blockX, int blockZ, Column out) {
        Cursor cursor = cursors.get();
        double[] geo = cursor.geo;
        if (!toGeo(blockX + 0.5, blockZ + 0.5, geo)) {
            offMap(out);
            return;
        }
        out.onMap = true;
        out.latitude = geo[0];
        out.longitude = geo[1];
        double elevation = climate.elevation(geo[0], geo[1]);
        // Exactly 0 falls to the sea branch, so a sea column is at least one block deep.
        if (elevation > 0) {
            landColumn(out, elevation);
            return;
        }
        // At or below sea level the averaged elevation reads as sea of that depth.
        int blocks = Math.max(1, (int) Math.round(-elevation * verticalBlocksPerMetre));
        if (settings.maxOceanDepth() > 0) {
            blocks = Math.min(blocks, settings.maxOceanDepth());
        }
        out.waterLevel = 0;
        out.waterY = seaLevel - 1;
        out.terrainY = clampY(seaLevel - 1 - blocks);
        // Elevation is recomputed from the rounded and capped depth, so it matches terrainY before
        // clamping.
        out.elevation = -blocks / verticalBlocksPerMetre;
        out.sea = true;
        out.openWater = true;
        out.shore = false;
    }

    /**
     * Column sampled from lower-zoom tiles sized to {@code columnBlocks}.
     *
     * @return {@code false} when the column fell back to full detail
     */
    public boolean distantColumn(int blockX, int blockZ, int columnBlocks, Column out) {
        if (collage != null) {
            return collageColumn(blockX, blockZ, columnBlocks, out);
        }
        Cursor cursor = cursors.get();
        double[] geo = cursor.geo;
        if (!toGeo(blockX + 0.5, blockZ + 0.5, geo)) {
            offMap(out);
            return true;
        }
        // The noise x is wrapped to match column(), and the column width becomes metres through
        // scale.
        return distantColumnAt(geo[0], geo[1], columnBlocks * scale, wrapX(blockX), blockZ, out);
    }

    /** {@link #distantColumn} for a position already resolved to geographic coordinates. */
    public boolean distantColumnAt(double latitude, double longitude, double columnMetres,
            double noiseX, double noiseZ, Column out) {
        Cursor cursor = cursors.get();
        // The zoom whose pixel is about as wide as the column.
        int zoom = (int) Math.floor(Math.log(GeoMath.mercatorPixelSize(latitude, 0) / columnMetres) / Math.log(2));
        // Within one zoom of full detail, a separate coarse tile would save little, so the
        // full-detail column is returned along with false.
        if (zoom >= elevationZoom - 1) { // close to the elevation zoom: use the full-detail column
            columnAt(latitude, longitude, noiseX, noiseZ, out);
            return false;
        }
        // A column wider than a zoom-0 pixel gives a negative zoom, which is clamped to 0.
        zoom = Math.max(0, zoom);
        out.onMap = true;
        out.latitude = latitude;
        out.longitude = longitude;

        // Same sampling as columnAt, over the lower-zoom tile.
        {
            long spanPixels = 256L << zoom;
            double u = GeoMath.mercatorTileX(longitude, zoom) * 256.0 - 0.5;
            double v = GeoMath.mercatorTileY(latitude, zoom) * 256.0 - 0.5;
            long gx = (long) Math.floor(u);
            long gy = (long) Math.floor(v);
            double fx = u - gx;
            double fy = v - gy;
            if (gy < 0) { gy = 0; fy = 0; } else if (gy > spanPixels - 1) { gy = spanPixels - 1; fy = 0; }
            gx = Math.floorMod(gx, spanPixels);

            // Reads from the 64-tile distant cache through the cursor's one-entry cache, never
            // from the full-detail cache.
            TerrainTile tile = cursor.distantTile(this, zoom, (int) (gx >> 8), (int) (gy >> 8));
            int cx = (int) (gx & 255);
            int cy = (int) (gy & 255);
            // Unlike columnAt, dry land gets no roughness noise, since the texture is far finer
            // than these columns.
            if (!waterColumn(cursor, tile, cx, cy, fx, fy, latitude, longitude, zoom, out)) {
                landColumn(out, tile.land(cx, cy, fx, fy));
            }
        }
        return true;
    }

    /**
     * Requests the tiles distant columns over a geographic box will read. Empty boxes and
     * boxes wider than 90 degrees of longitude are skipped.
     */
    public void prefetchDistantAt(double south, double north, double west, double east,
            double boxMetres) {
        // The negated comparisons also reject NaN bounds. A box crossing the antimeridian, where
        // west exceeds east, is skipped as well.
        if (!(east > west) || !(north > south) || east - west > 90) {
            return;
        }
        prefetchRange(south, north, west, east, boxMetres);
    }

    /** Requests the tiles distant columns over this block rectangle will read. */
    public void prefetchDistant(int minBx, int minBz, int maxBx, int maxBz, int stepBlocks) {
        if (collage != null) {
            prefetchCollage(minBx, minBz, maxBx, maxBz, stepBlocks);
            return;
        }
        double[] geo = new double[2];
        double south = 90;
        double north = -90;
        double west = 180;
        double east = -180;
        boolean any = false;
        // Nine points bound the box: corners, edge midpoints and centre, each at a block centre.
        // Points outside the projection are ignored.
        for (int i = 0; i <= 2; i++) { // 3x3 corners-and-middle: centre, sides, corners
            for (int j = 0; j <= 2; j++) {
                double bx = minBx + (maxBx - (double) minBx) * i / 2.0 + 0.5;
                double bz = minBz + (maxBz - (double) minBz) * j / 2.0 + 0.5;
                if (!toGeo(bx, bz, geo)) continue;
                any = true;
                south = Math.min(south, geo[0]);
                north = Math.max(north, geo[0]);
                west = Math.min(west, geo[1]);
                east = Math.max(east, geo[1]);
            }
        }
        // Nothing is fetched when no point projected, or when the points spread over more than 90
        // degrees, as near the antimeridian.
        if (!any || east - west > 90) {
            return;
        }
        prefetchDistantAt(south, north, west, east, Math.max(1, stepBlocks) * scale);
    }

    private void prefetchRange(double south, double north, double west, double east,
            double columnMetres) {
        // The same zoom choice as distantColumnAt, evaluated at the box's middle latitude.
        int zoom = (int) Math.floor(Math.log(GeoMath.mercatorPixelSize((south + north) * 0.5, 0)
                / columnMetres) / Math.log(2));
        int elevation;
        int water;
        // Matches distantColumnAt's fallback, so the tiles warmed are the ones columnAt will read.
        if (zoom >= elevationZoom - 1) {
            // Close to the elevation zoom: warm the full-detail tiles themselves
            zoom = elevationZoom;
            elevation = elevationZoom;
            water = parameters.waterZoom();
        } else {
            zoom = Math.max(0, zoom);
            elevation = zoom;
            water = Math.min(zoom, TileLayer.WATER.maxZoom());
        }
        // One tile of margin on every side
        int minTx = (int) Math.floor(GeoMath.mercatorTileX(west, elevation)) - 1;
        int maxTx = (int) Math.floor(GeoMath.mercatorTileX(east, elevation)) + 1;
        int minTz = (int) Math.floor(GeoMath.mercatorTileY(north, elevation)) - 1;
        int maxTz = (int) Math.floor(GeoMath.mercatorTileY(south, elevation)) + 1;
        // The count is taken as a long to avoid overflow. For example, 6 × 10 = 60 tiles is
        // fetched, while 9 × 8 = 72 is skipped entirely.
        if ((long) (maxTx - minTx + 1) * (maxTz - minTz + 1) > DISTANT_TILES) {
            return; // too many tiles
        }
        // Each coarser layer's ancestor tile is requested once, from the first tile of its cell,
        // along with the zoom-10 elevation reference.
        int waterAncestor = elevation - water;
        int treeAncestor = elevation - Math.min(elevation, treeZoom);
        boolean trees = settings.treeCover();
        final int reference = 10;
        // Positive only from elevation zoom 11 upward. That is where distantElevation may fall
        // back to zoom-10 elevation.
        int referenceAncestor = elevation - reference;
        for (int ty = minTz; ty <= maxTz; ty++) {
            for (int tx = minTx; tx <= maxTx; tx++) {
                tiles.prefetch(TileLayer.ELEVATION, elevation, tx, ty);
                if (waterAncestor >= 0 && firstOf(tx, minTx, waterAncestor)
                        && firstOf(ty, minTz, waterAncestor)) {
                    tiles.prefetch(TileLayer.WATER, water, tx >> waterAncestor, ty >> waterAncestor);
                }
                if (trees && firstOf(tx, minTx, treeAncestor) && firstOf(ty, minTz, treeAncestor)) {
                    tiles.prefetch(TileLayer.TREES, elevation - treeAncestor,
                            tx >> treeAncestor, ty >> treeAncestor);
                }
                if (referenceAncestor > 0 && firstOf(tx, minTx, referenceAncestor)
                        && firstOf(ty, minTz, referenceAncestor)) {
                    tiles.prefetch(TileLayer.ELEVATION, reference, tx >> referenceAncestor, ty >> referenceAncestor);
                }
            }
        }
    }

    /** Whether a tile is the first of its 2^shift ancestor cell within the range starting at {@code from}. */
    private static boolean firstOf(int tile, int from, int shift) {
        // True at the start of the range or at the first child of an ancestor cell. With shift 2
        // and range start 5, tiles 5, 8 and 12 qualify and 6, 7 and 9 do not, so each ancestor is
        // requested once.
        return shift <= 0 || tile == from || (tile & ((1 << shift) - 1)) == 0;
    }

    /**
     * Ground height for collage neighbours and distant slopes, read from raw elevation samplers
     * rather than processed tiles.
     */
    private double distantElevation(Cursor cursor, int zoom, double latitude, double longitude) {
        double value = cursor.distant(zoom).bilinear(latitude, longitude);
        if (zoom >= 11) {
            // At zoom 11 and above, a value that is missing or below −450 m is checked against
            // zoom 10.
            boolean mangled = Double.isNaN(value) || value < -450.0;
            if (mangled) { // missing or implausibly deep: fall back to the zoom-10 reference
                double reference = cursor.distant(10).bilinear(latitude, longitude);
                // A deep value is replaced only when it lies more than 500 m below the reference.
                // −600 against −50 is replaced, while −480 against −200 is kept.
                if (Double.isNaN(value) || value < reference - 500.0) {
                    value = reference;
                }
            }
        } else if (Double.isNaN(value)) {
            value = 0.0; // missing data reads as sea level
        }
        // Under ice sheets, use the ice surface from the zoom-4 tiles.
        if (TerrainTileBuilder.underIceSheet(zoom, latitude, longitude)) {
            value = TerrainTileBuilder.withIceSurface(value, cursor.distant(4).bicubic(latitude, longitude));
        }
        return value;
    }

    private void landColumn(Column out, double value) {
        // Resets every water field, so shore callers must set theirs after this call.
        out.elevation = value;
        out.waterLevel = Double.NaN;
        // The top block sits one below the floored height: heightToY 112.4 gives terrainY 111.
        out.terrainY = clampY((int) Math.floor(heightToY(value)) - 1);
        out.waterY = NO_WATER;
        out.sea = false;
        out.openWater = false;
        out.shore = false;
    }

    /**
     * How deep the bed beneath a water column sinks, in metres below its surface: the charted
     * depth or the beach slope, whichever is deeper, limited near the shore and scaled by
     * {@code past}.
     */
    private static double waterDepth(double past, double distance, double metres,
            double charted, double beach) {
        // For example, with past 1, charted 30 and beach 6, natural is 30. At 10 m from shore the
        // near limit is min(30, 1.5 + 6) = 7.5, used at 11 pixels or less. The full 30 applies
        // from 15 pixels.
        double natural = Math.max(charted, beach);
        // Near the shore the depth is limited; between 11 and 15 pixels out it reaches the full depth
        double limited = Math.min(natural, 1.5 + 0.6 * metres);
        return past * Interpolation.lerp(limited, natural, Interpolation.smoothstep(11, 15, distance));
    }

    /** Shore distance in elevation-zoom pixels, capped at 16 for distances measured at a coarser zoom. */
    private double detailedPixels(double distance, int zoom) {
        // With elevation zoom 12 and zoom 9, the factor is 8. A distance of 1.5 becomes 12, and 3
        // becomes 24, capped at 16.
        return zoom >= elevationZoom ? distance : Math.min(TerrainTile.MAX_DISTANCE, distance * (1 << (elevationZoom - zoom)));
    }

    private void seaColumn(Cursor cursor, Column out, double lat, double lon,
            double past, double distance, int zoom) {
        // Metres are taken before the distance is rescaled, using the pixel size of the zoom where
        // the distance was measured.
        double metres = distance * GeoMath.mercatorPixelSize(lat, zoom);
        distance = detailedPixels(distance, zoom);
        // Near the bathymetry zoom the dedicated sampler is used. Coarser columns read elevation
        // at their own zoom instead.
        ElevationSampler depths = zoom >= bathymetryZoom - 1 ? cursor.bathymetry : cursor.distant(zoom);
        // Land readings clamp to 0 depth. Math.max passes NaN through, which is why the next check
        // exists.
        double charted = Math.max(0, -depths.bilinear(lat, lon));
        if (zoom < elevationZoom && Double.isNaN(charted)) {
            charted = 0; // missing low-zoom depth counts as zero
        }
        // The beach depth grows 0.1 m per metre from shore, up to 12 m. At 50 m out it is 6 m.
        double deep = waterDepth(past, distance, metres, charted,
                Math.min(1.0 + 0.1 * metres, 12.0));
        // A minimum depth in blocks regardless of the charted depth. With past 1 it is 3 blocks at
        // 3 pixels and 5 blocks from 6 pixels on.
        double blocksDeep = Math.max(deep * verticalBlocksPerMetre, past * (1 + 4 * Math.min(1, distance / 6)));
        int blocks = Math.max(1, (int) Math.round(blocksDeep));
        if (settings.maxOceanDepth() > 0) {
            blocks = Math.min(blocks, settings.maxOceanDepth());
        }
        int top = seaLevel - 1;
        out.waterLevel = 0;
        out.waterY = top;
        out.terrainY = clampY(top - blocks);
        out.elevation = -blocks / verticalBlocksPerMetre;
        out.sea = true;
        // Tested on the rescaled distance, so a coarse column capped at 16 still counts as open.
        out.openWater = distance >= 12;
        out.shore = false;
    }

    private void inlandColumn(Cursor cursor, Column out, double lat, double lon,
            double level, double past, double distance, int zoom) {
        double metres = distance * GeoMath.mercatorPixelSize(lat, zoom);
        distance = detailedPixels(distance, zoom);
        double bed = cursor.lakeBeds.bilinear(lat, lon);
        // The lake bed counts only when it lies more than 12 m below the surface. Level 200 with
        // bed 150 charts 50 m, while bed 195 relies on the beach alone.
        double charted = bed < level - 12 ? level - bed : 0;
        // Same depth model as the sea, with a steeper and deeper beach
        double deep = waterDepth(past, distance, metres, charted, Math.min(1.0 + 0.12 * metres, 40.0));
        // At least a few blocks deep away from the shore
        double blocksDeep = Math.max(deep * verticalBlocksPerMetre, past * (1 + 3 * Math.min(1, distance / 8)));
        int blocks = Math.max(1, (int) Math.round(blocksDeep));
        int top = waterTop(level);
        out.waterLevel = level;
        out.waterY = top;
        out.terrainY = clampY(top - blocks);
        out.elevation = level - blocks / verticalBlocksPerMetre;
        out.sea = false;
        // A lake must be both 12 detailed pixels and 2,000 real metres from shore to count as open
        // water, so narrow rivers stay closed.
        out.openWater = distance >= 12 && metres >= OPEN_WATER_METRES;
        out.shore = false;
    }

    private int waterTop(double level) {
        // Rounds the surface to the nearest block, then steps down one. A height of 63.6 gives
        // floor(64.1) − 1 = 63.
        return clampY((int) Math.floor(heightToY(level) + 0.5) - 1);
    }

    private void offMap(Column out) {
        // Off the map: open sea at a fixed depth.
        out.onMap = false;
        out.latitude = Double.NaN;
        out.longitude = Double.NaN;
        out.waterLevel = 0;
        out.waterY = seaLevel - 1;
        // The fixed depth is still subject to clampY.
        int depth = OFF_MAP_DEPTH;
        out.terrainY = clampY(seaLevel - 1 - depth);
        out.elevation = -depth / verticalBlocksPerMetre;
        out.sea = true;
        out.openWater = true;
        out.shore = false;
    }

    private int clampY(int y) {
        // With minY −64 and maxY 320, y stays within [−56, 256]. If the range is inverted, the
        // lower bound wins.
        return y < minY + 8 ? minY + 8 : Math.min(y, maxY - 64);
    }

    /** Approximate ground elevation in metres at a block position. */
    public double ground(double blockX, double blockZ) {
        // Collage mode blends region grounds instead of projecting.
        if (collage != null) {
            return collageGround(blockX, blockZ);
        }
        Cursor cursor = cursors.get();
        double[] geo = cursor.geo;
        if (!toGeo(blockX, blockZ, geo)) {
            // Unprojectable positions read as sea level.
            return 0;
        }
        return groundAt(geo[0], geo[1]);
    }

    /** {@link #ground} with the geographic position already known. */
    public double groundAt(double latitude, double longitude) {
        Cursor cursor = cursors.get();
        double u = GeoMath.mercatorTileX(longitude, elevationZoom) * 256.0 - 0.5;
        double v = GeoMath.mercatorTileY(latitude, elevationZoom) * 256.0 - 0.5;
        long gx = (long) Math.floor(u);
        long gy = (long) Math.floor(v);
        double fx = u - gx;
        double fy = v - gy;
        if (gy < 0) { gy = 0; fy = 0; } else if (gy > pixelsAcross - 1) { gy = pixelsAcross - 1; fy = 0; }
        gx = Math.floorMod(gx, pixelsAcross);
        TerrainTile tile = cursor.tile(this, (int) (gx >> 8), (int) (gy >> 8));
        // Open-sea tiles read 0. Otherwise this samples the tile's land height without water
        // handling or roughness.
        return tile.isOpenSea() ? 0
                : tile.landLinear((int) (gx & 255), (int) (gy & 255), fx, fy);
    }

    public double slope(int blockX, int blockZ) {
        double x = blockX + 0.5;
        double z = blockZ + 0.5;
        // Central differences over ±slopeSpan blocks, taken on lifted metres so the slope matches
        // the built relief.
        double dx = built(ground(x + slopeSpan, z)) - built(ground(x - slopeSpan, z));
        double dz = built(ground(x, z + slopeSpan)) - built(ground(x, z - slopeSpan));
        // Gives rise in blocks per block. With dx 20 lifted m, dz 0, 1 block per metre and a span
        // of 10, the slope is 20 / 20 = 1.
        return Math.hypot(dx, dz) * verticalBlocksPerMetre / (2 * slopeSpan);
    }

    // -------------------------------------------------------------------------
    //  Collage composition
    //
    //  Region heights are combined in built metres: lifted by each region's relief
    //  and scaled to its vertical, relative to this terrain's blocks per metre.
    // -------------------------------------------------------------------------

    /** The collage, or null when not in collage mode. */
    public Collage collage() {
        return collage;
    }

    private double builtIn(double metres, Collage.Region region) {
        // The region's raise is added before its relief lift. The result is rescaled by the
        // region's vertical over this terrain's, so a region twice as tall doubles its built
        // metres.
        return ReliefWarp.lifted(metres + region.raise, region.mountains)
                * region.vertical / verticalBlocksPerMetre;
    }

    private double sinkOf(Collage.Region region) {
        // The region's sink in this terrain's built metres, used by blend for thinly covered
        // points.
        return region.sink * region.vertical / verticalBlocksPerMetre;
    }

    private double yOfBuilt(double builtMetres) {
        // No lift is applied here, because built metres are already lifted.
        return seaLevel + builtMetres * verticalBlocksPerMetre;
    }

    /** The noisy offshore sea floor between collage regions. */
    private double seaFloorAt(double blockX, double blockZ) {
        double hills = seaFloorNoise.noise(blockX / 9000.0, blockZ / 9000.0);
        double ribs = seaFloorNoise.noise(blockX / 1500.0 + 37.0, blockZ / 1500.0 - 11.0);
        // Hills span 9,000 blocks and ribs 1,500 blocks. Hills at +1 deepen a negative floor to
        // 1.5 times its value, and ribs add up to ±12 m.
        return collage.seaFloor * (1.0 + 0.5 * hills) + 12.0 * ribs;
    }

    /**
     * One column of the collage: the dominant region's own column, its height blended with
     * the other regions covering the point; open sea away from every region.
     */
    private boolean collageColumn(int blockX, int blockZ, int columnBlocks, Column out) {
        // Returns whether the coarse path served the column. Cells outside every region report
        // coarse whenever they are wider than one block.
        CollageCursor c = collageCursors.get();
        int width = Math.max(1, columnBlocks);
        // Regions are located at the cell's centre, so wide cells sample their middle rather than
        // their corner.
        double centreX = blockX + 0.5 * width;
        double centreZ = blockZ + 0.5 * width;
        int count = collage.locate(centreX, centreZ, c.hits, c.scratch);
        if (count == 0) {
            Collage.Region nearest = collage.nearest(centreX, centreZ);
            out.onMap = true;
            out.latitude = nearest.latitude;
            out.longitude = nearest.longitude;
            // The elevation carries the built sea floor, and collageSea derives the depth from it.
            out.elevation = seaFloorAt(centreX, centreZ);
            collageSea(out, out.elevation, true);
            return width > 1;
        }
        // hits[0] supplies the full column, water state included. The other hits contribute only
        // height.
        Collage.Hit top = c.hits[0];
        // The dominant region's own column.
        boolean coarse;
        if (width <= 1) {
            columnAt(top.latitude, top.longitude, blockX, blockZ, out);
            coarse = false;
        } else {
            // The column's metres use the region's own scale, so regions with different scales
            // choose their own zooms.
            coarse = distantColumnAt(top.latitude, top.longitude, width * top.region.scale, blockX, blockZ, out);
        }
        // For water columns this starts from the bed elevation that the dominant column reported.
        double own = builtIn(out.elevation, top.region);
        double sum = top.weight * own;
        double weights = top.weight;
        for (int i = 1; i < count; i++) {
            Collage.Hit hit = c.hits[i];
            // Other regions contribute only their ground height
            double metres;
            if (width <= 1) {
                metres = groundAt(hit.latitude, hit.longitude);
            } else {
                // Neighbour sea floors count as 0, so only land heights pull the blend.
                metres = Math.max(0, distantElevation(cursors.get(),
                        distantZoom(hit.latitude, width * hit.region.scale),
                        hit.latitude, hit.longitude));
            }
            sum += hit.weight * builtIn(metres, hit.region);
            weights += hit.weight;
        }
        double blended = blend(c.hits, count, sum, weights, centreX, centreZ);
        // Where one elevation pixel spans several blocks, add noise scaled to the pixel and
        // the local steepness so the interpolated land does not read as flat shelves.
        if (width <= 4 && !out.sea && !out.hasWater() && blended > 1.0) {
            // Blocks per elevation pixel at the region's scale. The grain starts once a pixel
            // spans more than 2 blocks.
            double pixel = GeoMath.mercatorPixelSize(top.latitude, elevationZoom) / top.region.scale;
            if (pixel > 2.0) {
                double metresPerPixel = pixel * top.region.scale;
                // Steepness from central differences of the real ground, one pixel each way.
                double dLat = (metresPerPixel / 111320.0);
                double dLon = dLat / Math.max(0.2, Math.cos(Math.toRadians(top.latitude)));
                double rise = Math.abs(groundAt(top.latitude, top.longitude + dLon)
                        - groundAt(top.latitude, top.longitude - dLon))
                        + Math.abs(groundAt(top.latitude + dLat, top.longitude)
                        - groundAt(top.latitude - dLat, top.longitude));
                // Each difference spans two pixels, so dividing the sum by 4 pixels averages the
                // two gradients. A rise of 40 m with 30 m pixels gives 0.33, and steepness min(1,
                // 0.2 + 0.83) = 1.
                double slope = rise / (4.0 * metresPerPixel);
                double steepness = Math.min(1.0, 0.2 + 2.5 * slope);
                // The amplitude is 0.3 pixel in blocks, at most 10, converted to metres.
                double amplitude = Math.min(10.0, 0.3 * pixel) * steepness / verticalBlocksPerMetre;
                double grain = roughnessNoise.noise(blockX / (2.5 * pixel) + 11.0, blockZ / (2.5 * pixel)) * 0.65
                        + roughnessNoise.noise(blockX / (0.9 * pixel) + 71.3, blockZ / (0.9 * pixel) - 19.7) * 0.35;
                blended += grain * amplitude;
            }
        }
        // How far blending moved the dominant column. The same offset is applied to its water
        // level, so lakes move with their banks.
        double shift = blended - own;
        // A dry shore beside the sea is marked sea but has no water; it takes the land branches
        // below.
        if (out.sea && out.hasWater()) {
            // Sea beds stay at least 1 built metre below sea level, even if neighbours raise the
            // blend.
            collageSea(out, Math.min(blended, -1.0), out.openWater);
        } else if (out.hasWater()) {
            double level = builtIn(out.waterLevel, top.region) + shift;
            if (level <= 0) {
                // A lake pushed to or below sea level becomes closed sea, with its bed at least 2
                // m below the shifted level.
                collageSea(out, Math.min(blended, level - 2.0), false);
            } else {
                collageInland(out, blended, level);
            }
        } else if (blended < 0) {
            // Land blended below sea level becomes sea.
            collageSea(out, blended, false);
        } else {
            collageLand(out, blended);
        }
        return coarse;
    }

    private void collageLand(Column out, double builtMetres) {
        // Elevation and shore keep the values the dominant column set.
        out.waterLevel = Double.NaN;
        out.terrainY = clampY((int) Math.floor(yOfBuilt(builtMetres)) - 1);
        out.waterY = NO_WATER;
        out.sea = false;
        out.openWater = false;
    }

    private void collageInland(Column out, double builtGround, double builtLevel) {
        out.terrainY = clampY((int) Math.floor(yOfBuilt(builtGround)) - 1);
        // Rounds the built water level the same way as waterTop.
        int top = clampY((int) Math.floor(yOfBuilt(builtLevel) + 0.5) - 1);
        if (top > out.terrainY) {
            out.waterLevel = builtLevel;
            out.waterY = top;
        } else {
            // the surface came down to the bed: it is solid, not water
            out.waterLevel = Double.NaN;
            out.waterY = NO_WATER;
        }
        out.sea = false;
        out.openWater = false;
    }

    private void collageSea(Column out, double builtBed, boolean open) {
        // For example, a built bed of −35 m at 1 block per metre is 35 blocks deep, capped by
        // maxOceanDepth when that is positive. Elevation is left to the caller.
        int depth = Math.max(1, (int) Math.round(-builtBed * verticalBlocksPerMetre));
        if (settings.maxOceanDepth() > 0) {
            depth = Math.min(depth, settings.maxOceanDepth());
        }
        out.waterLevel = 0;
        out.waterY = seaLevel - 1;
        out.terrainY = clampY(seaLevel - 1 - depth);
        out.sea = true;
        out.openWater = open;
        out.shore = false;
    }

    private double collageGround(double blockX, double blockZ) {
        CollageCursor c = collageCursors.get();
        // Points outside every region read as sea level.
        int count = collage.locate(blockX, blockZ, c.hits, c.scratch);
        if (count == 0) {
            return 0;
        }
        double sum = 0;
        double weights = 0;
        for (int i = 0; i < count; i++) {
            Collage.Hit hit = c.hits[i];
            sum += hit.weight * builtIn(groundAt(hit.latitude, hit.longitude), hit.region);
            weights += hit.weight;
        }
        // Clamped at 0, so sunk and sea floor edges never give negative ground.
        return Math.max(0, blend(c.hits, count, sum, weights, blockX, blockZ));
    }

    /**
     * Weighted mean of the region heights. Where the weights sum below one the surface sinks
     * by the deepest region sink and fades toward the sea floor.
     */
    private double blend(Collage.Hit[] hits, int count, double sum, double weights,
                         double blockX, double blockZ) {
        // With weights 1 or more, no sea floor is sampled.
        double mean = sum / weights;
        if (weights >= 1.0) { // fully covered: the plain mean
            return mean;
        }
        double sink = 0;
        for (int i = 0; i < count; i++) {
            sink = Math.max(sink, sinkOf(hits[i].region));
        }
        double gone = 1.0 - weights;
        // For example, weights 0.6 leave gone 0.4, and 0.4 × √0.4 ≈ 0.25, so a sink of 100 lowers
        // the mean by about 25.
        double sunk = mean - sink * gone * Math.sqrt(gone);
        double floor = seaFloorAt(blockX, blockZ);
        // Smoothstep over the first 15% of weight
        double hold = Math.min(1.0, weights / 0.15);
        // At weights 0.075, hold is 0.5 before easing, and 0.25 × 2 = 0.5 after, an even mix with
        // the sea floor. From 0.15 up, hold is 1.
        hold = hold * hold * (3.0 - 2.0 * hold);
        return hold * Math.max(sunk, floor) + (1.0 - hold) * floor;
    }

    /** For each region reaching this block rectangle, requests the tiles it will read there. */
    private void prefetchCollage(int minBx, int minBz, int maxBx, int maxBz, int stepBlocks) {
        CollageCursor c = collageCursors.get();
        double[] local = c.scratch;
        double[] geo = c.geo;
        for (Collage.Region region : collage.regions) {
            // Skip regions whose reach misses the rectangle.
            double nearestX = Math.max(minBx, Math.min(maxBx, region.x));
            double nearestZ = Math.max(minBz, Math.min(maxBz, region.z));
            if (Math.hypot(nearestX - region.x, nearestZ - region.z) > region.reach) continue;

            double south = 90;
            double north = -90;
            double west = 180;
            double east = -180;
            boolean any = false;
            for (int i = 0; i <= 2; i++) { // corners, sides and the middle
                for (int j = 0; j <= 2; j++) {
                    double bx = minBx + (maxBx - (double) minBx) * i / 2.0 + 0.5;
                    double bz = minBz + (maxBz - (double) minBz) * j / 2.0 + 0.5;
                    region.local(bx, bz, local);
                    // Only points the region actually covers widen its box, and they are projected
                    // through the region's own projection.
                    if (region.weight(local[0], local[1]) <= 0) continue;
                    if (!region.projection.inverse(local[0], local[1], geo)) continue;
                    any = true;
                    south = Math.min(south, geo[0]);
                    north = Math.max(north, geo[0]);
                    west = Math.min(west, geo[1]);
                    east = Math.max(east, geo[1]);
                }
            }
            if (!any || east - west > 90) continue;
            // Uses the region's scale, matching the column metres that collageColumn passes to
            // distantColumnAt.
            prefetchDistantAt(south, north, west, east, Math.max(1, stepBlocks) * region.scale);
        }
    }

    /** Biome of a full-detail column. */
    public EarthBiome biome(int blockX, int blockZ, Column column) {
        return biome(blockX, blockZ, column, false);
    }

    /** Biome of a column; with {@code horizon} the block-scale slope probe is skipped. */
    public EarthBiome biome(int blockX, int blockZ, Column column, boolean horizon) {
        return biome(blockX, blockZ, column, horizon, 1);
    }

    /**
     * Weight for a noise of the given wavelength: 1 while the column is at most a quarter of
     * the wavelength wide, fading to 0 at half of it.
     */
    private static double fade(double columnWidth, double wavelength) {
        // With a wavelength of 900, a column of 225 gives 1, 337.5 gives 0.5 and 450 gives 0.
        return GeoMath.clamp(2.0 - 4.0 * columnWidth / wavelength, 0, 1);
    }

    /** Biome of a column {@code columnBlocks} blocks wide. */
    public EarthBiome biome(int blockX, int blockZ, Column column, boolean horizon, int columnBlocks) {
        // Wrapped so the noise and slope probes match the wrapped column.
        blockX = wrapX(blockX);
        if (!column.onMap) {
            return EarthBiome.DEEP_OCEAN;
        }
        // Wide horizon cells read slope from the same lower zoom as their tiles, unless the system
        // property turns this off.
        boolean proxySurvey = DISTANT_SURVEY && horizon && columnBlocks > 1;
        double slope;
        if (column.hasWater()) {
            slope = 0;
        } else if (proxySurvey) {
            slope = distantSlope(cursors.get(), blockX, blockZ, columnBlocks,
                    distantZoom(column.latitude, columnBlocks * scale));
        } else {
            // Single horizon columns skip the block-scale probe and read as flat.
            slope = horizon ? 0 : slope(blockX, blockZ);
        }
        return biomeAt(column, horizon, columnBlocks * scale, blockX, blockZ, slope);
    }

    /** {@link #biome} for a column and slope the caller already has. */
    public EarthBiome biomeAt(Column column, boolean horizon, double columnMetres,
                              double blockX, double blockZ, double slope) {
        // Recovers the block width from metres, rounded, with a minimum of 1.
        int columnBlocks = (int) Math.max(1, Math.round(columnMetres / scale));
        Cursor cursor = cursors.get();
        ClimateGrid.Sample sample = cursor.climateSample;
        if (!column.onMap) {
            return EarthBiome.DEEP_OCEAN;
        }
        climate.sample(column.latitude, column.longitude, sample);
        double configuredOffset = settings.temperatureOffset();
        if (column.hasWater()) {
            if (column.sea) {
                // Slow temperature drift so ocean biome borders wander.
                double drift = 1.2 * regionNoise.noise(
                        blockX * scale / 60000.0 + 31.4, blockZ * scale / 60000.0 - 8.2)
                        * fade(columnBlocks * scale, 60000);
                return BiomeClassifier.ocean(
                        sample.meanTemperature + configuredOffset + drift,
                        sample.coldTemperature + configuredOffset + drift,
                        column.depth());
            }
            // 0.0065 per metre, so a lake at 1,000 m reads 6.5 cooler. Lakes at or below sea level
            // are not cooled.
            double cool = 0.0065 * Math.max(0, column.waterLevel); // altitude-cooled, like land
            return BiomeClassifier.inlandWater(
                    sample.meanTemperature + configuredOffset - cool,
                    sample.coldTemperature + configuredOffset - cool,
                    column.depth(), column.openWater);
        }
        BiomeClassifier.Site site = cursor.site;
        double cool = 0.0065 * Math.max(0, column.elevation);
        site.latitude = column.latitude;
        site.longitude = column.longitude;
        site.elevation = column.elevation;
        site.meanTemperature = sample.meanTemperature + configuredOffset - cool;
        site.warmTemperature = sample.warmTemperature + configuredOffset - cool;
        site.coldTemperature = sample.coldTemperature + configuredOffset - cool;
        site.precipitation = sample.precipitation * settings.precipitationFactor();
        site.dryPrecipitation = sample.dryPrecipitation * settings.precipitationFactor();
        boolean distantColumn = DISTANT_SURVEY && horizon && columnBlocks > 1;
        int distantZoom = distantColumn ? distantZoom(column.latitude, columnMetres) : 0;
        if (!settings.treeCover()) {
            // −1 signals that no tree data was read.
            site.treeCover = -1; // tree cover disabled
        } else if (distantColumn) {
            // Coarse columns read tree cover from the lower zoom matching their width.
            site.treeCover = cursor.distantTrees(Math.min(distantZoom, treeZoom))
                    .bilinear(column.latitude, column.longitude);
        } else {
            // Single horizon columns skip the tree lookup as well.
            site.treeCover = horizon ? -1
                    : cursor.trees.bilinear(column.latitude, column.longitude);
        }
        site.slope = slope;
        // Dry shore columns whose top block is within 3 blocks of the neighbouring water top. They
        // count as coast beside the sea and as waterside beside lakes.
        boolean nearWaterLevel = column.shore && column.terrainY - waterTop(column.waterLevel) <= 3;
        site.coast = nearWaterLevel && column.sea;
        site.waterside = nearWaterLevel && !column.sea;
        double metresX = blockX * scale;
        double metresZ = blockZ * scale;
        // A 42 km wave in metres weighted 0.7 plus a 900-block wave weighted 0.3. Each fades by
        // the cell width in its own units.
        site.regionNoise = regionNoise.noise(metresX / 42000.0, metresZ / 42000.0) * 0.7
                * fade(columnBlocks * scale, 42000)
                + regionNoise.noise(blockX / 900.0 + 13.7, blockZ / 900.0 - 5.1) * 0.3
                * fade(columnBlocks, 900);
        site.patchNoise = patchNoise.noise(blockX / 420.0, blockZ / 420.0) * fade(columnBlocks, 420);
        return BiomeClassifier.land(site);
    }

    /** The zoom whose pixel is about {@code columnMetres} wide at this latitude, at least 0. */
    private int distantZoom(double latitude, double columnMetres) {
        // The same formula as distantColumnAt, clamped at 0 but without the full-detail fallback.
        return Math.max(0, (int) Math.floor(Math.log(GeoMath.mercatorPixelSize(latitude, 0)
                / columnMetres) / Math.log(2)));
    }

    /** {@link #slope} from the lower-zoom tiles a coarse column reads. */
    private double distantSlope(Cursor cursor, int blockX, int blockZ, int columnBlocks, int zoom) {
        double x = blockX + 0.5;
        double z = blockZ + 0.5;
        double dx = built(distantGround(cursor, zoom, x + columnBlocks, z))
                - built(distantGround(cursor, zoom, x - columnBlocks, z));
        double dz = built(distantGround(cursor, zoom, x, z + columnBlocks))
                - built(distantGround(cursor, zoom, x, z - columnBlocks));
        // Probes one column width each side, so the slope follows the cell's resolution. Ground
        // below sea level counts as 0.
        return Math.hypot(dx, dz) * verticalBlocksPerMetre / (2 * columnBlocks);
    }

    private double built(double metres) {
        return ReliefWarp.lifted(metres, mountains);
    }

    private double distantGround(Cursor cursor, int zoom, double blockX, double blockZ) {
        // Overwrites the cursor's geo, so callers must not rely on it afterwards.
        double[] geo = cursor.geo;
        return toGeo(blockX, blockZ, geo) ? Math.max(0, distantElevation(cursor, zoom, geo[0], geo[1])) : 0;
    }

    public double treeCover(double latitude, double longitude) {
        // Always reads the full-detail tree sampler, whatever the column width.
        return cursors.get().trees.bilinear(latitude, longitude);
    }

    public void climate(double latitude, double longitude, ClimateGrid.Sample out) {
        climate.sample(latitude, longitude, out);
        // Applies the same temperature offset and precipitation factor that biomeAt uses, but
        // without altitude cooling.
        out.meanTemperature += settings.temperatureOffset();
        out.warmTemperature += settings.temperatureOffset();
        out.coldTemperature += settings.temperatureOffset();
        out.precipitation *= settings.precipitationFactor();
        out.dryPrecipitation *= settings.precipitationFactor();
    }
}
