/*
 * Carries one gym's catalog entry from server to client as a record with a hand-written
 * StreamCodec. encode and decode walk the fields in the same fixed order. Each list is written as
 * its size followed by its elements. decode checks each size with bounded before reading any
 * elements, and it returns immutable copies of both lists. A field added, removed or moved must
 * change in both methods at the same position, or every later field would be read from the wrong
 * bytes.
 */
package dev.talnolin.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * One gym as the client catalog shows it: config, current leader, the viewer's record against it,
 * the payout, whether the viewer may challenge it now (reason is blank then), the defending team
 * and the newest history rows.
 */
public record GymSummary(
        String id,
        String displayName,
        String description,
        String theme,
        String gymType,
        String badgeItem,
        String badgeName,
        String mode,
        int eliteOrder,
        boolean cleared,
        String leader,
        boolean initialLeader,
        boolean featured,
        int streak,
        long totalChallenges,
        long totalTakeovers,
        long totalDefenses,
        long wins,
        long losses,
        String money,
        String currencies,
        String access,
        boolean warp,
        boolean canChallenge,
        String reason,
        List<PokemonSummary> team,
        List<BattleHistorySummary> history) {

    /**
     * String caps follow the lengths the gym config keeps (id 48, names 64, description 240,
     * theme 32, type ids 128); a longer string throws on encode. The team holds at most 6 and the
     * history at most 8 entries, as GymPayloadFactory builds them; more fails the decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GymSummary> STREAM_CODEC =
            new StreamCodec<>() {
                // Each readUtf uses the same cap as the matching writeUtf, and a longer string
                // fails the read. The caps not in the codec comment are badgeItem and reason 256,
                // badgeName, leader and access 64, money 32, currencies 48 and mode 16.
                @Override
                public GymSummary decode(RegistryFriendlyByteBuf buf) {
                    String id = buf.readUtf(48);
                    String displayName = buf.readUtf(64);
                    String description = buf.readUtf(240);
                    String theme = buf.readUtf(32);
                    String gymType = buf.readUtf(128);
                    String badgeItem = buf.readUtf(256);
                    String badgeName = buf.readUtf(64);
                    String mode = buf.readUtf(16);
                    // Ints and longs travel as VarInt and VarLong, so small non-negative values
                    // take few bytes, while a negative int takes five.
                    int eliteOrder = buf.readVarInt();
                    boolean cleared = buf.readBoolean();
                    String leader = buf.readUtf(64);
                    boolean initialLeader = buf.readBoolean();
                    boolean featured = buf.readBoolean();
                    int streak = buf.readVarInt();
                    long challenges = buf.readVarLong();
                    long takeovers = buf.readVarLong();
                    long defenses = buf.readVarLong();
                    long wins = buf.readVarLong();
                    long losses = buf.readVarLong();
                    String money = buf.readUtf(32);
                    String currencies = buf.readUtf(48);
                    String access = buf.readUtf(64);
                    boolean warp = buf.readBoolean();
                    boolean canChallenge = buf.readBoolean();
                    String reason = buf.readUtf(256);
                    // The count is checked before it sizes the ArrayList, so a corrupt count fails
                    // at once instead of allocating: 7 throws, and 0 gives an empty team.
                    int size = bounded(buf.readVarInt(), 6);
                    List<PokemonSummary> team = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) team.add(PokemonSummary.STREAM_CODEC.decode(buf));
                    int rows = bounded(buf.readVarInt(), 8);
                    List<BattleHistorySummary> history = new ArrayList<>(rows);
                    for (int i = 0; i < rows; i++) history.add(BattleHistorySummary.STREAM_CODEC.decode(buf));
                    // List.copyOf returns unmodifiable lists, so the decoded record cannot be
                    // changed through its lists.
                    return new GymSummary(id, displayName, description, theme, gymType, badgeItem, badgeName, mode,
                            eliteOrder, cleared, leader, initialLeader, featured, streak, challenges, takeovers, defenses,
                            wins, losses, money, currencies, access, warp, canChallenge, reason, List.copyOf(team),
                            List.copyOf(history));
                }

                // Must write exactly what decode reads, in the same order and with the same string
                // caps.
                @Override
                public void encode(RegistryFriendlyByteBuf buf, GymSummary value) {
                    buf.writeUtf(value.id, 48);
                    buf.writeUtf(value.displayName, 64);
                    buf.writeUtf(value.description, 240);
                    buf.writeUtf(value.theme, 32);
                    buf.writeUtf(value.gymType, 128);
                    buf.writeUtf(value.badgeItem, 256);
                    buf.writeUtf(value.badgeName, 64);
                    buf.writeUtf(value.mode, 16);
                    buf.writeVarInt(value.eliteOrder);
                    buf.writeBoolean(value.cleared);
                    buf.writeUtf(value.leader, 64);
                    buf.writeBoolean(value.initialLeader);
                    buf.writeBoolean(value.featured);
                    buf.writeVarInt(value.streak);
                    buf.writeVarLong(value.totalChallenges);
                    buf.writeVarLong(value.totalTakeovers);
                    buf.writeVarLong(value.totalDefenses);
                    buf.writeVarLong(value.wins);
                    buf.writeVarLong(value.losses);
                    buf.writeUtf(value.money, 32);
                    buf.writeUtf(value.currencies, 48);
                    buf.writeUtf(value.access, 64);
                    buf.writeBoolean(value.warp);
                    buf.writeBoolean(value.canChallenge);
                    buf.writeUtf(value.reason, 256);
                    // The size goes before the elements because decode reads the count first to
                    // know how many entries follow.
                    buf.writeVarInt(value.team.size());
                    value.team.forEach(pokemon -> PokemonSummary.STREAM_CODEC.encode(buf, pokemon));
                    buf.writeVarInt(value.history.size());
                    value.history.forEach(row -> BattleHistorySummary.STREAM_CODEC.encode(buf, row));
                }
            };

    /**
     * Throws on negative counts as well as on counts above max.
     */
    private static int bounded(int value, int max) {
        // With max 8, both -1 and 9 throw, while 0 and 8 pass.
        if (value < 0 || value > max) throw new IllegalArgumentException("Gym summary list size out of range");
        return value;
    }
}
