/*
 * Stand-in for Minecraft's LevelRenderer, which can't be had here (plain; see README). It implements the
 * mod's LevelRendererAccessor as the woven class would: nothing is drawn, so there is no view area or
 * frustum, and the visible list stays empty.
 */
package net.minecraft.client.renderer;

import dev.galvimex.cubicearth.mixin.client.LevelRendererAccessor;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;

import org.jetbrains.annotations.Nullable;

public class LevelRenderer implements LevelRendererAccessor {
    private final ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections = new ObjectArrayList<>();

    /** The debug line on the sections drawn. */
    public String getSectionStatistics() {
        return "C: 0/0";
    }

    @Override
    @Nullable
    public ViewArea cubicearth$viewArea() {
        return null;
    }

    @Override
    @Nullable
    public Frustum cubicearth$cullingFrustum() {
        return null;
    }

    @Override
    public ObjectArrayList<SectionRenderDispatcher.RenderSection> cubicearth$visibleSections() {
        return visibleSections;
    }
}
