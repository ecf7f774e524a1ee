// Stand-in for Minecraft (written from this mod's callers): the loaded resource packs, as one provider.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManager extends ResourceProvider {
}
