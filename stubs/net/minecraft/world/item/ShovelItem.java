// Stand-in for Minecraft (written from this mod's callers): a shovel; with NeoForge it can flatten soil into a path.
package net.minecraft.world.item;

import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

public class ShovelItem extends Item {
    public ShovelItem(Properties properties) { super(properties); }

    @Override public boolean canPerformAction(ItemStack stack, ItemAbility ability) { return ability == ItemAbilities.SHOVEL_FLATTEN; }
}
