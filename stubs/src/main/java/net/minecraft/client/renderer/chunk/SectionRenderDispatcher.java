/*
 * Stand-in for Minecraft's SectionRenderDispatcher, which can't be had here (plain; see README): the
 * render sections and their meshes; nothing is meshed.
 */
package net.minecraft.client.renderer.chunk;

import net.minecraft.core.BlockPos;

public class SectionRenderDispatcher {
    /** One 16-block section to draw, at its origin; never meshed. */
    public static class RenderSection {
        private final BlockPos origin;

        public RenderSection(BlockPos origin) {
            this.origin = origin;
        }

        public BlockPos getOrigin() {
            return origin;
        }

        public CompiledSection getCompiled() {
            return CompiledSection.UNCOMPILED;
        }

        public boolean isDirty() {
            return false;
        }

        public boolean hasAllNeighbors() {
            return true;
        }
    }

    /** A section's mesh. */
    public static class CompiledSection {
        public static final CompiledSection UNCOMPILED = new CompiledSection();

        public boolean hasNoRenderableLayers() {
            return true;
        }
    }
}
