package dev.talnolin.network;

import dev.talnolin.TalnoLin;
import dev.talnolin.service.GymService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A handshake payload carrying a protocol number.
 */
public record ClientHelloPayload(int protocol) implements CustomPacketPayload {
    public static final Type<ClientHelloPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath(TalnoLin.MODID, "client_hello")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientHelloPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ClientHelloPayload decode(RegistryFriendlyByteBuf buf) {
            return new ClientHelloPayload(buf.readVarInt());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ClientHelloPayload value) {
            buf.writeVarInt(value.protocol);
        }
    };

    public static void handle(ClientHelloPayload payload, IPayloadContext context) {
        // Only the current protocol is remembered. Other versions, and payloads without a server
        // player, are dropped with no reply. This handler runs directly and is not queued onto the
        // server thread.
        if (context.player() instanceof ServerPlayer player && payload.protocol == GymService.PROTOCOL) {
            GymService.clients().remember(player.getUUID());
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
