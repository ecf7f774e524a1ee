// Stand-in for NeoForge (written from this mod's callers): the render layers a model draws in.
package net.neoforged.neoforge.client;

import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.RenderType;

public record ChunkRenderTypeSet(Set<RenderType> types) {
    public static ChunkRenderTypeSet of(RenderType... types) { return new ChunkRenderTypeSet(Set.of(types)); }
    public List<RenderType> asList() { return List.copyOf(types); }
}
