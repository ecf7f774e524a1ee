// Stand-in for Dynamic Trees (written from this mod's callers): a generated tree, its root position and the ground it replaced.
package com.dtteam.dynamictrees.systems.genfeature.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public record PostGenerationContext(LevelAccessor level, BlockPos pos, BlockState initialDirtState) {
}
