/*
 * Extends the soil block that holds a tree's roots so it can be shorter than a full block. It adds
 * a HEIGHT property to the block state and makes every shape query rebuild the shape from the
 * neighbouring blocks. Any state that LayeredRoot.partial accepts gets that computed shape, passes
 * all light and decays through LayeredRoot.decay. Other states fall through to the soil block's
 * own code. When the block entity stores mixed layer slices, doDecay rebuilds those layers instead
 * of running the normal decay.
 */
package dev.verdant.layers.mixin.dynamictrees;

import com.dtteam.dynamictrees.tree.TreeHelper;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.verdant.layers.MixedLayers;
import dev.verdant.layers.compat.LayeredRoot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.dtteam.dynamictrees.block.soil.SoilBlock", remap = false)
public abstract class LayeredSoilMixin extends Block {
    protected LayeredSoilMixin(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Shadow
    public abstract Block getPrimitiveSoilBlock();

    /**
     * Marks the block's shapes as dynamic so the game does not cache one shape per state. The
     * partial shape depends on the branch radius in the block above, so a cached shape would go
     * stale when that branch grows.
     */
    @ModifyArg(method = "<init>", at = @At(value = "INVOKE", target = "Lcom/dtteam/dynamictrees/block/BlockWithDynamicHardness;<init>(Lnet/minecraft/world/level/block/state/BlockBehaviour$Properties;)V"), index = 0)
    private static BlockBehaviour.Properties dynamicRootShapes(BlockBehaviour.Properties properties) {
        return properties.dynamicShape();
    }

    @Inject(method = "createBlockStateDefinition", at = @At("TAIL"))
    private void capProperty(StateDefinition.Builder<Block, BlockState> builder, CallbackInfo ci) {
        // Adds HEIGHT at the end of the state definition so it joins whatever properties the soil
        // block defines itself. Without it, the setValue call in the constructor hook would throw
        // because the property would be unknown.
        builder.add(LayeredRoot.HEIGHT);
    }

    @Inject(method = "<init>", at = @At("TAIL"))
    private void defaultFullRoot(CallbackInfo ci) {
        // Runs after the constructor has registered its default state, so roots placed without an
        // explicit height start at 8.
        registerDefaultState(defaultBlockState().setValue(LayeredRoot.HEIGHT, 8));
    }

    /**
     * Finds the radius of the branch directly above, or 0 when that block is not a branch. It
     * passes the radius, together with the contact heights worked out for that radius, to
     * LayeredRoot.shape.
     */
    private VoxelShape geostep$shape(BlockState state, BlockGetter level, BlockPos pos) {
        var above = LayeredRoot.stateAt(level, pos.above());
        var branch = TreeHelper.getBranch(above);
        int radius = branch == null ? 0 : branch.getRadius(above);
        return LayeredRoot.shape(state, radius, LayeredRoot.contactHeights(level, pos, state, radius));
    }

    /**
     * One hook covers the outline, collision and visual shape. States that partial rejects return
     * without setting a value, so the original method runs.
     */
    @Inject(method = {"getShape", "getCollisionShape", "getVisualShape"}, at = @At("HEAD"), cancellable = true)
    private void capShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context, CallbackInfoReturnable<VoxelShape> ci) {
        if (LayeredRoot.partial(state))
            ci.setReturnValue(geostep$shape(state, level, pos));
    }

    @Inject(method = "getBlockSupportShape", at = @At("HEAD"), cancellable = true)
    private void capSupport(BlockState state, BlockGetter level, BlockPos pos, CallbackInfoReturnable<VoxelShape> ci) {
        if (LayeredRoot.partial(state))
            ci.setReturnValue(geostep$shape(state, level, pos));
    }

    @Inject(method = "getLightBlock", at = @At("HEAD"), cancellable = true)
    private void capLight(BlockState state, BlockGetter level, BlockPos pos, CallbackInfoReturnable<Integer> ci) {
        // Returning 0 lets all light pass through a partial root block, whatever the soil block
        // would normally report.
        if (LayeredRoot.partial(state))
            ci.setReturnValue(0);
    }

    @Override
    protected boolean useShapeForLightOcclusion(BlockState state) {
        return LayeredRoot.partial(state) || super.useShapeForLightOcclusion(state);
    }

    @Inject(method = "getDecayBlockState", at = @At("HEAD"), cancellable = true)
    private void restoreCap(BlockState state, BlockGetter level, BlockPos pos, CallbackInfoReturnable<BlockState> ci) {
        if (LayeredRoot.partial(state))
            ci.setReturnValue(LayeredRoot.decay(level, pos, state, getPrimitiveSoilBlock()));
    }

    @WrapMethod(method = "doDecay")
    private void restoreMixedCap(Level level, BlockPos pos, BlockState state, Operation<Void> original) {
        // When the block entity still holds material slices, it rebuilds the mixed layer column
        // from them and skips the original decay completely. An empty list or a missing entity
        // uses the normal decay path.
        if (level.getBlockEntity(pos) instanceof LayeredRoot.Data data && !data.geostep$slices().isEmpty())
            MixedLayers.set(level, pos, data.geostep$slices(), false);
        else
            original.call(level, pos, state);
    }
}
