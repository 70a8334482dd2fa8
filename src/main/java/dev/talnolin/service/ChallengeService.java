/*
 * Starts and tracks at most one Pixelmon gym battle per player, against a transient NPC that
 * carries a restored copy of the defending team. challenge() runs a chain of checks covering
 * config, permission, adventure gate, defender validity, concurrency, cooldown, NPC proximity and
 * party, and each refusal messages the player and returns false. It then snapshots the
 * challenger's party, stores a ChallengeSession and starts the battle asynchronously. Both the
 * start callback and the end handler are re-posted to the server thread with server.execute.
 * tick() must run periodically to clear stuck or timed-out sessions, and finish() records the
 * result and heals. Removal uses remove(key, session), so whichever path removes a session first
 * does the cleanup and the others do nothing.
 */
package dev.talnolin.service;

import com.pixelmonmod.pixelmon.api.battles.BattleEndCause;
import com.pixelmonmod.pixelmon.api.battles.BattleResults;
import com.pixelmonmod.pixelmon.api.battles.BattleType;
import com.pixelmonmod.pixelmon.api.context.ContextKeys;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.storage.PartyStorage;
import com.pixelmonmod.pixelmon.api.storage.StorageProxy;
import com.pixelmonmod.pixelmon.battles.BattleRegistry;
import com.pixelmonmod.pixelmon.battles.api.BattleBuilder;
import com.pixelmonmod.pixelmon.battles.controller.ai.BattleAI;
import com.pixelmonmod.pixelmon.battles.controller.participants.EntityParticipant;
import com.pixelmonmod.pixelmon.battles.controller.participants.PlayerParticipant;
import com.pixelmonmod.pixelmon.entities.npcs.NPC;

import dev.talnolin.TalnoLin;
import dev.talnolin.adventure.AdventureService;
import dev.talnolin.config.ConfigManager;
import dev.talnolin.config.GymConfig;
import dev.talnolin.integration.PixelmonBridge;
import dev.talnolin.model.ChallengeSession;
import dev.talnolin.model.GymRuntimeState;
import dev.talnolin.model.TeamSnapshot;
import dev.talnolin.permission.GymPermissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ChallengeService {
    /**
     * TIMEOUT ends timed-out battles, attempt-limit aborts and battles still running at shutdown.
     * STARTUP_FAILED ends stale or replaced sessions.
     */
    private static final BattleEndCause TIMEOUT = BattleEndCause.abnormal(
            ResourceLocation.fromNamespaceAndPath(TalnoLin.MODID, "challenge_timeout"));
    private static final BattleEndCause STARTUP_FAILED = BattleEndCause.abnormal(
            ResourceLocation.fromNamespaceAndPath(TalnoLin.MODID, "challenge_start_failed"));
    /**
     * How long a session may wait for its controller, or for Pixelmon to register the player in
     * that controller, before stale() treats it as stuck.
     */
    private static final long STARTUP_GRACE_MILLIS = 5_000;
    private final MinecraftServer server;
    private final NpcService npcs;
    /**
     * Keyed by challenger UUID, so each player has at most one session. Per-gym counts are found
     * by scanning the values.
     */
    private final Map<UUID, ChallengeSession> sessions = new ConcurrentHashMap<>();

    public ChallengeService(MinecraftServer server, NpcService npcs) {
        this.server = server;
        this.npcs = npcs;
    }

    /**
     * fromNpc means the call came from an NPC interaction. It exempts the player from the first
     * NPC check but not from the second one.
     */
    public boolean challenge(ServerPlayer player, String rawGymId, boolean fromNpc) {
        return challenge(player, rawGymId, fromNpc, null);
    }

    /**
     * Special encounters take the gym id and their overrides from the encounter, and never count
     * as coming from an NPC.
     */
    public boolean special(ServerPlayer player, AdventureService.Encounter encounter) {
        return challenge(player, encounter.gym(), false, encounter);
    }

    private boolean challenge(ServerPlayer player, String rawGymId, boolean fromNpc,
                              AdventureService.Encounter encounter) {
        if (!ConfigManager.global().enabled) {
            return fail(player, ConfigManager.messages().disabled);
        }
        if (!GymPermissions.has(player, GymPermissions.CHALLENGE)) {
            return fail(player, ConfigManager.messages().noPermission);
        }
        var originalGym = ConfigManager.gym(rawGymId).orElse(null);
        if (originalGym == null) {
            return fail(player, ConfigManager.messages().unknownGym);
        }
        // Encounters get a deep copy of the gym config, made by a GSON round trip, so the
        // overrides below mutate the copy and never the shared config.
        var gym = encounter == null ? originalGym
                : ConfigManager.GSON.fromJson(ConfigManager.GSON.toJson(originalGym), GymConfig.class);
        if (!gym.enabled) {
            return unavailable(player, "That gym is disabled.");
        }
        // Normal challenges use the per-gym gate(), while encounters use only access(). A
        // non-blank result is the refusal reason.
        String adventureGate = encounter == null ? GymService.adventure().gate(player, gym)
                : GymService.adventure().access(player);
        if (!adventureGate.isBlank()) {
            return unavailable(player, adventureGate);
        }
        // Encounters force downscaling to their level cap, take their heal flags from the
        // encounter and disable experience. Every kind except REMATCH also drops the NPC
        // requirement.
        if (encounter != null) {
            gym.rules.maximumLevel = encounter.cap();
            gym.rules.downscaleOverleveledPokemon = true;
            gym.battle.healChallengerBefore = encounter.healBefore();
            gym.battle.healChallengerAfter = encounter.healAfter();
            gym.battle.disableExperience = true;
            if (!encounter.kind().equals("REMATCH")) {
                gym.access.requireNpc = false;
                gym.access.challengeFromAnywhere = true;
            }
        }
        // Encounters also need a usable defender here, even though their battle uses the
        // encounter's specs instead of this team.
        GymRuntimeState runtime = GymService.runtime(gym.id).orElse(null);
        if (runtime == null || runtime.defender == null || runtime.defender.team == null
                || !runtime.defender.team.isUsable()) {
            return unavailable(player, "This gym has no valid defending team. An admin must run /sg admin setteam "
                    + gym.id + ".");
        }
        // An existing session blocks a new challenge unless stale() reports it stuck. In that case
        // it is cleared, its controller is ended, and the new challenge continues.
        var active = sessions.get(player.getUUID());
        if (active != null) {
            if (!stale(active, player, System.currentTimeMillis())) {
                return unavailable(player, "You already have a gym challenge starting or active.");
            }
            clear(active, STARTUP_FAILED);
        }
        // The count is taken before this session is added. With a limit of 2 and two sessions
        // already running, the third challenger is refused.
        long activeSessions = sessions.values().stream().filter(session -> session.gymId.equals(gym.id)).count();
        if (activeSessions >= ConfigManager.global().maxConcurrentBattlesPerGym) {
            return unavailable(player, "That gym is at its concurrent battle limit.");
        }
        if (!gym.access.allowCurrentLeaderToChallenge
                && player.getUUID().toString().equals(runtime.defender.ownerUuid)) {
            return unavailable(player, "You cannot challenge your own defending team.");
        }
        String progression = encounter == null ? GymService.progressionReason(player, gym) : "";
        if (!progression.isBlank()) return unavailable(player, progression);
        // Cooldown and daily attempt checks apply to normal challenges and REMATCH encounters
        // only. Seconds are rounded up, so 1500 ms remaining gives (1500+999)/1000 = 2.
        if (encounter == null || encounter.kind().equals("REMATCH")) {
            long remaining = GymService.cooldownRemaining(player, gym);
            if (remaining > 0) return unavailable(player, "Your challenge cooldown has " + ((remaining + 999) / 1000)
                    + " second(s) remaining.");
            if (!GymService.canAttempt(player, gym)) {
                return unavailable(player, "You have reached this gym's daily attempt limit.");
            }
        }
        // An NPC is required when requireNpc is set or challengeFromAnywhere is off. The first
        // check gives the message for calls that did not come from an NPC, and the second catches
        // NPC calls where nearby() finds nothing.
        boolean needsNpc = gym.access.requireNpc || !gym.access.challengeFromAnywhere;
        if (needsNpc && !fromNpc && npcs.nearby(player, gym).isEmpty()) {
            return unavailable(player, "You must be near this gym's configured NPC.");
        }
        if (needsNpc && npcs.nearby(player, gym).isEmpty()) {
            return unavailable(player, "The gym NPC is not present or you are too far away.");
        }
        var party = StorageProxy.getPartyNow(player);
        if (party == null || !party.battleEnabled) {
            return unavailable(player, "Your Pixelmon party cannot battle right now.");
        }
        if (BattleRegistry.inBattle(player) || PixelmonBridge.isInBattle(party)) {
            return unavailable(player, "You are already in a Pixelmon battle.");
        }
        // The validation results are copied into a mutable list so the doubles rule can add to it.
        var failures = new ArrayList<>(PixelmonBridge.validate(party, gym.rules));
        if (gym.battle.format.equals("DOUBLES") && party.countAblePokemon() < 2) {
            failures.add("Double battles require at least two able Pokemon.");
        }
        if (!failures.isEmpty()) {
            return unavailable(player, String.join(" ", failures));
        }
        // Used only to send the level-cap message once the battle has started.
        boolean levelCapApplied = gym.rules.downscaleOverleveledPokemon && party.getTeam().stream()
                .anyMatch(pokemon -> pokemon.getPokemonLevel() > gym.rules.maximumLevel);
        TeamSnapshot entering;
        List<Pokemon> defenders;
        // Any RuntimeException while snapshotting the challenger or restoring the defenders aborts
        // before a session exists. Encounters build their opponent from the encounter's specs
        // instead of the runtime team.
        try {
            entering = PixelmonBridge.snapshot(party, server.registryAccess(),
                    ConfigManager.global().maxPokemonNbtBytes);
            var opponentTeam = encounter == null ? runtime.defender.team : PixelmonBridge.fromSpecs(
                    encounter.specs(), server.registryAccess(), ConfigManager.global().maxPokemonNbtBytes);
            defenders = PixelmonBridge.restore(opponentTeam, server.registryAccess(),
                    gym.battle.healDefenderCopies);
        } catch (RuntimeException exception) {
            TalnoLin.LOGGER.error("Could not prepare gym {} battle", gym.id, exception);
            return unavailable(player, "The defending team failed an integrity check. An admin has been notified.");
        }
        if (gym.battle.healChallengerBefore) {
            party.heal();
        }
        // The session keeps the defender generation seen at challenge time together with the
        // challenger's entry snapshot.
        var session = new ChallengeSession(player.getUUID(), gym.id, runtime.defender.generation, entering);
        session.adventure = encounter;
        var marker = npcs.transientOpponent(player, gym, runtime.defender.ownerName);
        session.transientOpponent = marker;
        // The session is stored before the async start, so duplicate and concurrency checks
        // already see it. Every later failure path removes it and discards the marker.
        sessions.put(player.getUUID(), session);
        try {
            // opponentStorage throws on a missing marker or a bad team, and the catch below
            // handles it.
            var storage = opponentStorage(marker, defenders);
            var challenger = new PlayerParticipant(player, party.getTeam());
            var opponent = EntityParticipant.builder()
                    .entity(marker)
                    .storage(storage)
                    .aiMode(ai(gym.battle.ai))
                    .canMega(gym.battle.allowMegaEvolution)
                    .canDynamax(gym.battle.allowDynamax)
                    .build();
            // The end handler takes the result from the challenger's side, which may be null, and
            // runs finish() on the server thread.
            var builder = BattleBuilder.builder()
                    .teamOne(challenger)
                    .teamTwo(opponent)
                    .setBattleType(gym.battle.format.equals("DOUBLES") ? BattleType.DOUBLE : BattleType.SINGLE)
                    .allowSpectators(gym.battle.allowSpectators)
                    .startSync()
                    .endHandler((event, controller) -> server.execute(() ->
                            finish(session, event.getResult(player).orElse(null), event.isAbnormal())));
            if (gym.battle.disableExperience) {
                builder.disableExp();
            }
            if (!gym.battle.criticalHits) {
                builder.noCrits();
            }
            // With downscaling the cap is maximumLevel. Without it the cap is never below the
            // strongest defender, so a maximum of 50 with a level-55 defender gives 55.
            int effectiveCap = gym.rules.downscaleOverleveledPokemon ? gym.rules.maximumLevel
                    : Math.max(gym.rules.maximumLevel,
                    defenders.stream().mapToInt(Pokemon::getPokemonLevel).max().orElse(100));
            builder.set(ContextKeys.LEVEL_CAP, effectiveCap);
            builder.start(server.registryAccess())
                    .whenComplete((controller, error) -> server.execute(() -> {
                        if (error != null || controller == null) {
                            sessions.remove(player.getUUID(), session);
                            discard(marker);
                            TalnoLin.LOGGER.error("Gym {} battle failed to start for {}", gym.id,
                                    player.getGameProfile().getName(), error);
                            unavailable(player, "Pixelmon could not start this battle.");
                            return;
                        }
                        session.controller = controller;
                        // The timestamp starts stale()'s registration grace window.
                        session.controllerAssignedAt = System.currentTimeMillis();
                        // Registration may not be visible yet; stale() checks it again later.
                        session.registeredWithPixelmon = BattleRegistry.getBattle(player) == controller;
                        // The attempt is recorded only once the battle exists. If recordAttempt
                        // refuses, the session is removed before endBattle, so any resulting
                        // finish() call returns early.
                        if (encounter != null && !encounter.kind().equals("REMATCH")) {
                            // Special trainers are deliberately excluded from gym attempt/cooldown counters.
                        } else if (!GymService.recordAttempt(player, gym)) {
                            sessions.remove(player.getUUID(), session);
                            controller.endBattle(TIMEOUT);
                            discard(marker);
                            unavailable(player, "You have reached this gym's daily attempt limit.");
                            return;
                        }
                        TalnoLin.LOGGER.info("Gym {} battle controller started for {}", gym.id,
                                player.getGameProfile().getName());
                        player.sendSystemMessage(ConfigManager.messages().prefixed(
                                ConfigManager.messages().challengeStarting, Map.of("gym", gym.displayName)));
                        if (levelCapApplied) {
                            player.sendSystemMessage(ConfigManager.messages().prefixed(
                                    ConfigManager.messages().levelCapApplied,
                                    Map.of("level", gym.rules.maximumLevel)));
                        }
                    }));
            // True means the battle was requested, not that it started.
            return true;
        } catch (RuntimeException exception) {
            sessions.remove(player.getUUID(), session);
            discard(marker);
            TalnoLin.LOGGER.error("Gym {} battle setup failed for {} with {} restored defender(s)",
                    gym.id, player.getGameProfile().getName(), defenders.size(), exception);
            return unavailable(player, "Pixelmon could not construct this battle.");
        }
    }

    public void tick() {
        // Minutes to milliseconds, so 10 minutes gives 600000.
        long timeout = ConfigManager.global().challengeTimeoutMinutes * 60_000L;
        long now = System.currentTimeMillis();
        for (var session : List.copyOf(sessions.values())) {
            var player = server.getPlayerList().getPlayer(session.playerId);
            // Stale sessions take priority over the timeout. The player is messaged only if this
            // call removed the session and the player is online.
            if (stale(session, player, now)) {
                if (clear(session, STARTUP_FAILED) && player != null) {
                    TalnoLin.LOGGER.warn("Gym {} battle controller did not register {} with Pixelmon; cleared the stale session",
                            session.gymId, player.getGameProfile().getName());
                    unavailable(player, "Pixelmon did not register you in the new battle. The stuck session was cleared; please try again.");
                }
                continue;
            }
            // The timeout is measured from startedAt, so startup time counts toward it. Sessions
            // already removed elsewhere are skipped.
            if (now - session.startedAt <= timeout || !sessions.remove(session.playerId, session)) continue;
            if (session.controller != null && !session.controller.battleEnded()) {
                session.controller.endBattle(TIMEOUT);
            }
            discard(session.transientOpponent);
            if (player != null) {
                player.sendSystemMessage(Component.literal("Your gym battle exceeded the configured timeout and was ended."));
            }
        }
    }

    /**
     * Only sessions that are still waiting for a controller are dropped here. Those with a
     * controller stay until finish() or tick() clears them.
     */
    public void playerLeft(UUID player) {
        // Do not discard a transient opponent that is currently owned by a live battle controller.
        var session = sessions.get(player);
        if (session != null && session.controller == null) {
            sessions.remove(player, session);
            discard(session.transientOpponent);
        }
    }

    /**
     * Ends every running battle and discards every marker before clearing, so any later finish()
     * finds nothing and returns early.
     */
    public void stop() {
        for (var session : List.copyOf(sessions.values())) {
            if (session.controller != null && !session.controller.battleEnded()) {
                session.controller.endBattle(TIMEOUT);
            }
            discard(session.transientOpponent);
        }
        sessions.clear();
    }

    public int activeCount(String gymId) {
        return (int) sessions.values().stream().filter(session -> session.gymId.equals(gymId)).count();
    }
    public int activeTotal() { return sessions.size(); }

    public boolean hasActive(UUID playerId) { return sessions.containsKey(playerId); }

    /**
     * A session is stale when it has no controller 5 s after startedAt. It is also stale when its
     * unended controller still has not registered an online player 5 s after controllerAssignedAt.
     * Once registration is seen it is cached, so later ticks skip the lookup.
     */
    private boolean stale(ChallengeSession session, ServerPlayer player, long now) {
        if (session.controller == null) {
            return now - session.startedAt > STARTUP_GRACE_MILLIS;
        }
        if (session.controller.battleEnded() || player == null || session.registeredWithPixelmon) {
            return false;
        }
        if (BattleRegistry.getBattle(player) == session.controller) {
            session.registeredWithPixelmon = true;
            return false;
        }
        long assignedAt = session.controllerAssignedAt > 0 ? session.controllerAssignedAt : session.startedAt;
        return now - assignedAt > STARTUP_GRACE_MILLIS;
    }

    /**
     * Returns false if the session was already removed, so callers act only once.
     */
    private boolean clear(ChallengeSession session, BattleEndCause cause) {
        if (!sessions.remove(session.playerId, session)) return false;
        if (session.controller != null && !session.controller.battleEnded()) {
            session.controller.endBattle(cause);
        }
        discard(session.transientOpponent);
        return true;
    }

    /**
     * Returns early if timeout, clear or stop already removed the session. An offline player gets
     * no result recorded and no healing.
     */
    private void finish(ChallengeSession session, BattleResults result, boolean abnormal) {
        if (!sessions.remove(session.playerId, session)) return;
        discard(session.transientOpponent);
        var player = server.getPlayerList().getPlayer(session.playerId);
        if (player == null) return;
        if (session.adventure != null) {
            GymService.adventure().specialResult(session, player, result, abnormal);
        } else {
            GymService.recordResult(session, player, result, abnormal);
        }
        var gym = ConfigManager.gym(session.gymId).orElse(null);
        // Normal gyms use the current config's heal flag, and encounters use their own flag. If
        // the gym id no longer resolves, healing is skipped.
        if (gym != null && (session.adventure == null ? gym.battle.healChallengerAfter
                : session.adventure.healAfter())) {
            var party = StorageProxy.getPartyNow(player);
            if (party != null) party.heal();
        }
    }

    /**
     * Any unrecognised value falls back to ADVANCED.
     */
    private static ResourceKey<BattleAI> ai(String configured) {
        return switch (configured) {
            case "RANDOM" -> BattleAI.RANDOM;
            case "AGGRESSIVE" -> BattleAI.AGGRESSIVE;
            default -> BattleAI.ADVANCED;
        };
    }

    /**
     * Fills the marker's own party from slot 0 and then validates it. If the non-null count
     * differs from the defender count afterward, Pixelmon did not accept every Pokemon.
     */
    private static PartyStorage opponentStorage(NPC marker, List<Pokemon> defenders) {
        if (marker == null || marker.isRemoved()) {
            throw new IllegalArgumentException("Transient opponent entity is unavailable");
        }
        if (defenders == null || defenders.isEmpty() || defenders.size() > 6) {
            throw new IllegalArgumentException("Defending team must contain between 1 and 6 Pokemon");
        }
        var storage = marker.getParty();
        if (storage == null) {
            throw new IllegalStateException("Pixelmon NPC did not create its party storage");
        }
        if (storage.getEntity() != marker) {
            storage.setEntity(marker);
        }
        for (int slot = 0; slot < defenders.size(); slot++) {
            var defender = defenders.get(slot);
            if (defender == null) {
                throw new IllegalArgumentException("Defending team contains a null Pokemon at slot " + slot);
            }
            storage.set(slot, defender);
        }
        if (storage.getAllNonNull().length != defenders.size()) {
            throw new IllegalStateException("Pixelmon rejected one or more defending Pokemon");
        }
        if (storage.countAblePokemon() == 0) {
            throw new IllegalStateException("The defending team has no able Pokemon");
        }
        return storage;
    }

    /**
     * Null-safe, and does nothing for entities that are already removed.
     */
    private static void discard(net.minecraft.world.entity.Entity entity) {
        if (entity != null && !entity.isRemoved()) {
            entity.remove(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
        }
    }

    /**
     * fail() sends the given message as is, while unavailable() puts the reason into the
     * gymUnavailable template under "reason". Both return false so callers can return them
     * directly.
     */
    private static boolean fail(ServerPlayer player, String message) {
        player.sendSystemMessage(ConfigManager.messages().prefixed(message, Map.of()));
        return false;
    }

    private static boolean unavailable(ServerPlayer player, String reason) {
        player.sendSystemMessage(ConfigManager.messages().prefixed(ConfigManager.messages().gymUnavailable,
                Map.of("reason", reason)));
        return false;
    }
}
