// Stand-in for NeoForge (written from this mod's callers): how a fluid is drawn; extensions are registered per fluid.
package net.neoforged.neoforge.client.extensions.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public interface IClientFluidTypeExtensions {
    /** By source fluid. */
    Map<Fluid, IClientFluidTypeExtensions> EXTENSIONS = new ConcurrentHashMap<>();
    /** A fluid without an extension: no texture, untinted. */
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() { };

    static IClientFluidTypeExtensions of(FluidState state) { return EXTENSIONS.getOrDefault(state.getType().getSource(), DEFAULT); }

    default ResourceLocation getStillTexture() { return null; }
    default int getTintColor(FluidState state, BlockAndTintGetter level, BlockPos pos) { return 0xFFFFFFFF; }
}
