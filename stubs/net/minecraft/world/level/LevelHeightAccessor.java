// Stand-in for Minecraft (written from this mod's callers): the vertical extent of a world.
package net.minecraft.world.level;

/** Implementors give the minimum and one of the maximum or the height; each default follows from the other. */
public interface LevelHeightAccessor {
    int getMinBuildHeight();
    /** The first height above the world, exclusive. */
    default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }

    default int getHeight() { return getMaxBuildHeight() - getMinBuildHeight(); }
    default int getSectionsCount() { return getHeight() >> 4; }
    default int getMinSection() { return getMinBuildHeight() >> 4; }
    /** Exclusive. */
    default int getMaxSection() { return ((getMaxBuildHeight() - 1) >> 4) + 1; }
    default int getSectionIndex(int y) { return (y >> 4) - (getMinBuildHeight() >> 4); }
    default boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }
}
