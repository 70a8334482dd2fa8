// Stand-in for Pixelmon's BattleController (host program, not rebuilt): a running battle between two teams; it ends when the host reports a result or endBattle is called, then the end handler gets the results.
package com.pixelmonmod.pixelmon.battles.controller;

import com.pixelmonmod.pixelmon.api.battles.BattleEndCause;
import com.pixelmonmod.pixelmon.api.battles.BattleResults;
import com.pixelmonmod.pixelmon.api.battles.BattleType;
import com.pixelmonmod.pixelmon.api.context.ContextKey;
import com.pixelmonmod.pixelmon.api.events.battles.BattleEndEvent;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.battles.BattleRegistry;
import com.pixelmonmod.pixelmon.battles.controller.participants.BattleParticipant;
import com.pixelmonmod.pixelmon.battles.controller.participants.PlayerParticipant;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

public class BattleController {
    public final List<BattleParticipant> participants;
    private final List<BattleParticipant> teamOne;
    private final List<BattleParticipant> teamTwo;
    private final BattleType type;
    private final Map<ContextKey<?>, Object> context;
    private final BiConsumer<BattleEndEvent, BattleController> endHandler;
    private int turn;
    private boolean ended;

    public BattleController(List<BattleParticipant> teamOne, List<BattleParticipant> teamTwo, BattleType type,
            Map<ContextKey<?>, Object> context, BiConsumer<BattleEndEvent, BattleController> endHandler) {
        this.teamOne = List.copyOf(teamOne);
        this.teamTwo = List.copyOf(teamTwo);
        List<BattleParticipant> all = new ArrayList<>(teamOne);
        all.addAll(teamTwo);
        this.participants = List.copyOf(all);
        this.type = type;
        this.context = Map.copyOf(context);
        this.endHandler = endHandler;
        for (BattleParticipant participant : participants)
            for (Pokemon pokemon : participant.getTeam()) pokemon.setBattleController(this);
    }

    /** The number of turns played so far. */
    public int battleTurn() {
        return turn;
    }

    public boolean battleEnded() {
        return ended;
    }

    /** Ends the battle early: every side gets a draw and the end is abnormal when the cause is. */
    public void endBattle(BattleEndCause cause) {
        Map<BattleParticipant, BattleResults> results = new LinkedHashMap<>();
        for (BattleParticipant participant : participants) results.put(participant, BattleResults.DRAW);
        end(cause, results);
    }

    /**
     * The host's outcome: the player's side gets {@code result}, the other side its mirror (a win for a loss; draws and
     * flights stay), after {@code turns} turns. A side that lost has every Pokémon it fought with fainted.
     */
    public boolean finish(ServerPlayer player, BattleResults result, int turns) {
        if (ended) return false;
        List<BattleParticipant> playerSide = sideOf(player);
        if (playerSide == null) return false;
        turn = turns;
        Map<BattleParticipant, BattleResults> results = new LinkedHashMap<>();
        for (BattleParticipant participant : participants) {
            BattleResults own = playerSide.contains(participant) ? result : result.opposite();
            results.put(participant, own);
            if (own == BattleResults.DEFEAT) participant.getTeam().forEach(pokemon -> pokemon.setHealth(0));
        }
        end(BattleEndCause.NORMAL, results);
        return true;
    }

    private List<BattleParticipant> sideOf(ServerPlayer player) {
        for (List<BattleParticipant> side : List.of(teamOne, teamTwo))
            for (BattleParticipant participant : side)
                if (participant instanceof PlayerParticipant p && p.player.getUUID().equals(player.getUUID())) return side;
        return null;
    }

    private void end(BattleEndCause cause, Map<BattleParticipant, BattleResults> results) {
        if (ended) return;
        ended = true;
        for (BattleParticipant participant : participants)
            for (Pokemon pokemon : participant.getTeam())
                if (pokemon.getBattleController() == this) pokemon.setBattleController(null);
        BattleRegistry.unregister(this);
        if (endHandler != null) endHandler.accept(new BattleEndEvent(this, cause, results), this);
    }

    @Override
    public String toString() {
        return "BattleController[" + type + ", turn " + turn + (ended ? ", ended" : "") + ", context " + context + "]";
    }
}
