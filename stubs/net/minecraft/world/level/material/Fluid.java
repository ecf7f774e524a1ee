// Stand-in for Minecraft (written from this mod's callers): a fluid kind (empty, water or lava, source or flowing).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.LevelReader;

public class Fluid {
    private final String name;
    private final boolean source;
    private final int tickDelay;
    Fluid flowing, still;

    Fluid(String name, boolean source, int tickDelay) {
        this.name = name;
        this.source = source;
        this.tickDelay = tickDelay;
    }

    public FluidState defaultFluidState() { return new FluidState(this, this == Fluids.EMPTY ? 0 : 8, false); }
    /** The source state of this fluid kind. */
    public FluidState getSource(boolean falling) { return new FluidState(still, 8, falling); }
    /** A flowing state holding the given amount (1 to 8). */
    public FluidState getFlowing(int amount, boolean falling) { return new FluidState(flowing, amount, falling); }
    public Fluid getSource() { return still; }
    public Fluid getFlowing() { return flowing; }
    public int getTickDelay(LevelReader level) { return tickDelay; }
    public boolean isSource() { return source; }
    public boolean isSame(Fluid other) { return other != null && other.still == still; }
    public boolean is(TagKey<Fluid> tag) { return tag.contains(still); }
    @Override public String toString() { return name; }
}
