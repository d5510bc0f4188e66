/*
 * Stand-in for Minecraft's StructureTemplateManager, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** Loads structure templates; only passed along here. */
public class StructureTemplateManager {
}
