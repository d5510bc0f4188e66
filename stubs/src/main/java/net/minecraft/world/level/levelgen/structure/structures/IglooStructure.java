/*
 * Stand-in for Minecraft's IglooStructure, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.world.level.levelgen.structure.Structure;

public class IglooStructure extends Structure {
}
