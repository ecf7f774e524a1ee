// Stand-in for Minecraft (written from this mod's callers): one display transform of an item model.
package net.minecraft.client.renderer.block.model;

import com.mojang.blaze3d.vertex.PoseStack;

public class ItemTransform {
    public static final ItemTransform NO_TRANSFORM = new ItemTransform();

    /** The identity leaves the poses as they are. */
    public void apply(boolean leftHand, PoseStack poses) { }
}
