// Stand-in for Minecraft (written from this mod's callers): a place inside a world's save folder.
package net.minecraft.world.level.storage;

public record LevelResource(String getId) {
    public static final LevelResource ROOT = new LevelResource(".");
}
