// Stand-in for Minecraft (written from this mod's callers): the volume category of a sound.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS
}
