// Stand-in for Minecraft (written from this mod's callers): a fluid kind with its amount.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public record FluidState(Fluid fluid, int amount, boolean falling) {
    public Fluid getType() { return fluid; }
    public boolean isEmpty() { return fluid == Fluids.EMPTY; }
    public boolean isSource() { return !isEmpty() && fluid.isSource(); }
    public int getAmount() { return amount; }
    public float getOwnHeight() { return amount / 9.0F; }
    public boolean is(TagKey<Fluid> tag) { return fluid.is(tag); }
    public boolean is(Fluid other) { return fluid == other; }

    /** The liquid block that stands for this fluid; level 0 is a source, 1 to 7 flow, 8 falls. */
    public BlockState createLegacyBlock() {
        if (isEmpty()) return Blocks.AIR.defaultBlockState();
        var block = fluid.isSame(Fluids.WATER) ? Blocks.WATER : Blocks.LAVA;
        return block.defaultBlockState().setValue(LiquidBlock.LEVEL, isSource() ? 0 : falling ? 8 : 8 - amount);
    }
}
