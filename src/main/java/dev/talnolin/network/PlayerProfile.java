/*
 * Carries the viewer's own profile to the client as a record with a hand-written StreamCodec.
 * encode writes scalar stats in declaration order. It then writes three counted lists: notices,
 * held gym names and conquered gym names. decode reads everything back in that same order. Each
 * count passes through bounded before anything is read, and every list in the result is
 * unmodifiable. names decodes both name lists, so held and conquered share the same 64-entry and
 * 64-character caps. A change to any field must be made at the same position in both methods.
 */
package dev.talnolin.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * The viewer's own statistics: rank and score, challenge and defense records, daily circuit and
 * Elite Four progress, the newest notices, and the names of the gyms held and conquered. Rank 0
 * means unranked.
 */
public record PlayerProfile(
        String name,
        long score,
        int rank,
        long challengesStarted,
        long wins,
        long losses,
        long takeovers,
        long defenseWins,
        long bestDefenseStreak,
        long currentWinStreak,
        long bestWinStreak,
        long flawlessWins,
        long featuredWins,
        long rewardsClaimed,
        long firstSeenAt,
        long lastBattleAt,
        int dailyCircuitProgress,
        int dailyCircuitGoal,
        boolean dailyCircuitClaimed,
        int badges,
        int requiredBadges,
        int eliteFourStage,
        int eliteFourMembers,
        long eliteFourCompletions,
        int eliteFourBestStage,
        long eliteFourLosses,
        boolean eliteQualified,
        int unreadNotices,
        List<PlayerNoticeSummary> notices,
        List<String> held,
        List<String> conquered) {

    /**
     * Names are capped at 64 characters; a longer one throws on encode. At most 20 notices and 64
     * held and conquered gym names, as GymPayloadFactory builds them; more fails the decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerProfile> STREAM_CODEC =
            new StreamCodec<>() {
                // Reads fields in the exact order encode writes them. A mismatch shifts every
                // later field, and usually ends in a decode exception or garbled values.
                @Override
                public PlayerProfile decode(RegistryFriendlyByteBuf buf) {
                    String name = buf.readUtf(64);
                    long score = buf.readVarLong();
                    int rank = buf.readVarInt();
                    long started = buf.readVarLong();
                    long wins = buf.readVarLong();
                    long losses = buf.readVarLong();
                    long takeovers = buf.readVarLong();
                    long defenseWins = buf.readVarLong();
                    long bestDefenseStreak = buf.readVarLong();
                    long currentWinStreak = buf.readVarLong();
                    long bestWinStreak = buf.readVarLong();
                    long flawlessWins = buf.readVarLong();
                    long featuredWins = buf.readVarLong();
                    long rewardsClaimed = buf.readVarLong();
                    long firstSeenAt = buf.readVarLong();
                    long lastBattleAt = buf.readVarLong();
                    int dailyProgress = buf.readVarInt();
                    int dailyGoal = buf.readVarInt();
                    boolean dailyClaimed = buf.readBoolean();
                    int badges = buf.readVarInt();
                    int requiredBadges = buf.readVarInt();
                    int stage = buf.readVarInt();
                    int members = buf.readVarInt();
                    long completions = buf.readVarLong();
                    int bestStage = buf.readVarInt();
                    long eliteLosses = buf.readVarLong();
                    boolean qualified = buf.readBoolean();
                    int unread = buf.readVarInt();
                    // The notice count is capped at 20 before the list is sized: 21 throws, and 0
                    // gives an empty list.
                    int count = bounded(buf.readVarInt(), 20);
                    List<PlayerNoticeSummary> notices = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) notices.add(PlayerNoticeSummary.STREAM_CODEC.decode(buf));
                    // held is read before conquered because encode writes held first; swapping
                    // these calls would swap the two lists on the client.
                    List<String> held = names(buf);
                    List<String> conquered = names(buf);
                    // notices is copied here, while held and conquered already come back
                    // unmodifiable from names.
                    return new PlayerProfile(name, score, rank, started, wins, losses, takeovers, defenseWins,
                            bestDefenseStreak, currentWinStreak, bestWinStreak, flawlessWins, featuredWins, rewardsClaimed,
                            firstSeenAt, lastBattleAt, dailyProgress, dailyGoal, dailyClaimed, badges, requiredBadges, stage,
                            members, completions, bestStage, eliteLosses, qualified, unread, List.copyOf(notices), held,
                            conquered);
                }

                // Mirrors decode field by field; each list is preceded by its size.
                @Override
                public void encode(RegistryFriendlyByteBuf buf, PlayerProfile value) {
                    buf.writeUtf(value.name, 64);
                    buf.writeVarLong(value.score);
                    buf.writeVarInt(value.rank);
                    buf.writeVarLong(value.challengesStarted);
                    buf.writeVarLong(value.wins);
                    buf.writeVarLong(value.losses);
                    buf.writeVarLong(value.takeovers);
                    buf.writeVarLong(value.defenseWins);
                    buf.writeVarLong(value.bestDefenseStreak);
                    buf.writeVarLong(value.currentWinStreak);
                    buf.writeVarLong(value.bestWinStreak);
                    buf.writeVarLong(value.flawlessWins);
                    buf.writeVarLong(value.featuredWins);
                    buf.writeVarLong(value.rewardsClaimed);
                    buf.writeVarLong(value.firstSeenAt);
                    buf.writeVarLong(value.lastBattleAt);
                    buf.writeVarInt(value.dailyCircuitProgress);
                    buf.writeVarInt(value.dailyCircuitGoal);
                    buf.writeBoolean(value.dailyCircuitClaimed);
                    buf.writeVarInt(value.badges);
                    buf.writeVarInt(value.requiredBadges);
                    buf.writeVarInt(value.eliteFourStage);
                    buf.writeVarInt(value.eliteFourMembers);
                    buf.writeVarLong(value.eliteFourCompletions);
                    buf.writeVarInt(value.eliteFourBestStage);
                    buf.writeVarLong(value.eliteFourLosses);
                    buf.writeBoolean(value.eliteQualified);
                    buf.writeVarInt(value.unreadNotices);
                    // Sizes go first so decode knows how many entries to read for each list.
                    buf.writeVarInt(value.notices.size());
                    value.notices.forEach(notice -> PlayerNoticeSummary.STREAM_CODEC.encode(buf, notice));
                    buf.writeVarInt(value.held.size());
                    value.held.forEach(gym -> buf.writeUtf(gym, 64));
                    buf.writeVarInt(value.conquered.size());
                    value.conquered.forEach(gym -> buf.writeUtf(gym, 64));
                }
            };

    /**
     * Reads a count capped at 64, then that many names of at most 64 characters each, and returns
     * them as an unmodifiable list; a count of 65 throws before any name is read.
     */
    private static List<String> names(RegistryFriendlyByteBuf buf) {
        int count = bounded(buf.readVarInt(), 64);
        List<String> names = new ArrayList<>(count);
        for (int i = 0; i < count; i++) names.add(buf.readUtf(64));
        return List.copyOf(names);
    }

    /**
     * Throws on negative counts as well as on counts above max.
     */
    private static int bounded(int value, int max) {
        // The message differs from GymSummary's, so an exception shows which payload carried the
        // bad count.
        if (value < 0 || value > max) throw new IllegalArgumentException("Profile list size out of range");
        return value;
    }
}
