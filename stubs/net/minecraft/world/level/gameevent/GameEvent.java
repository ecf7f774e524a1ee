// Stand-in for Minecraft (written from this mod's callers): a world event that listeners (sculk) may hear.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;

/** The events are held outside any registry in the stand-in (Holder.direct). */
public record GameEvent(int notificationRadius) {
    public static final Holder<GameEvent> BLOCK_PLACE = Holder.direct(new GameEvent(16));
}
