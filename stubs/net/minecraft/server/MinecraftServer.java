// Stand-in for Minecraft (written from this mod's callers): the running server; the launcher's game-test run has one.
package net.minecraft.server;

public class MinecraftServer {
    /** The server thread: the one that made the server. */
    private final Thread thread = Thread.currentThread();

    public boolean isSameThread() { return Thread.currentThread() == thread; }
}
