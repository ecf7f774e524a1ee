// Stand-in for Minecraft (written from this mod's callers): text colours.
package net.minecraft;

public enum ChatFormatting {
    GRAY, DARK_GRAY
}
