// Stand-in for Minecraft (written from this mod's callers): a kind of data stored on item stacks.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public interface DataComponentType<T> {
    static <T> Builder<T> builder() { return new Builder<>(); }

    /** How the value is saved; null for a component that is not saved. */
    Codec<T> codec();

    /** How the value is sent to clients; null for a component that is not synced. */
    StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec();

    default boolean isTransient() { return codec() == null; }

    class Builder<T> {
        private Codec<T> codec;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(Codec<T> codec) { this.codec = codec; return this; }

        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        /** The game caches encoded values; the stand-in encodes each time, with the same result. */
        public Builder<T> cacheEncoding() { return this; }

        /** Each built type is its own key (identity, not value equality). */
        public DataComponentType<T> build() {
            Codec<T> codec = this.codec;
            StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec = this.streamCodec;
            return new DataComponentType<>() {
                public Codec<T> codec() { return codec; }
                public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() { return streamCodec; }
            };
        }
    }
}
