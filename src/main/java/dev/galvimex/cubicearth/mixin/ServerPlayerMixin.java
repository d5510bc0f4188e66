/*
 * Chooses where a joining or respawning player appears around the spawn: on an Earth world
 * EarthSpawn.nearSpawn picks dry ground near it; other worlds keep vanilla's choice.
 */
package dev.galvimex.cubicearth.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.galvimex.cubicearth.server.EarthSpawn;
import dev.galvimex.cubicearth.worldgen.EarthChunkGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Places players of an Earth world through {@link EarthSpawn#nearSpawn}.
 */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerMixin {
    @WrapMethod(method = "adjustSpawnLocation")
    private BlockPos cubicearth$nearEarthSpawn(ServerLevel level, BlockPos spawn, Operation<BlockPos> original) {
        if (level.getChunkSource().getGenerator() instanceof EarthChunkGenerator earth) {
            return EarthSpawn.nearSpawn(earth, level, spawn);
        }
        return original.call(level, spawn);
    }
}
