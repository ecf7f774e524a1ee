/*
 * Adjusts the gravity processor used when structure templates are placed. While
 * VillagePlacement.ROAD holds TRUE, the height lookup goes through VillagePlacement.roadHeight.
 * Each placed path or grass block is then either dropped or replaced by a layer block of the same
 * material. Both hooks read the same flag, so when it is unset or false the processor behaves as
 * vanilla.
 */
package dev.verdant.layers.mixin;

import dev.verdant.layers.TerrainLayerBlock;
import dev.verdant.layers.TerrainSmoothing;
import dev.verdant.layers.VerdantLayers;
import dev.verdant.layers.VillagePlacement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.GravityProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GravityProcessor.class)
public abstract class VillagePathMixin {
    @Redirect(method = "processBlock",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/LevelReader;getHeight(Lnet/minecraft/world/level/levelgen/Heightmap$Types;II)I"))
    private int stableRoadHeight(LevelReader level, Heightmap.Types type, int x, int z) {
        // The vanilla height is always computed: it is the result when the flag is off and the
        // fallback passed to roadHeight when it is on. Boolean.TRUE.equals treats a null flag as
        // false.
        int fallback = level.getHeight(type, x, z);
        return Boolean.TRUE.equals(VillagePlacement.ROAD.get()) ? VillagePlacement.roadHeight(level, x, z, fallback) : fallback;
    }

    @Inject(method = "processBlock",
            at = @At("RETURN"), cancellable = true)
    private void layeredRoad(LevelReader level, BlockPos origin, BlockPos pivot, StructureTemplate.StructureBlockInfo raw, StructureTemplate.StructureBlockInfo info, StructurePlaceSettings settings, CallbackInfoReturnable<StructureTemplate.StructureBlockInfo> ci) {
        StructureTemplate.StructureBlockInfo result = ci.getReturnValue();
        if (!Boolean.TRUE.equals(VillagePlacement.ROAD.get()) || result == null) return;

        // Only blocks whose TerrainSmoothing material name is dirt_path or grass are converted;
        // that name is also the key into VerdantLayers.LAYERS below.
        String name = TerrainSmoothing.material(result.state());
        if (!"dirt_path".equals(name) && !"grass".equals(name)) return;

        BlockState ground = level.getBlockState(result.pos());
        BlockState above = level.getBlockState(result.pos().above());
        // The block is removed from the template when its target position already holds a fluid,
        // or when the block above is not a terrain layer and has a sturdy downward face covering
        // the road.
        if (!ground.getFluidState().isEmpty()
                || (!(above.getBlock() instanceof TerrainLayerBlock)
                && above.isFaceSturdy(level, result.pos().above(), Direction.DOWN))) {
            ci.setReturnValue(null);
            return;
        }

        // The original block is kept only when roadLayers returns 8 or more and the ground is not
        // itself a terrain layer; otherwise it becomes a layer block with that count. Example: 5
        // gives a five-layer block, while 8 on plain ground keeps the original block.
        int layers = VillagePlacement.roadLayers(level, result.pos());
        if (layers < 8 || ground.getBlock() instanceof TerrainLayerBlock) {
            ci.setReturnValue(new StructureTemplate.StructureBlockInfo(
                    result.pos(),
                    VerdantLayers.LAYERS.get(name).get().defaultBlockState().setValue(TerrainLayerBlock.LAYERS, layers),
                    result.nbt()));
        }
    }
}
