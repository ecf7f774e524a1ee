// Stand-in for Minecraft (written from this mod's callers): the vanilla data component types the mod reads.
package net.minecraft.core.component;

import net.minecraft.world.item.component.BlockItemStateProperties;

public final class DataComponents {
    /** Block state properties a block item applies to the state it places. */
    public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE =
            DataComponentType.<BlockItemStateProperties>builder().build();

    private DataComponents() { }
}
