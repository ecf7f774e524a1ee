// Stand-in for Minecraft (written from this mod's callers): the running server; the launcher's game-test run has one.
package net.minecraft.server;

public class MinecraftServer {
}
