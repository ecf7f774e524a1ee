// Stand-in for Minecraft (written from this mod's callers): something that reloads with the resource packs.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}
