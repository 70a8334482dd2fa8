/*
 * Carries a snapshot of the gym menu from server to client: header settings, one page of gym
 * summaries, the leaderboard and the player's profile. A catalog id, offset and total tie the
 * pages of one send together. decode reads the fields back in exactly the order encode writes
 * them, and both sides bound the list sizes.
 */
package dev.talnolin.network;

import dev.talnolin.TalnoLin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record GymStatePayload(int protocol, boolean openScreen, String title, String menuTheme, String economy,
        boolean clientSounds, boolean clientAnimations,
                              long featuredEndsAt, int pendingRewards, int permissionMask, List<GymSummary> gyms,
                              List<LeaderboardEntry> leaderboard, PlayerProfile profile,
                              long catalogId, int catalogOffset, int catalogTotal) implements CustomPacketPayload {
    /** Single-page payload covering the whole catalog. */
    public GymStatePayload(int protocol, boolean openScreen, String title, String menuTheme, String economy,
                           boolean sounds, boolean animations, long featured, int pending, int permissions,
                           List<GymSummary> gyms, List<LeaderboardEntry> board, PlayerProfile profile) {
        // Builds a single-page payload with catalog id 0, offset 0 and the total set to the number
        // of gyms given.
        this(protocol, openScreen, title, menuTheme, economy, sounds, animations, featured, pending, permissions,
                gyms, board, profile, 0L, 0, gyms.size());
    }

    /**
     * Each flag is a distinct power of two, so the flags can be combined with | and tested with &.
     */
    public static final int ACTION_CHALLENGE = 1;
    public static final int ACTION_CLAIM = 1 << 1;
    public static final int ACTION_REFRESH = 1 << 2;
    public static final int ACTION_WARP = 1 << 3;
    public static final Type<GymStatePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(TalnoLin.MODID, "state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, GymStatePayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public GymStatePayload decode(RegistryFriendlyByteBuf buf) {
            int protocol = buf.readVarInt();
            boolean open = buf.readBoolean();
            String title = buf.readUtf(96);
            String theme = buf.readUtf(32);
            String economy = buf.readUtf(24);
            boolean sounds = buf.readBoolean();
            boolean animations = buf.readBoolean();
            long featured = buf.readVarLong();
            int pending = buf.readVarInt();
            int permissions = buf.readVarInt();
            // A page count outside 0..64 throws and rejects the packet before any list is
            // allocated.
            int count = bounded(buf.readVarInt(), 64);
            List<GymSummary> gyms = new ArrayList<>(count);
            for (int i = 0; i < count; i++) gyms.add(GymSummary.STREAM_CODEC.decode(buf));
            // Unlike the gym count, the leaderboard count is clamped rather than rejected: a
            // negative count becomes 0, and anything above 50 becomes 50.
            int leaders = Math.max(0, Math.min(50, buf.readVarInt()));
            List<LeaderboardEntry> board = new ArrayList<>(leaders);
            for (int i = 0; i < leaders; i++) board.add(LeaderboardEntry.STREAM_CODEC.decode(buf));
            // Java evaluates constructor arguments left to right, so the profile, catalog id,
            // offset and total are read in the same order encode writes them. Offset and total
            // must each lie in 0..4096.
            return new GymStatePayload(protocol, open, title, theme, economy, sounds, animations,
                    featured, pending, permissions, List.copyOf(gyms), List.copyOf(board),
                    PlayerProfile.STREAM_CODEC.decode(buf), buf.readVarLong(),
                    bounded(buf.readVarInt(), 4096), bounded(buf.readVarInt(), 4096));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, GymStatePayload value) {
            buf.writeVarInt(value.protocol);
            buf.writeBoolean(value.openScreen);
            buf.writeUtf(value.title, 96);
            buf.writeUtf(value.menuTheme, 32);
            buf.writeUtf(value.economy, 24);
            buf.writeBoolean(value.clientSounds);
            buf.writeBoolean(value.clientAnimations);
            buf.writeVarLong(value.featuredEndsAt);
            buf.writeVarInt(value.pendingRewards);
            buf.writeVarInt(value.permissionMask);
            // Pages larger than 64 are refused here, and GymPayloadFactory.send never builds one.
            if (value.gyms.size() > 64) throw new IllegalArgumentException("Gym catalogs must be sent in bounded pages");
            buf.writeVarInt(value.gyms.size());
            value.gyms.forEach(g -> GymSummary.STREAM_CODEC.encode(buf, g));
            // Writes at most the first 50 rows, so the count sent always fits the decoder's cap.
            List<LeaderboardEntry> board = value.leaderboard.stream().limit(50L).toList();
            buf.writeVarInt(board.size());
            board.forEach(e -> LeaderboardEntry.STREAM_CODEC.encode(buf, e));
            PlayerProfile.STREAM_CODEC.encode(buf, value.profile);
            buf.writeVarLong(value.catalogId);
            buf.writeVarInt(value.catalogOffset);
            buf.writeVarInt(value.catalogTotal);
        }
    };

    /**
     * Throws IllegalArgumentException for a negative value or one above max, and otherwise returns
     * the value unchanged.
     */
    private static int bounded(int value, int max) {
        if (value < 0 || value > max) throw new IllegalArgumentException("Gym catalog count out of range");
        return value;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
