// Stand-in for Minecraft (written from this mod's callers): what a piece of text is made of (literal or translated).
package net.minecraft.network.chat;

public interface ComponentContents {
}
