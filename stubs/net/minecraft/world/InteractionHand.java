// Stand-in for Minecraft (written from this mod's callers): the hand holding the used item.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
