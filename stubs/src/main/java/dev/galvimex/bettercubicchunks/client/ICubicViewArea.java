/*
 * Stand-in for the companion mod bettercubicchunks's ICubicViewArea, which can't be had here
 * (plain; see README).
 */
package dev.galvimex.bettercubicchunks.client;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

/**
 * What the companion mod adds to the client's view area: a window of render sections that moves
 * with the player, vertically as well, stored as a ring buffer indexed by the floor modulus of
 * each section coordinate.
 */
public interface ICubicViewArea {

    /** How many sections the window reaches up and down from the player's. */
    int bcc$verticalDistance();

    /** The section y at the window's bottom. */
    int bcc$windowMinSectionY();

    /** The window's height in sections. */
    int bcc$windowSize();

    /** The window's width along x, in sections. */
    int bcc$gridSizeX();

    /** The window's width along z, in sections. */
    int bcc$gridSizeZ();

    /** The window's sections, slot {@code (z * windowSize + y) * gridSizeX + x}. */
    SectionRenderDispatcher.RenderSection[] bcc$sectionArray();
}
