/*
 * Enumerates the selectable projections; each constant's create builds the matching Projection
 * subclass centred on the given point. id gives the lower-case constant name and byId maps such a
 * string back by case-insensitive comparison, so byId(type.id()) returns type.
 */
package dev.galvimex.cubicearth.core.geo;

import java.util.Locale;

/**
 * Selectable map projection.
 */
public enum ProjectionType {
    AZIMUTHAL_EQUIDISTANT {
        @Override public Projection create(double lat0, double lon0) {
            return new Projection.AzimuthalEquidistant(lat0, lon0);
        }
    },
    LAMBERT_AZIMUTHAL {
        @Override public Projection create(double lat0, double lon0) {
            return new Projection.LambertAzimuthal(lat0, lon0);
        }
    },
    STEREOGRAPHIC {
        @Override public Projection create(double lat0, double lon0) {
            return new Projection.Stereographic(lat0, lon0);
        }
    },
    EQUIRECTANGULAR {
        @Override public Projection create(double lat0, double lon0) {
            return new Projection.Equirectangular(lat0, lon0);
        }
    },
    MERCATOR {
        @Override public Projection create(double lat0, double lon0) {
            return new Projection.Mercator(lat0, lon0);
        }
    },
    SINUSOIDAL {
        @Override public Projection create(double lat0, double lon0) {
            return new Projection.Sinusoidal(lat0, lon0);
        }
    },
    EQUAL_EARTH {
        @Override public Projection create(double lat0, double lon0) {
            return new Projection.EqualEarth(lat0, lon0);
        }
    };

    /** Builds a projection centred on the given latitude/longitude (degrees). */
    public abstract Projection create(double lat0, double lon0);

    /**
     * Locale.ROOT keeps lower-casing independent of the default locale, which could otherwise
     * alter letters such as I.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static ProjectionType byId(String id) {
        for (ProjectionType type : values()) {
            // A null id never matches, since equalsIgnoreCase returns false for null, so it
            // reaches the exception.
            if (type.name().equalsIgnoreCase(id)) return type;
        }
        throw new IllegalArgumentException("Unknown projection '" + id + "'");
    }
}
