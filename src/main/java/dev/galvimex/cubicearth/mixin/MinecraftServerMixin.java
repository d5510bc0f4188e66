/*
 * Replaces the spawn search that the server runs once when a world is created: an Earth world
 * takes its spawn from EarthSpawn.worldSpawn, near the configured point; other worlds keep
 * vanilla's search.
 */
package dev.galvimex.cubicearth.mixin;

import dev.galvimex.cubicearth.server.EarthSpawn;
import dev.galvimex.cubicearth.worldgen.EarthChunkGenerator;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.ServerLevelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sets the initial spawn of an Earth world from {@link EarthSpawn#worldSpawn}.
 */
@Mixin(MinecraftServer.class)
public abstract class MinecraftServerMixin {
    @Inject(method = "setInitialSpawn", at = @At("HEAD"), cancellable = true)
    private static void cubicearth$earthSpawn(ServerLevel level, ServerLevelData levelData, boolean generateBonusChest,
            boolean debug, CallbackInfo callback) {
        if (level.getChunkSource().getGenerator() instanceof EarthChunkGenerator earth) {
            levelData.setSpawn(EarthSpawn.worldSpawn(earth), 0.0F);
            callback.cancel();
        }
    }
}
