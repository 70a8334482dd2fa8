/*
 * Carries one leaderboard row to the client as a record with a hand-written StreamCodec. Fields
 * travel in declaration order: rank as a VarInt, the name capped at 64 characters, five counters
 * as VarLongs, and holdings as a VarInt. Each field in encode has to stay in the same position as
 * its read in decode.
 */
package dev.talnolin.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * One row of the player leaderboard; rank starts at 1 and holdings counts the gyms the player's
 * teams currently defend.
 */
public record LeaderboardEntry(
        int rank,
        String name,
        long score,
        long wins,
        long losses,
        long defenseWins,
        long bestDefenseStreak,
        int holdings) {

    /**
     * The name is capped at 64 characters; a longer one throws on encode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LeaderboardEntry> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public LeaderboardEntry decode(RegistryFriendlyByteBuf buf) {
                    // Java evaluates constructor arguments left to right, so these reads happen in
                    // component order and match the writes in encode.
                    return new LeaderboardEntry(
                            buf.readVarInt(),
                            buf.readUtf(64),
                            buf.readVarLong(),
                            buf.readVarLong(),
                            buf.readVarLong(),
                            buf.readVarLong(),
                            buf.readVarLong(),
                            buf.readVarInt()
                    );
                }

                // Write order mirrors the record's component order, which is also the order decode
                // reads.
                @Override
                public void encode(RegistryFriendlyByteBuf buf, LeaderboardEntry value) {
                    buf.writeVarInt(value.rank);
                    buf.writeUtf(value.name, 64);
                    buf.writeVarLong(value.score);
                    buf.writeVarLong(value.wins);
                    buf.writeVarLong(value.losses);
                    buf.writeVarLong(value.defenseWins);
                    buf.writeVarLong(value.bestDefenseStreak);
                    buf.writeVarInt(value.holdings);
                }
            };
}
