/*
 * Vetoes vanilla village placement on terrain that TerrainVillages rejects. For generators that
 * TerrainVillages.applies accepts, a jigsaw structure keyed in the minecraft namespace with a path
 * starting with village_ gets no generation point when TerrainVillages.suitable is false. Other
 * jigsaw structures and other generators go on to vanilla's search.
 */
package dev.verdant.layers.mixin;

import dev.verdant.layers.TerrainVillages;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(JigsawStructure.class)
public abstract class VillageSiteMixin {
    @Inject(method = "findGenerationPoint",
            at = @At("HEAD"), cancellable = true)
    private void gentleVillage(Structure.GenerationContext context, CallbackInfoReturnable<Optional<Structure.GenerationStub>> cir) {
        if (!TerrainVillages.applies(context.chunkGenerator())) return;
        // The structure is identified by its key in the structure registry; a null key leaves it
        // to vanilla.
        ResourceLocation id = context.registryAccess().registryOrThrow(Registries.STRUCTURE).getKey((Structure) (Object) this);
        if (id != null && id.getNamespace().equals("minecraft") && id.getPath().startsWith("village_")
                && !TerrainVillages.suitable(context)) {
            cir.setReturnValue(Optional.empty());
        }
    }
}
