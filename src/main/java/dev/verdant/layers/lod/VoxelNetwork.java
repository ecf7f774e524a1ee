/*
 * Registers four optional custom payloads with NeoForge when the mod bus fires the registration
 * event. Reply and Changed travel to the client and go to the replaceable static consumers.
 * Request and Cancel travel to the server and are passed on to VoxelServer. Each record's codec
 * writes its fields in a fixed order, and its decoder reads them back in that same order.
 */
package dev.verdant.layers.lod;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Plain voxel-cache networking. Optional payloads: clients may lack them.
 */
@EventBusSubscriber(modid = "verdantlayers", bus = EventBusSubscriber.Bus.MOD)
public final class VoxelNetwork {
    /**
     * Client-side handlers for incoming replies and change notices; no-ops by default.
     */
    public static Consumer<Reply> receiver = ignored -> {};
    /**
     * Client code may swap either consumer at any time, because each handler lambda reads the
     * static field again on every packet.
     */
    public static Consumer<Changed> changeReceiver = ignored -> {};

    @SubscribeEvent
    public static void register(final RegisterPayloadHandlersEvent event) {
        // Calling optional() lets a connection proceed even when the other side has not registered
        // this channel.
        final PayloadRegistrar registrar = event.registrar("geostep-voxels-3").optional();
        registrar.playToClient(Reply.TYPE, Reply.CODEC, (payload, context) -> receiver.accept(payload));
        registrar.playToClient(Changed.TYPE, Changed.CODEC, (payload, context) -> changeReceiver.accept(payload));
        registrar.playToServer(Request.TYPE, Request.CODEC, (payload, context) -> {
            // The pattern check drops any payload whose context player is not a ServerPlayer, so
            // VoxelServer only ever receives server-side players.
            if (context.player() instanceof ServerPlayer player) VoxelServer.request(player, payload);
        });
        registrar.playToServer(Cancel.TYPE, Cancel.CODEC, (payload, context) -> {
            // A cancel is acted on only when LodServer.sessionMatches accepts the player's level
            // together with the payload's session, so a cancel carrying another session id does
            // nothing.
            if (context.player() instanceof ServerPlayer player
                    && LodServer.sessionMatches(player.serverLevel(), payload.session())) {
                VoxelServer.cancel(player);
            }
        });
    }

    /**
     * Asks the server for voxel data at x, z within a session, and the serial is echoed back in
     * the Reply.
     */
    public record Request(long session, int x, int z, long serial) implements CustomPacketPayload {
        public static final Type<Request> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("verdantlayers", "voxel_request"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    // The encoder writes 8 + 4 + 4 + 8 = 24 bytes, and the decoder must read the
                    // same types in the same order.
                    buffer.writeLong(payload.session);
                    buffer.writeInt(payload.x);
                    buffer.writeInt(payload.z);
                    buffer.writeLong(payload.serial);
                },
                buffer -> new Request(buffer.readLong(), buffer.readInt(), buffer.readInt(), buffer.readLong()));

        /**
         * Leaves the serial at 0 for callers that do not track one.
         */
        public Request(final long session, final int x, final int z) {
            this(session, x, z, 0L);
        }

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }

    /**
     * This payload is just the 8-byte session id.
     */
    public record Cancel(long session) implements CustomPacketPayload {
        public static final Type<Cancel> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("verdantlayers", "voxel_cancel"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Cancel> CODEC = StreamCodec.of(
                (buffer, payload) -> buffer.writeLong(payload.session),
                buffer -> new Cancel(buffer.readLong()));

        @Override
        public Type<Cancel> type() {
            return TYPE;
        }
    }

    /**
     * Carries the requested voxel bytes, and because record equality compares the array by
     * reference, two replies with equal contents are not equal.
     */
    public record Reply(long session, int x, int z, long serial, byte[] data) implements CustomPacketPayload {
        public static final Type<Reply> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("verdantlayers", "voxel_reply"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Reply> CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    buffer.writeLong(payload.session);
                    buffer.writeInt(payload.x);
                    buffer.writeInt(payload.z);
                    buffer.writeLong(payload.serial);
                    // writeByteArray puts a VarInt length before the bytes, and on read
                    // readByteArray throws if that length exceeds VoxelChunk.MAX_COMPRESSED.
                    buffer.writeByteArray(payload.data);
                },
                buffer -> new Reply(buffer.readLong(), buffer.readInt(), buffer.readInt(), buffer.readLong(),
                        buffer.readByteArray(VoxelChunk.MAX_COMPRESSED)));

        /**
         * Builds a reply with serial 0 to match the short Request constructor.
         */
        public Reply(final long session, final int x, final int z, final byte[] data) {
            this(session, x, z, 0L, data);
        }

        @Override
        public Type<Reply> type() {
            return TYPE;
        }
    }

    /**
     * Tells the client that the data at x, z in a session has changed, and it carries no voxel
     * bytes.
     */
    public record Changed(long session, int x, int z) implements CustomPacketPayload {
        public static final Type<Changed> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("verdantlayers", "voxel_changed"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Changed> CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    // The encoder writes 16 bytes in total, 8 for the session and 4 each for x and
                    // z.
                    buffer.writeLong(payload.session);
                    buffer.writeInt(payload.x);
                    buffer.writeInt(payload.z);
                },
                buffer -> new Changed(buffer.readLong(), buffer.readInt(), buffer.readInt()));

        @Override
        public Type<Changed> type() {
            return TYPE;
        }
    }
}
