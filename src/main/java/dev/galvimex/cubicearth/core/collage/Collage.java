/*
 * Turns a parsed layout into regions that map blocks to real latitude and longitude and back. Each
 * Region pairs an azimuthal equidistant projection centred on its real centre with a
 * rotate-and-scale step between blocks and that projection's metre frame. locate takes a block
 * through a cheap reach test, that step, the edge-fade weight and the inverse projection, and
 * keeps the strongest hits. toGeo answers from the strongest hit, toBlock goes the other way
 * through the forward projection, and nearest compares centre distances only. Callers supply the
 * Hit slots and scratch arrays, so lookups allocate nothing, and one set of arrays must not serve
 * two calls at once.
 */
package dev.galvimex.cubicearth.core.collage;

import dev.galvimex.cubicearth.core.geo.Projection;
import dev.galvimex.cubicearth.core.geo.ProjectionType;
import dev.galvimex.cubicearth.core.terrain.SimplexNoise;

/**
 * The compiled form of a {@link CollageLayout}: every region precomputed into
 * something that answers where a block is on Earth and which regions see it,
 * from plain doubles.
 *
 * <p>A region is a rectangle of real ground laid into a rectangle of blocks.
 * {@code scale} fixes how many metres one block stands for; the block
 * rectangle is then whatever size the real rectangle needs at that scale,
 * rotated onto the region's place in the world.
 *
 * <p>Regions may overlap around their edges, so a block belongs to up to
 * {@link #MAX_HITS} regions at once, each weighted by how deep inside it the
 * block sits.
 */
public final class Collage {

    /**
     * One layout region with every derived value fixed at construction; lengths are real metres,
     * except x, z and reach, which are blocks.
     */
    public static final class Region {
        public final String name;
        public final double latitude;
        public final double longitude;
        public final Projection projection;
        /**
         * Half the real rectangle's width in metres, so the rectangle spans -halfWidth to
         * +halfWidth along u; weight and toBlock both test against it.
         */
        final double halfWidth;
        final double halfHeight;
        /** Block where the region's centre lies. */
        public final double x;
        public final double z;
        /** Metres of the real world per block. */
        public final double scale;
        /** Vertical exaggeration divided by the scale. */
        public final double vertical;
        /**
         * Cosine and sine of the rotation, computed once so local and toBlock only multiply.
         */
        final double cos, sin;
        final boolean mirror;
        /** Margin in real metres around the region, where it fades into its neighbours'. */
        final double margin;
        /** Amplification of the land's relief, between 1 and 3. */
        public final double mountains;
        /** Metres the region's land is raised. */
        public final double raise;
        /** Metres its land is sunk toward sea level at a region edge. */
        public final double sink;
        final double outlineWavelength;
        final SimplexNoise outline;
        /** Blocks from the region's centre past which it has no weight. */
        public final double reach;

        Region(CollageLayout.Region raw) {
            this.name = raw.name == null ? "" : raw.name;
            this.latitude = raw.center[0];
            this.longitude = raw.center[1];
            this.projection = ProjectionType.AZIMUTHAL_EQUIDISTANT.create(latitude, longitude);
            // size_km times 1000 over 2: a region 1600 km wide gets halfWidth 800000 m.
            this.halfWidth = raw.size_km[0] * 500.0;
            this.halfHeight = raw.size_km[1] * 500.0;
            this.x = raw.at[0];
            this.z = raw.at[1];
            this.scale = raw.scale;
            // A NaN or non-positive exaggeration falls back to the cube root of the scale; at
            // scale 5 that is about 1.71, so vertical is about 0.342.
            double exaggeration = Double.isNaN(raw.exaggeration) || raw.exaggeration <= 0 ? Math.cbrt(raw.scale) : raw.exaggeration;
            this.vertical = exaggeration / raw.scale;
            double theta = Math.toRadians(raw.rotation);
            this.cos = Math.cos(theta);
            this.sin = Math.sin(theta);
            this.mirror = raw.mirror;
            // Kept at 1 m or more, because weight divides by twice the margin; margin_km 0 becomes
            // a 1 m fade.
            this.margin = Math.max(1.0, raw.margin_km * 1000.0);
            // Out-of-range values are clamped rather than rejected: 0.5 becomes 1 and 5 becomes 3.
            this.mountains = Math.max(1.0, Math.min(3.0, raw.mountains));
            this.raise = raw.raise_m;
            // A negative sink is treated as 0.
            this.sink = Math.max(0.0, raw.sink_m);
            // Noise period of the wandering outline, 80% of the shorter half side but never under
            // 2 km; a 1600 by 1600 km region gets 640000 m.
            this.outlineWavelength = Math.max(2_000.0, Math.min(halfWidth, halfHeight) * 0.8);
            // Seeded from the centre truncated to thousandths of a degree, so a region's outline
            // is the same every run and two regions with the same centre share it.
            this.outline = new SimplexNoise(789_079L + (long) (latitude * 1_000) * 31L + (long) (longitude * 1_000));
            // Block radius past which weight is surely zero: the half-diagonal plus two margins,
            // more than the one margin the fade reaches past the rectangle, plus a spare block.
            // 1600 km square, scale 5, margin 8 km: (1131371 + 16000) / 5 + 1, about 229475.
            this.reach = (Math.hypot(halfWidth, halfHeight) + 2 * margin) / scale + 1.0;
        }

        public double widthBlocks() {
            // Full width in blocks; 1600 km at scale 5 gives 320000.
            return 2 * halfWidth / scale;
        }

        public double heightBlocks() {
            return 2 * halfHeight / scale;
        }

        /** A block's position in the region's own map frame, in metres. */
        public void local(double blockX, double blockZ, double[] out) {
            double dx = blockX - x;
            double dz = blockZ - z;
            // The rows (cos, sin) and (sin, -cos) form a reflection, so at rotation 0 u runs along
            // +x and v along -z, and the same matrix undoes itself in toBlock.
            double u = (dx * cos + dz * sin) * scale;
            double v = (dx * sin - dz * cos) * scale;
            // Mirroring negates u after the turn, so toBlock must negate it before.
            out[0] = mirror ? -u : u;
            out[1] = v;
        }

        /** A map-frame position (metres) back to its block, inverting {@link #local}. */
        public void toBlock(double u, double v, double[] out) {
            // The mirror is undone first, reversing local's order.
            if (mirror) u = -u;
            double dx = (u * cos + v * sin) / scale;
            double dz = (u * sin - v * cos) / scale;
            out[0] = x + dx;
            out[1] = z + dz;
        }

        /**
         * How firmly this region owns a point of its map frame, in
         * [0, 1]: 1 across the interior, dropping to 0 across its margin.
         *
         * <p>The drop runs through a smoothstep, and the margin's outline
         * wanders by a fraction of the margin, driven by noise.
         */
        public double weight(double u, double v) {
            // The full-weight core is the rectangle shrunk by one margin on each side.
            double insideX = halfWidth - margin;
            double insideY = halfHeight - margin;
            // ex and ey are how far past the core the point lies on each axis, zero inside, so d
            // is the distance to the core's nearest point, rounded at corners.
            double ex = Math.max(0.0, Math.abs(u) - insideX);
            double ey = Math.max(0.0, Math.abs(v) - insideY);
            if (ex == 0.0 && ey == 0.0) return 1.0;
            double d = Math.hypot(ex, ey);
            // Two margins past the core, one margin beyond the rectangle's edge, the weight is
            // zero whatever the noise, and no noise is sampled.
            if (d >= 2.0 * margin) return 0.0;
            // Two noise octaves, the second at 3.1 times the frequency and offset so the two don't
            // line up, mixed 65 to 35.
            double wander = outline.noise(u / outlineWavelength, v / outlineWavelength) * 0.65
                    + outline.noise(u / outlineWavelength * 3.1 + 7.0, v / outlineWavelength * 3.1 - 3.0) * 0.35;
            // A linear ramp from 1 at the core to 0 two margins out, shifted by wander times half
            // a margin. Margin 8000 m, no wander, 4000 m past the core: t = 0.75, weight 0.84375;
            // at the rectangle's edge, d = margin, the weight is 0.5.
            double t = 1.0 - (d + wander * margin * 0.5) / (2.0 * margin);
            // The wander can push t outside [0, 1], so both ends are clamped before the
            // smoothstep.
            if (t <= 0.0) return 0.0;
            if (t >= 1.0) return 1.0;
            // Smoothstep 3t² − 2t³ is flat at both ends, so the blend has no kink where the fade
            // starts or stops.
            return t * t * (3.0 - 2.0 * t);
        }
    }

    /** Most regions a block can sit in at once. */
    private static final int MAX_HITS = 6;

    /** One region found at a block, and how much of it. */
    public static final class Hit {
        public Region region;
        /** In (0, 1]. */
        public double weight;
        /** The block's position within this region, in the region's projection. */
        public double latitude;
        public double longitude;
    }

    /** The reusable slots a caller fills {@link #locate} into. */
    public static Hit[] hits() {
        // Every slot is allocated up front, so locate only overwrites fields; keep one array per
        // thread and reuse it.
        Hit[] hits = new Hit[MAX_HITS];
        for (int i = 0; i < hits.length; i++) hits[i] = new Hit();
        return hits;
    }

    public final String name;
    /**
     * Layout order settles ties: the first listed wins in toBlock, in nearest and among
     * equal-weight hits in locate.
     */
    public final Region[] regions;
    /** The face size given by the layout. */
    public final double face;
    /** Height of the sea floor in metres. */
    public final double seaFloor;
    /** Where a player is sent to stand on solid ground. */
    public final double spawnX;
    public final double spawnZ;

    public Collage(CollageLayout layout) {
        this.name = layout.name == null ? "" : layout.name;
        // A layout that came through load's file path or read has passed the check for at least
        // one region.
        this.regions = new Region[layout.regions.size()];
        for (int i = 0; i < regions.length; i++) regions[i] = new Region(layout.regions.get(i));
        this.face = layout.face;
        this.seaFloor = layout.sea_floor_m;
        // Without a spawn, the player is sent to the origin column.
        this.spawnX = layout.spawn == null ? 0.0 : layout.spawn[0];
        this.spawnZ = layout.spawn == null ? 0.0 : layout.spawn[1];
    }

    /**
     * Every region a block belongs to, strongest first, written into
     * {@code out}; sets the weight, the block's position within that region,
     * and returns how many.
     *
     * <p>{@code scratch} carries the region's map-frame position between the
     * weight and the projection, and must be two long.
     */
    public int locate(double blockX, double blockZ, Hit[] out, double[] scratch) {
        int count = 0;
        for (Region region : regions) {
            double dx = blockX - region.x, dz = blockZ - region.z;
            // A squared-distance circle test against reach skips the rotation, noise and
            // projection for regions surely too far away.
            if (dx * dx + dz * dz > region.reach * region.reach) continue;
            region.local(blockX, blockZ, scratch);
            double u = scratch[0];
            double v = scratch[1];
            double weight = region.weight(u, v);
            if (weight <= 0) continue;
            // inverse overwrites scratch with latitude and longitude, which is why u and v were
            // copied out first; a point it rejects is dropped even with positive weight.
            if (!region.projection.inverse(u, v, scratch)) continue;
            // Capacity is out.length, not MAX_HITS, so a shorter array keeps fewer hits.
            if (count == out.length) {
                // Full: replace the weakest only by a stronger one, so the
                // strongest MAX_HITS survive however the regions were listed.
                int weakest = 0;
                for (int i = 1; i < count; i++) if (out[i].weight < out[weakest].weight) weakest = i;
                // On a tie the hit already held stays, so the earlier-listed region wins.
                if (out[weakest].weight >= weight) continue;
                fill(out[weakest], region, weight, scratch[0], scratch[1]);
            } else {
                fill(out[count++], region, weight, scratch[0], scratch[1]);
            }
        }
        // Strongest first; an insertion sort, for the slots are few.
        for (int i = 1; i < count; i++) {
            int j = i;
            // A strict comparison keeps equal weights in the order they were found.
            while (j > 0 && out[j].weight > out[j - 1].weight) {
                Hit t = out[j];
                out[j] = out[j - 1];
                out[j - 1] = t;
                j--;
            }
        }
        // Only out[0] to out[count - 1] are meaningful; later slots still hold whatever an earlier
        // call wrote.
        return count;
    }

    private static void fill(Hit hit, Region region, double weight, double latitude, double longitude) {
        hit.region = region;
        hit.weight = weight;
        hit.latitude = latitude;
        hit.longitude = longitude;
    }

    /**
     * @param scratch must be two long; reused to avoid per-column allocation.
     * @return {@code true} if a region contains the block and {@code out[0..1]} was filled with (latitude, longitude).
     */
    public boolean toGeo(double blockX, double blockZ, double[] out, Hit[] hits, double[] scratch) {
        // Only the strongest hit gives the answer; weaker overlapping regions are not blended into
        // the coordinates.
        int count = locate(blockX, blockZ, hits, scratch);
        if (count == 0) return false;
        out[0] = hits[0].latitude;
        out[1] = hits[0].longitude;
        return true;
    }

    /**
     * Where a point of the real world lands in the map, writing (x, z) to {@code out[0..1]}.
     * {@code scratch} must be two long.
     * @return {@code true} if some region contains the point and {@code out} was filled.
     */
    public boolean toBlock(double latitude, double longitude, double[] out, double[] scratch) {
        // The first region in layout order whose rectangle holds the point wins, whatever its
        // weight, so in an overlap it may differ from toGeo's strongest region.
        for (Region region : regions) {
            if (!region.projection.forward(latitude, longitude, scratch)) continue;
            double u = scratch[0], v = scratch[1];
            // The bare rectangle, without the fade margin that weight adds around it.
            if (Math.abs(u) > region.halfWidth || Math.abs(v) > region.halfHeight) continue;
            region.toBlock(u, v, out);
            return true;
        }
        return false;
    }

    /** The region whose centre lies nearest a block. */
    public Region nearest(double blockX, double blockZ) {
        Region best = regions[0];
        double bestDistance = Double.MAX_VALUE;
        for (Region region : regions) {
            // Distance in blocks between centres only, so a large region loses to a small one
            // whose centre is nearer.
            double d = Math.hypot(blockX - region.x, blockZ - region.z);
            // Strict comparison: on equal distances the earlier-listed region is kept.
            if (d < bestDistance) {
                bestDistance = d;
                best = region;
            }
        }
        return best;
    }
}
