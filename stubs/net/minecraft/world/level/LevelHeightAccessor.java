// Stand-in for Minecraft (written from this mod's callers): the vertical extent of a world.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getMinBuildHeight();
    /** The first height above the world, exclusive. */
    int getMaxBuildHeight();

    default int getHeight() { return getMaxBuildHeight() - getMinBuildHeight(); }
    default int getSectionsCount() { return getHeight() >> 4; }
    default int getSectionIndex(int y) { return (y >> 4) - (getMinBuildHeight() >> 4); }
    default boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }
}
