// Stand-in for Minecraft (written from this mod's callers): the sounds of a block.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType STONE = new SoundType(1.0F, 1.0F, "stone");
    public static final SoundType GRAVEL = new SoundType(1.0F, 1.0F, "gravel");
    public static final SoundType GRASS = new SoundType(1.0F, 1.0F, "grass");
    public static final SoundType SAND = new SoundType(1.0F, 1.0F, "sand");
    public static final SoundType GLASS = new SoundType(1.0F, 1.0F, "glass");
    public final float volume, pitch;
    private final SoundEvent placeSound;

    /**
     * Builds only a place sound; Minecraft's SoundType also carries break, step, hit and fall
     * sounds.
     */
    public SoundType(float volume, float pitch, String name) {
        this.volume = volume;
        this.pitch = pitch;
        this.placeSound = SoundEvent.createVariableRangeEvent(net.minecraft.resources.ResourceLocation.withDefaultNamespace("block." + name + ".place"));
    }

    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public SoundEvent getPlaceSound() { return placeSound; }
}
