// Stand-in for Minecraft (written from this mod's callers): the running server; the launcher's game-test run has one.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** The thread that creates it is its server thread; tasks handed to it run there on the next tick. */
public class MinecraftServer implements Executor {
    private final Thread serverThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final PlayerList players = new PlayerList();
    private final RegistryAccess registries = new RegistryAccess(new MappedRegistry<>(Registries.BIOME));
    private final Path worldDirectory;
    private volatile boolean running = true;
    private int tickCount;

    public MinecraftServer() { this(Path.of("world")); }
    public MinecraftServer(Path worldDirectory) { this.worldDirectory = worldDirectory; }

    public boolean isRunning() { return running; }
    public void halt(boolean waitForServer) { running = false; }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    @Override public void execute(Runnable task) { tasks.add(task); }
    public int getTickCount() { return tickCount; }
    public PlayerList getPlayerList() { return players; }
    public RegistryAccess registryAccess() { return registries; }
    public Path getWorldPath(LevelResource resource) { return worldDirectory.resolve(resource.getId()); }

    /** One tick: the handed-over tasks run, then the tick count moves on and ServerTickEvent.Post is posted. */
    public void tickServer() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
