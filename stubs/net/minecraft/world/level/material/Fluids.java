// Stand-in for Minecraft (written from this mod's callers): the fluid kinds.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid("empty", false, 0);
    public static final Fluid WATER = new Fluid("water", true, 5);
    public static final Fluid FLOWING_WATER = new Fluid("flowing_water", false, 5);
    /**
     * Fixed delay 30; the game's lava waits 10 in ultra-warm dimensions.
     */
    public static final Fluid LAVA = new Fluid("lava", true, 30);
    public static final Fluid FLOWING_LAVA = new Fluid("flowing_lava", false, 30);

    static {
        link(EMPTY, EMPTY);
        link(WATER, FLOWING_WATER);
        link(LAVA, FLOWING_LAVA);
        FluidTags.WATER.bind(WATER);
        FluidTags.LAVA.bind(LAVA);
    }

    private Fluids() { }

    private static void link(Fluid still, Fluid flowing) {
        for (Fluid f : new Fluid[] {still, flowing}) { f.still = still; f.flowing = flowing; }
    }
}
