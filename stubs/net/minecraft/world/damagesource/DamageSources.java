// Stand-in for Minecraft (written from this mod's callers): the damage sources a level hands out.
package net.minecraft.world.damagesource;

public class DamageSources {
    private final DamageSource hotFloor = new DamageSource("hotFloor", true);

    /** Standing on magma. */
    public DamageSource hotFloor() { return hotFloor; }
}
