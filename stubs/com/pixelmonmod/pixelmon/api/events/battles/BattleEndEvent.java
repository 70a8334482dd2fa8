// Stand-in for Pixelmon's BattleEndEvent (host program, not rebuilt): how a battle ended, the result for each participant.
package com.pixelmonmod.pixelmon.api.events.battles;

import com.pixelmonmod.pixelmon.api.battles.BattleEndCause;
import com.pixelmonmod.pixelmon.api.battles.BattleResults;
import com.pixelmonmod.pixelmon.battles.controller.BattleController;
import com.pixelmonmod.pixelmon.battles.controller.participants.BattleParticipant;
import com.pixelmonmod.pixelmon.battles.controller.participants.PlayerParticipant;

import java.util.Map;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

public final class BattleEndEvent {
    private final BattleController controller;
    private final BattleEndCause cause;
    private final Map<BattleParticipant, BattleResults> results;

    public BattleEndEvent(BattleController controller, BattleEndCause cause, Map<BattleParticipant, BattleResults> results) {
        this.controller = controller;
        this.cause = cause;
        this.results = Map.copyOf(results);
    }

    /** The result of the player's side, or empty when the player was not in this battle. */
    public Optional<BattleResults> getResult(ServerPlayer player) {
        return results.entrySet().stream()
                .filter(entry -> entry.getKey() instanceof PlayerParticipant participant
                        && participant.player.getUUID().equals(player.getUUID()))
                .map(Map.Entry::getValue)
                .findFirst();
    }

    public boolean isAbnormal() {
        return cause.isAbnormal();
    }
}
