// Stand-in for Minecraft (written from this mod's callers): an item model's display transform per context; the stand-in bakes none, so all are the identity.
package net.minecraft.client.renderer.block.model;

import net.minecraft.world.item.ItemDisplayContext;

public class ItemTransforms {
    public static final ItemTransforms NO_TRANSFORMS = new ItemTransforms();

    public ItemTransform getTransform(ItemDisplayContext context) { return ItemTransform.NO_TRANSFORM; }
}
