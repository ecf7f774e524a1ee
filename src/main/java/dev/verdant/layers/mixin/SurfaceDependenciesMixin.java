/*
 * Changes how chunk-generation steps are built so that the light and feature steps wait for a
 * wider ring of neighbouring chunks. Both checks read the parent step, which is already built, and
 * add to this builder before build() turns it into a ChunkStep.
 */
package dev.verdant.layers.mixin;

import net.minecraft.world.level.chunk.status.ChunkDependencies;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkStep.Builder.class)
public abstract class SurfaceDependenciesMixin {
    @Shadow @Final private ChunkStatus status;
    @Shadow @Final private ChunkStep parent;

    @Inject(method = "build",
            at = @At("HEAD"))
    private void requireNoiseHalo(CallbackInfoReturnable<ChunkStep> ci) {
        // For light initialization whose parent writes blocks within radius 1, neighbours within
        // radius 1 must first reach FEATURES, and this step's own write radius is set to 0.
        if (this.status == ChunkStatus.INITIALIZE_LIGHT
                && this.parent.blockStateWriteRadius() == 1) {
            ((ChunkStep.Builder) (Object) this).addRequirement(ChunkStatus.FEATURES, 1).blockStateWriteRadius(0);
        }
        // For the features step, CARVERS is required out to radius 2, and each status the parent
        // needed at radius r is also required at r + 2. Example: parent dependencies of size 3 add
        // requirements at radii 2, 3 and 4.
        if (this.status == ChunkStatus.FEATURES
                && this.parent.accumulatedDependencies().size() > 1) {
            ChunkStep.Builder builder = (ChunkStep.Builder) (Object) this;
            builder.addRequirement(ChunkStatus.CARVERS, 2);
            ChunkDependencies dependencies = this.parent.accumulatedDependencies();
            for (int radius = 0; radius < dependencies.size(); radius++) {
                builder.addRequirement(dependencies.get(radius), radius + 2);
            }
        }
    }
}
