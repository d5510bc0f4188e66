/*
 * Stand-in for NeoForge's Mod annotation, which can't be had here (plain; see README).
 */
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a mod's entry class, which the loader constructs with the mod bus and the side. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {

    /** The mod's id. */
    String value();
}
