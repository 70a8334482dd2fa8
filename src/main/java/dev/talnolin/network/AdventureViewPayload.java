/*
 * Server-to-client payload carrying one serialized UI view. send converts an AdventureUI.View to
 * JSON with the shared Gson, throws if the JSON is over the size limits, and otherwise sends it to
 * one player with the given request id and open flag.
 */
package dev.talnolin.network;

import dev.talnolin.TalnoLin;
import dev.talnolin.adventure.AdventureUI;
import dev.talnolin.config.ConfigManager;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public record AdventureViewPayload(long request, boolean open, String json) implements CustomPacketPayload {
    public static final Type<AdventureViewPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath(TalnoLin.MODID, "adventure_view"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AdventureViewPayload> STREAM_CODEC = new StreamCodec<>() {
        public AdventureViewPayload decode(RegistryFriendlyByteBuf b) {
            // The 200000-character cap matches encode and the length check in send, so any JSON
            // that send accepts fits the codec.
            return new AdventureViewPayload(b.readVarLong(), b.readBoolean(), b.readUtf(200000));
        }

        public void encode(RegistryFriendlyByteBuf b, AdventureViewPayload p) {
            b.writeVarLong(p.request);
            b.writeBoolean(p.open);
            b.writeUtf(p.json, 200000);
        }
    };

    public static void send(ServerPlayer player, long request, boolean open, AdventureUI.View view) {
        String json = ConfigManager.GSON.toJson(view);
        // Both limits must hold: at most 200000 characters and at most 850000 UTF-8 bytes. If
        // either is exceeded, the exception reaches the caller and nothing is sent.
        if (json.length() > 200_000 || json.getBytes(StandardCharsets.UTF_8).length > 850_000) {
            throw new IllegalArgumentException("This view exceeds the safe packet limit; use a smaller content page");
        }
        PacketDistributor.sendToPlayer(player, new AdventureViewPayload(request, open, json));
    }

    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
