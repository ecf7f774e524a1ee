package dev.verdant.layers.lod;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Session and heightfield-tile networking, optional like VoxelNetwork's payloads.
 */
@EventBusSubscriber(modid = "verdantlayers", bus = EventBusSubscriber.Bus.MOD)
public final class LodNetwork {
    /**
     * Client-side handler for Info; read on each packet.
     */
    public static Consumer<Info> infoReceiver = ignored -> {};

    @SubscribeEvent
    public static void register(final RegisterPayloadHandlersEvent event) {
        // Bump the version whenever a codec below changes.
        final PayloadRegistrar registrar = event.registrar("geostep-lod-1").optional();
        registrar.playToClient(Info.TYPE, Info.CODEC, (payload, context) -> infoReceiver.accept(payload));
        // The client half that drew tiles (LodGpu) is not part of this version: tiles are dropped.
        registrar.playToClient(Tile.TYPE, Tile.CODEC, (payload, context) -> {});
        registrar.playToServer(Request.TYPE, Request.CODEC, (payload, context) -> {
            if (context.player() instanceof ServerPlayer player) LodServer.request(player, payload);
        });
    }

    public record Info(long session, ResourceLocation dimension, int radius) implements CustomPacketPayload {
        public static final Type<Info> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("verdantlayers", "lod_info"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Info> CODEC = StreamCodec.of(
                (buffer, payload) -> buffer.writeLong(payload.session).writeResourceLocation(payload.dimension).writeInt(payload.radius),
                buffer -> new Info(buffer.readLong(), buffer.readResourceLocation(), buffer.readInt()));

        @Override
        public Type<Info> type() {
            return TYPE;
        }
    }

    public record Request(long session, int x, int z, int width) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("verdantlayers", "lod_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of(
                (buffer, payload) -> buffer.writeLong(payload.session).writeInt(payload.x).writeInt(payload.z).writeInt(payload.width),
                buffer -> new Request(buffer.readLong(), buffer.readInt(), buffer.readInt(), buffer.readInt()));

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }

    /**
     * Written as session, key x, z and width, sea level, then the LodTile.VALUES node ints.
     */
    public record Tile(long session, LodTile tile) implements CustomPacketPayload {
        public static final Type<Tile> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("verdantlayers", "lod_tile"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Tile> CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    LodTile.Key key = payload.tile.key();
                    buffer.writeLong(payload.session).writeInt(key.x()).writeInt(key.z()).writeInt(key.width()).writeInt(payload.tile.seaLevel());
                    for (int value : payload.tile.nodes()) buffer.writeInt(value);
                },
                buffer -> {
                    long session = buffer.readLong();
                    LodTile.Key key = new LodTile.Key(buffer.readInt(), buffer.readInt(), buffer.readInt());
                    int seaLevel = buffer.readInt();
                    int[] nodes = new int[LodTile.VALUES];
                    for (int i = 0; i < nodes.length; i++) nodes[i] = buffer.readInt();
                    return new Tile(session, new LodTile(key, seaLevel, nodes));
                });

        @Override
        public Type<Tile> type() {
            return TYPE;
        }
    }
}
