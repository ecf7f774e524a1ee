// Stand-in for Minecraft (written from this mod's callers): a world as seen by world generation.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface WorldGenLevel extends LevelAccessor {
    ServerLevel getLevel();

    default net.minecraft.core.RegistryAccess registryAccess() { return getLevel().registryAccess(); }
}
