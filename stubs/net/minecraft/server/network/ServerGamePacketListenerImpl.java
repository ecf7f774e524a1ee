// Stand-in for Minecraft and NeoForge (written from this mod's callers): a player's connection, keeping what it was sent.
package net.minecraft.server.network;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public class ServerGamePacketListenerImpl {
    /** The payload ids the client said it can receive. */
    public final Set<ResourceLocation> channels = ConcurrentHashMap.newKeySet();
    /** Everything sent to the client, in order, as the client decoded it. */
    public final List<CustomPacketPayload> sent = new CopyOnWriteArrayList<>();

    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return channels.contains(type.id()); }
    public void send(CustomPacketPayload payload) { sent.add(payload); }
}
