/*
 * The renderer is cast to this interface to read these fields, and each method returns the field's
 * current value.
 */
package dev.galvimex.cubicearth.mixin.client;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to the renderer's view area, culling frustum and visible section list.
 */
@Mixin(LevelRenderer.class)
public interface LevelRendererAccessor {
    /**
     * May be null, as annotated, so callers must check before use; the same holds for the frustum
     * below.
     */
    @Accessor("viewArea")
    @Nullable
    ViewArea cubicearth$viewArea();

    @Accessor("cullingFrustum")
    @Nullable
    Frustum cubicearth$cullingFrustum();

    /**
     * Returns the renderer's own list object, so any change to it changes what the renderer holds.
     */
    @Accessor("visibleSections")
    ObjectArrayList<SectionRenderDispatcher.RenderSection> cubicearth$visibleSections();
}
