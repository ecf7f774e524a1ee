// Stand-in for Minecraft (written from this mod's callers): one line of text laid out for drawing.
package net.minecraft.util;

public record FormattedCharSequence(String text) { }
