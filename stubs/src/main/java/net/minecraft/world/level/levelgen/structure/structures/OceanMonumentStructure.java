/*
 * Stand-in for Minecraft's OceanMonumentStructure, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.world.level.levelgen.structure.Structure;

public class OceanMonumentStructure extends Structure {
}
