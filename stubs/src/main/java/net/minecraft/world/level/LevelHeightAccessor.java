/*
 * Stand-in for Minecraft's LevelHeightAccessor, which can't be had here (plain; see README). A vertical build
 * range: its lowest block and its height in blocks.
 */
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getHeight();

    int getMinBuildHeight();

    /** One above the highest buildable block. */
    default int getMaxBuildHeight() {
        return getMinBuildHeight() + getHeight();
    }

    /** The index, from 0 at the bottom, of the 16-block section numbered {@code sectionY}. */
    default int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - (getMinBuildHeight() >> 4);
    }

    /** The index, from 0 at the bottom, of the section that holds block height {@code y}. */
    default int getSectionIndex(int y) {
        return getSectionIndexFromSectionY(y >> 4);
    }

    /** The section number (block height divided by 16) of the section at {@code index}. */
    default int getSectionYFromSectionIndex(int index) {
        return index + (getMinBuildHeight() >> 4);
    }

    static LevelHeightAccessor create(int minBuildHeight, int height) {
        return new LevelHeightAccessor() {
            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public int getMinBuildHeight() {
                return minBuildHeight;
            }
        };
    }
}
