/*
 * Stand-in for Minecraft's LayerLightSectionStorage, which can't be had here (plain; see README):
 * only the kinds of section storage are named here.
 */
package net.minecraft.world.level.lighting;

public abstract class LayerLightSectionStorage {
    /** How a section's light is held. */
    public enum SectionType {
        /** No light is held for the section. */
        EMPTY("-");

        private final String display;

        SectionType(String display) {
            this.display = display;
        }

        /** A short mark for debug output. */
        public String display() {
            return display;
        }
    }
}
