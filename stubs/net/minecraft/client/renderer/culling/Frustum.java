// Stand-in for Minecraft (written from this mod's callers): the view volume; the stand-in has no view matrices, so it bounds nothing.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    public boolean isVisible(AABB box) { return true; }
}
