// Stand-in for Minecraft and NeoForge (written from this mod's callers): the client's connection, keeping what it sent.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public class ClientPacketListener {
    private final RegistryAccess registryAccess;
    /** The payload ids the server said it can receive. */
    public final Set<ResourceLocation> channels = ConcurrentHashMap.newKeySet();
    /** Everything sent to the server, in order, as the server decoded it. */
    public final List<CustomPacketPayload> sent = new CopyOnWriteArrayList<>();

    public ClientPacketListener(RegistryAccess registryAccess) { this.registryAccess = registryAccess; }

    public RegistryAccess registryAccess() { return registryAccess; }
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return channels.contains(type.id()); }
    public void send(CustomPacketPayload payload) { sent.add(payload); }
}
