/*
 * Stand-in for the companion mod bettercubicchunks's GravityMode, which can't be had here (plain;
 * see README).
 */
package dev.galvimex.bettercubicchunks.cube;

import java.util.Locale;

/** How gravity pulls on a cube world: toward the nearest face, toward the centre, or a blend. */
public enum GravityMode {
    FACE,
    CENTRE,
    CYLINDER;

    /** The name in saved settings and in the lang keys. */
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The mode of that name; an unknown name gives {@link #FACE}. */
    public static GravityMode fromName(String name) {
        for (GravityMode mode : values()) {
            if (mode.getSerializedName().equals(name)) {
                return mode;
            }
        }
        return FACE;
    }
}
