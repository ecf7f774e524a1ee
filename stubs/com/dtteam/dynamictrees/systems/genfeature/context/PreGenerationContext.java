// Stand-in for Dynamic Trees (written from this mod's callers): where a tree is about to generate.
package com.dtteam.dynamictrees.systems.genfeature.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;

public record PreGenerationContext(LevelAccessor level, BlockPos pos) {
}
