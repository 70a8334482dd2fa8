// Stand-in for Pixelmon's BattleBuilder (host program, not rebuilt): sets up a battle between two teams and starts it, registering it in BattleRegistry.
package com.pixelmonmod.pixelmon.battles.api;

import com.pixelmonmod.pixelmon.api.battles.BattleType;
import com.pixelmonmod.pixelmon.api.context.ContextKey;
import com.pixelmonmod.pixelmon.api.events.battles.BattleEndEvent;
import com.pixelmonmod.pixelmon.battles.BattleRegistry;
import com.pixelmonmod.pixelmon.battles.controller.BattleController;
import com.pixelmonmod.pixelmon.battles.controller.participants.BattleParticipant;
import com.pixelmonmod.pixelmon.battles.controller.participants.PlayerParticipant;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import net.minecraft.core.RegistryAccess;

public final class BattleBuilder {
    private List<BattleParticipant> teamOne = List.of();
    private List<BattleParticipant> teamTwo = List.of();
    private BattleType type = BattleType.SINGLE;
    private boolean allowSpectators = true;
    private boolean exp = true;
    private boolean crits = true;
    private final Map<ContextKey<?>, Object> context = new LinkedHashMap<>();
    private BiConsumer<BattleEndEvent, BattleController> endHandler;

    private BattleBuilder() {}

    public static BattleBuilder builder() {
        return new BattleBuilder();
    }

    public BattleBuilder teamOne(BattleParticipant... participants) { teamOne = List.of(participants); return this; }

    public BattleBuilder teamTwo(BattleParticipant... participants) { teamTwo = List.of(participants); return this; }

    public BattleBuilder setBattleType(BattleType type) { this.type = type; return this; }

    public BattleBuilder allowSpectators(boolean allow) { allowSpectators = allow; return this; }

    /** The stand-in always starts battles synchronously. */
    public BattleBuilder startSync() { return this; }

    public BattleBuilder endHandler(BiConsumer<BattleEndEvent, BattleController> handler) { endHandler = handler; return this; }

    public BattleBuilder disableExp() { exp = false; return this; }

    public BattleBuilder noCrits() { crits = false; return this; }

    public <T> BattleBuilder set(ContextKey<T> key, T value) { context.put(key, value); return this; }

    /**
     * Starts the battle: each side needs a participant with an able Pokémon and no player may already be battling,
     * otherwise the future fails. The started battle is registered for its players.
     */
    public CompletableFuture<BattleController> start(RegistryAccess registries) {
        try {
            if (teamOne.isEmpty() || teamTwo.isEmpty()) throw new IllegalStateException("Both teams need a participant");
            for (List<BattleParticipant> side : List.of(teamOne, teamTwo)) {
                if (side.stream().mapToLong(BattleParticipant::countAblePokemon).sum() == 0)
                    throw new IllegalStateException("A team has no Pokémon able to battle");
                for (BattleParticipant participant : side)
                    if (participant instanceof PlayerParticipant player && BattleRegistry.inBattle(player.player))
                        throw new IllegalStateException(player.player.getGameProfile().getName() + " is already in a battle");
            }
            Map<ContextKey<?>, Object> settings = new LinkedHashMap<>(context);
            // The spectator, experience and critical-hit flags are only stored in the context here
            // and change nothing, unlike Pixelmon, where they govern spectating, experience gain
            // and critical hits.
            settings.put(new ContextKey<Boolean>("spectators"), allowSpectators);
            settings.put(new ContextKey<Boolean>("exp"), exp);
            settings.put(new ContextKey<Boolean>("crits"), crits);
            // The controller made here plays no turns and ends only through BattleRegistry.finish
            // or endBattle, unlike Pixelmon, where the battle runs its own turns between the
            // participants.
            BattleController controller = new BattleController(teamOne, teamTwo, type, settings, endHandler);
            BattleRegistry.register(controller);
            return CompletableFuture.completedFuture(controller);
        } catch (RuntimeException exception) {
            return CompletableFuture.failedFuture(exception);
        }
    }
}
