/*
 * Stand-in for the companion mod bettercubicchunks's GravityEntity, which can't be had here
 * (plain; see README).
 */
package dev.galvimex.bettercubicchunks.cube.gravity;

/** What the companion mod adds to an entity: the way gravity pulls it. */
public interface GravityEntity {

    /** The entity's frame, whose up points away from the ground it stands on. */
    GravityFrame bcc$frame();

    /** How far the entity is turned between two frames, 0 to 1. */
    float bcc$tilt();
}
