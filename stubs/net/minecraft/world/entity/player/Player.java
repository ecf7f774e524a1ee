// Stand-in for Minecraft (written from this mod's callers): a player with game-mode abilities.
package net.minecraft.world.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final Abilities abilities = new Abilities();

    /** A survival player in the level; set getAbilities() for other game modes. */
    public Player(Level level) { super(EntityType.PLAYER, level); }

    public Abilities getAbilities() { return abilities; }

    /** Whether the player may place with the stack against that face; adventure mode may not. */
    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) { return abilities.mayBuild; }

    @Override
    public boolean hasInfiniteMaterials() { return abilities.instabuild; }
}
