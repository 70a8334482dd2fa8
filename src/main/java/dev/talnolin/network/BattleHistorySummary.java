/*
 * Network form of one gym history row: the time, challenger, result, and the leader before and
 * after. The codec writes and reads each text field under a fixed length cap.
 */
package dev.talnolin.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record BattleHistorySummary(
        long at,
        String challenger,
        String result,
        String leaderBefore,
        String leaderAfter) {

    public static final StreamCodec<RegistryFriendlyByteBuf, BattleHistorySummary> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public BattleHistorySummary decode(RegistryFriendlyByteBuf buf) {
                    // Read order must match encode: a var-long time, then the challenger, result,
                    // leader-before and leader-after strings.
                    return new BattleHistorySummary(
                            buf.readVarLong(),
                            buf.readUtf(64),
                            buf.readUtf(16),
                            buf.readUtf(64),
                            buf.readUtf(64)
                    );
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, BattleHistorySummary value) {
                    buf.writeVarLong(value.at);
                    // writeUtf rejects strings over the cap, so a challenger or leader name over
                    // 64 characters, or a result over 16, makes encoding fail instead of being cut
                    // short.
                    buf.writeUtf(value.challenger, 64);
                    buf.writeUtf(value.result, 16);
                    buf.writeUtf(value.leaderBefore, 64);
                    buf.writeUtf(value.leaderAfter, 64);
                }
            };
}
