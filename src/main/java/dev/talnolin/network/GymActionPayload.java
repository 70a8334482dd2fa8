/*
 * Carries one client request to the server as an action word and a gym id, and runs it there. The
 * codec caps both strings on the wire. handle throttles each player through a shared timestamp map
 * keyed by UUID and checks the shape of the gym id. It then dispatches on the action: challenge
 * and warp use the gym, while claim, refresh and read_notices check a permission and resend the
 * player's state through GymPayloadFactory.send.
 */
package dev.talnolin.network;

import dev.talnolin.TalnoLin;
import dev.talnolin.config.ConfigManager;
import dev.talnolin.permission.GymPermissions;
import dev.talnolin.service.GymService;
import dev.talnolin.service.WarpService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record GymActionPayload(String action, String gymId) implements CustomPacketPayload {
    public static final Type<GymActionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(TalnoLin.MODID, "action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, GymActionPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public GymActionPayload decode(RegistryFriendlyByteBuf buf) {
            // Reads in the order encode writes. The readUtf caps of 24 and 48 reject longer
            // strings, and 48 matches the longest id the pattern in handle accepts.
            return new GymActionPayload(buf.readUtf(24), buf.readUtf(48));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, GymActionPayload value) {
            buf.writeUtf(value.action, 24);
            buf.writeUtf(value.gymId, 48);
        }
    };
    /**
     * Holds the last accepted action time for each player, shared by every call to handle.
     */
    private static final Map<UUID, Long> LAST_ACTION = new ConcurrentHashMap<>();

    public static void handle(GymActionPayload payload, IPayloadContext context) {
        // Contexts without a server-side player are ignored.
        if (!(context.player() instanceof ServerPlayer player)) return;
        long now = System.currentTimeMillis();
        long previous = LAST_ACTION.getOrDefault(player.getUUID(), 0L);
        // With a 500 ms limit, a previous action at 1000 and now at 1400, the gap of 400 is below
        // the limit and the request is dropped. A player's first action compares against the
        // default 0, so it passes.
        if (now - previous < ConfigManager.global().actionRateLimitMillis) return;
        // The stamp is written only after the limit check passes, so dropped requests do not push
        // the next allowed time further away.
        LAST_ACTION.put(player.getUUID(), now);
        // Ids that are not 1 to 48 characters of lowercase letters, digits, '_' or '-' (starting
        // with a letter or digit) become empty. challenge and warp then skip them, and the other
        // actions never read the gym.
        String gym = payload.gymId.matches("[a-z0-9][a-z0-9_-]{0,47}") ? payload.gymId : "";
        switch (payload.action) {
            case "challenge" -> { if (!gym.isBlank()) GymService.challenges().challenge(player, gym, false); }
            case "warp" -> { if (!gym.isBlank()) WarpService.warp(player, gym); }
            case "claim" -> { if (GymPermissions.has(player, GymPermissions.CLAIM)) { GymService.claim(player, true); GymPayloadFactory.send(player, false); } }
            case "refresh" -> { if (GymPermissions.has(player, GymPermissions.CLIENT)) GymPayloadFactory.send(player, false); }
            case "read_notices" -> { if (GymPermissions.has(player, GymPermissions.CLIENT)) { GymService.markNoticesRead(player); GymPayloadFactory.send(player, false); } }
            default -> TalnoLin.LOGGER.debug("Ignoring unknown client action from {}", player.getGameProfile().getName());
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
