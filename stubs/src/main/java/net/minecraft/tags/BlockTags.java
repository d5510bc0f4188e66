/*
 * Stand-in for Minecraft's BlockTags, which can't be had here (plain; see README): the block tags
 * the mod names.
 */
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> LOGS = tag("logs");
    public static final TagKey<Block> LEAVES = tag("leaves");

    private static TagKey<Block> tag(String path) {
        return new TagKey<>(ResourceLocation.withDefaultNamespace(path));
    }
}
