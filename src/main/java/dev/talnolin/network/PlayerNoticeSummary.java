package dev.talnolin.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * One inbox notice sent to the client: when it was made, its kind, its text and whether it was
 * read.
 */
public record PlayerNoticeSummary(
        long at,
        String kind,
        String message,
        boolean read) {

    /**
     * Kind is capped at 16 characters and the message at 512; a longer string throws on encode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerNoticeSummary> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public PlayerNoticeSummary decode(RegistryFriendlyByteBuf buf) {
                    return new PlayerNoticeSummary(
                            buf.readVarLong(),
                            buf.readUtf(16),
                            buf.readUtf(512),
                            buf.readBoolean()
                    );
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, PlayerNoticeSummary value) {
                    buf.writeVarLong(value.at);
                    buf.writeUtf(value.kind, 16);
                    buf.writeUtf(value.message, 512);
                    buf.writeBoolean(value.read);
                }
            };
}
