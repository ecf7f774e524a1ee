// Stand-in for Minecraft (written from this mod's callers): a status effect.
package net.minecraft.world.effect;

public class MobEffect {
}
