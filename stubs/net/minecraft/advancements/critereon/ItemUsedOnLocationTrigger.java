// Stand-in for Minecraft (written from this mod's callers): the advancement trigger of placing a block.
package net.minecraft.advancements.critereon;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class ItemUsedOnLocationTrigger {
    /** The stand-in loads no advancements, so no criterion listens: nothing to award. */
    public void trigger(ServerPlayer player, BlockPos pos, ItemStack stack) { }
}
