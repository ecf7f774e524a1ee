// Stand-in for Minecraft (written from this mod's callers): a hoe; with NeoForge it can till soil.
package net.minecraft.world.item;

import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

public class HoeItem extends Item {
    public HoeItem(Properties properties) { super(properties); }

    @Override public boolean canPerformAction(ItemStack stack, ItemAbility ability) { return ability == ItemAbilities.HOE_TILL; }
}
