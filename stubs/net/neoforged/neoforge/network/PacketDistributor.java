// Stand-in for NeoForge (written from this mod's callers): sends a payload over the wire, encoded and decoded with its registered codec.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() { }

    /** Fails for a payload that is not registered to the client. */
    @SuppressWarnings("unchecked")
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.PAYLOADS.get(payload.type().id());
        if (registration == null || !registration.toClient()) throw new IllegalStateException("Not a clientbound payload: " + payload.type().id());
        var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) registration.codec();
        RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.serverLevel().registryAccess());
        codec.encode(wire, payload);
        player.connection.send(codec.decode(wire));
    }

    /** From the client; fails for a payload that is not registered to the server. */
    @SuppressWarnings("unchecked")
    public static void sendToServer(CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.PAYLOADS.get(payload.type().id());
        if (registration == null || registration.toClient()) throw new IllegalStateException("Not a serverbound payload: " + payload.type().id());
        var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) registration.codec();
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf(Unpooled.buffer(), connection.registryAccess());
        codec.encode(wire, payload);
        connection.send(codec.decode(wire));
    }
}
