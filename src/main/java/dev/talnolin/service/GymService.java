/*
 * Runs a server-wide gym system from static state: start builds the repository and the NPC,
 * challenge, structure and adventure services in a fixed order, tick drives them, and stop shuts
 * them down and nulls every reference. Battle outcomes arrive through recordResult, which updates
 * the gym's defender, the player records, gym history, notices and pending reward receipts, saves,
 * and then delivers rewards through claim. The featured gym rotation, the daily circuit, Elite
 * Four progression, daily attempt limits, cooldowns and rankings are all computed from the same
 * persistent state. Most methods dereference repository without a check, so they expect start to
 * have run.
 */
package dev.talnolin.service;

import com.pixelmonmod.pixelmon.api.battles.BattleResults;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.api.storage.StorageProxy;

import dev.talnolin.TalnoLin;
import dev.talnolin.adventure.AdventureService;
import dev.talnolin.config.ConfigManager;
import dev.talnolin.config.GymConfig;
import dev.talnolin.config.RewardBundle;
import dev.talnolin.integration.EconomyService;
import dev.talnolin.integration.PixelmonBridge;
import dev.talnolin.integration.RewardService;
import dev.talnolin.model.ChallengeSession;
import dev.talnolin.model.DefenderState;
import dev.talnolin.model.GymRuntimeState;
import dev.talnolin.model.HistoryEntry;
import dev.talnolin.model.PersistentState;
import dev.talnolin.model.PlayerNotice;
import dev.talnolin.model.PlayerRecord;
import dev.talnolin.model.RewardReceipt;
import dev.talnolin.model.TeamSnapshot;
import dev.talnolin.network.AdventureRequestPayload;
import dev.talnolin.storage.AuditLog;
import dev.talnolin.storage.GymRepository;
import dev.talnolin.ui.GymOpener;
import dev.talnolin.util.Text;
import dev.talnolin.world.GymStructures;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds no instances; every member is static and shared by the whole server.
 */
public final class GymService {
    public static final int PROTOCOL = 9;
    /**
     * These references are set by start and cleared by stop, so they are null before start and
     * after stop. CLIENTS and OPENER live as long as the class.
     */
    private static MinecraftServer server;
    private static GymRepository repository;
    private static ChallengeService challenges;
    private static NpcService npcs;
    private static GymStructures structures;
    private static AdventureService adventure;
    private static final ClientTracker CLIENTS = new ClientTracker();
    private static final GymOpener OPENER = new GymOpener();
    private GymService() {}

    /**
     * Config is loaded first because the repository's data directory comes from it. The repository
     * is loaded before ensureGymStates, which reads the persisted gyms. NpcService is built before
     * ChallengeService because it is passed in. The final save writes any gym states that
     * ensureGymStates created.
     */
    public static void start(MinecraftServer minecraftServer) {
        server = minecraftServer;
        ConfigManager.load();
        repository = new GymRepository(ConfigManager.dataDirectory());
        repository.load();
        npcs = new NpcService(server);
        challenges = new ChallengeService(server, npcs);
        ensureGymStates();
        structures = new GymStructures(server);
        adventure = new AdventureService(server);
        repository.saveNow();
        TalnoLin.LOGGER.info("TalnoLin started with {} configured gyms and {} economy", ConfigManager.gyms().size(), EconomyService.activeProvider());
    }

    /**
     * Each service is null-checked, so stop also works after a start that failed partway. The
     * repository is marked dirty before saveNow, the pair this class uses whenever state must be
     * written at once.
     */
    public static void stop() {
        if (challenges != null) challenges.stop();
        if (structures != null) structures.stop();
        if (adventure != null) adventure.stop();
        if (repository != null) { repository.dirty(); repository.saveNow(); }
        CLIENTS.clear();
        WarpService.clear();
        server = null; challenges = null; npcs = null; structures = null; adventure = null; repository = null;
    }

    /**
     * Does nothing before start or after stop, because repository is null then. challenges and
     * npcs are not checked, since start assigns them together with repository.
     */
    public static void tick() {
        if (repository == null) return;
        repository.tick();
        challenges.tick();
        npcs.tick();
        if (structures != null) structures.tick();
        if (adventure != null) adventure.tick();
    }

    /**
     * Runs ensureGymStates after the config reload, so newly configured gyms get a runtime state.
     * Existing states are kept. Returns the number of configured gyms.
     */
    public static int reload() {
        ConfigManager.load();
        if (structures != null) structures.load();
        ensureGymStates();
        if (adventure != null) adventure.load();
        repository.dirty();
        repository.saveNow();
        return ConfigManager.gyms().size();
    }

    public static ChallengeService challenges() { return challenges; }
    public static AdventureService adventure() { return adventure; }
    public static void saveProgress() { repository.dirty(); repository.saveNow(); }
    public static NpcService npcs() { return npcs; }
    public static GymStructures structures() { return structures; }
    public static ClientTracker clients() { return CLIENTS; }
    public static GymOpener opener() { return OPENER; }
    public static MinecraftServer server() { return server; }
    public static PersistentState state() { return repository.state(); }
    /**
     * The id goes through GymConfig.cleanId before the lookup. The Optional is empty when the gym
     * has no runtime state.
     */
    public static Optional<GymRuntimeState> runtime(String gymId) { return Optional.ofNullable(repository.state().gyms.get(GymConfig.cleanId(gymId))); }

    /**
     * Creates the record, keyed by the UUID string, the first time a player is seen, so every
     * caller gets a record. The name is refreshed on each call. firstSeenAt is set only while it
     * is zero or negative.
     */
    public static PlayerRecord player(ServerPlayer player) {
        String id = player.getUUID().toString();
        PlayerRecord record = repository.state().players.computeIfAbsent(id, ignored -> new PlayerRecord(id, player.getGameProfile().getName()));
        record.lastName = player.getGameProfile().getName();
        if (record.firstSeenAt <= 0L) record.firstSeenAt = System.currentTimeMillis();
        return record;
    }

    /**
     * The adventure login runs before the record is touched or rewards are claimed. Claiming here
     * is silent, and the inbox reminder is sent only when unread notices exist.
     */
    public static void loggedIn(ServerPlayer player) {
        if (adventure != null) adventure.login(player);
        PlayerRecord record = player(player);
        if (ConfigManager.global().claimPendingRewardsOnLogin) claim(player, false);
        long unread = unreadNotices(record);
        if (unread > 0L) player.sendSystemMessage(ConfigManager.messages().prefixed(ConfigManager.messages().inboxReminder, Map.of("count", unread)));
    }

    /**
     * A player who leaves during an active challenge while an adventure run is in progress loses
     * that run, and the change is saved at once. After that, per-player tracking in each service
     * is dropped, with the challenge service told last.
     */
    public static void loggedOut(ServerPlayer player) {
        AdventureRequestPayload.forget(player.getUUID());
        if (adventure != null) {
            if (challenges.hasActive(player.getUUID()) && adventure.progress(player).run != null) {
                adventure.progress(player).run = null;
                saveProgress();
            }
            adventure.logout(player);
        }
        if (structures != null) structures.forget(player.getUUID());
        CLIENTS.forget(player.getUUID());
        WarpService.forget(player.getUUID());
        if (challenges != null) challenges.playerLeft(player.getUUID());
    }

    /**
     * The owner's party must pass the gym rules, and the failure texts are joined with spaces into
     * the exception message. The generation is 1 for a gym without a defender and the previous
     * value plus one otherwise. For example, generation 4 becomes 5, so any battle that started
     * against 4 is recorded as STALE in recordResult.
     */
    public static void setInitialTeam(String gymId, ServerPlayer owner) {
        GymConfig gym = ConfigManager.gym(gymId).orElseThrow(() -> new IllegalArgumentException("Unknown gym"));
        PlayerPartyStorage party = StorageProxy.getPartyNow(owner);
        List<String> failures = PixelmonBridge.validateDefenderTeam(party, gym.rules);
        if (!failures.isEmpty()) throw new IllegalArgumentException(String.join(" ", failures));
        TeamSnapshot team = PixelmonBridge.snapshot(party, server.registryAccess(), ConfigManager.global().maxPokemonNbtBytes);
        GymRuntimeState runtime = repository.state().gyms.computeIfAbsent(gym.id, id -> new GymRuntimeState());
        long next = runtime.defender == null ? 1L : runtime.defender.generation + 1L;
        runtime.gymId = gym.id;
        runtime.initialTeam = team;
        runtime.defender = DefenderState.initial(team, next, gym.fixedLeader() ? gym.fixed.leaderName : "Initial Leader");
        repository.dirty();
        repository.saveNow();
        AuditLog.write("initial_team_set", Map.of("gym", gym.id, "admin", owner.getUUID(), "fingerprint", team.fingerprint));
    }

    /**
     * The slot is 1-based and checked against the restored team. A team of 3 accepts slots 1 to 3
     * and rejects 0 or 4. The edited team is snapshotted again and the generation is raised, which
     * makes running battles stale.
     */
    public static void setGymPokemonLevel(String gymId, int slot, int level, String actor) {
        GymConfig gym = ConfigManager.gym(gymId).orElseThrow(() -> new IllegalArgumentException("Unknown gym"));
        GymRuntimeState runtime = runtime(gym.id).orElseThrow(() -> new IllegalArgumentException("Gym has no team"));
        if (runtime.defender == null || runtime.defender.team == null) throw new IllegalArgumentException("Capture a defending team first");
        List<Pokemon> team = PixelmonBridge.restore(runtime.defender.team, server.registryAccess(), false);
        if (slot < 1 || slot > team.size()) throw new IllegalArgumentException("Slot must be between 1 and " + team.size());
        PixelmonBridge.setGymLevel(team.get(slot - 1), level);
        TeamSnapshot snapshot = PixelmonBridge.snapshot(team, server.registryAccess(), ConfigManager.global().maxPokemonNbtBytes);
        runtime.defender.team = snapshot;
        runtime.defender.generation++;
        // The initial team follows the edit only for an initial defender or a fixed-leader gym, so
        // reset brings back the edited team. An edit to a player leader's team leaves the initial
        // team alone.
        if (runtime.defender.initial || gym.fixedLeader()) runtime.initialTeam = snapshot;
        repository.dirty();
        repository.saveNow();
        AuditLog.write("gym_pokemon_level", Map.of("gym", gym.id, "slot", slot, "level", level, "actor", actor));
    }

    /**
     * Works like setInitialTeam but takes an already captured snapshot instead of a party. An
     * unknown gym id makes orElseThrow fail without a message.
     */
    public static void setInitialSnapshot(String gymId, TeamSnapshot snapshot, String actor) {
        GymConfig gym = ConfigManager.gym(gymId).orElseThrow();
        if (!snapshot.isUsable()) throw new IllegalArgumentException("Invalid captured team");
        GymRuntimeState runtime = repository.state().gyms.computeIfAbsent(gym.id, id -> new GymRuntimeState());
        long generation = runtime.defender == null ? 1L : runtime.defender.generation + 1L;
        runtime.gymId = gym.id;
        runtime.initialTeam = snapshot;
        runtime.defender = DefenderState.initial(snapshot, generation, gym.fixedLeader() ? gym.fixed.leaderName : "Initial Leader");
        saveProgress();
        AuditLog.write("studio_team_published", Map.of("gym", gym.id, "actor", actor, "fingerprint", snapshot.fingerprint));
    }

    /**
     * Fixed-leader gyms are refused, and the runtime must already exist. The forced leader gets
     * the next generation. The initial team is not changed, so reset still returns to it.
     */
    public static void setPlayerLeader(String gymId, ServerPlayer leader, String actor) {
        GymConfig gym = ConfigManager.gym(gymId).orElseThrow(() -> new IllegalArgumentException("Unknown gym"));
        if (gym.fixedLeader()) throw new IllegalArgumentException("Traditional and Elite Four entries use permanent admin teams");
        PlayerPartyStorage party = StorageProxy.getPartyNow(leader);
        List<String> failures = PixelmonBridge.validateDefenderTeam(party, gym.rules);
        if (!failures.isEmpty()) throw new IllegalArgumentException(String.join(" ", failures));
        TeamSnapshot team = PixelmonBridge.snapshot(party, server.registryAccess(), ConfigManager.global().maxPokemonNbtBytes);
        GymRuntimeState runtime = repository.state().gyms.get(gym.id);
        if (runtime == null) throw new IllegalStateException("Gym runtime is missing");
        runtime.defender = DefenderState.player(leader.getUUID().toString(), leader.getGameProfile().getName(), team, runtime.defender.generation + 1L);
        repository.dirty(); repository.saveNow();
        AuditLog.write("leader_forced", Map.of("gym", gym.id, "leader", leader.getUUID(), "actor", actor, "team", team.fingerprint));
    }

    /**
     * Puts the stored initial team back as defender under the next generation, which makes running
     * battles stale. The audit entry records the gymId as passed in, while the lookup uses the
     * cleaned id.
     */
    public static void reset(String gymId, String actor) {
        GymConfig gym = ConfigManager.gym(gymId).orElseThrow(() -> new IllegalArgumentException("Unknown gym"));
        GymRuntimeState runtime = runtime(gymId).orElseThrow(() -> new IllegalArgumentException("Unknown gym"));
        if (runtime.initialTeam == null || !runtime.initialTeam.isUsable()) throw new IllegalStateException("This gym has no valid initial team");
        runtime.defender = DefenderState.initial(runtime.initialTeam, runtime.defender.generation + 1L, gym.fixedLeader() ? gym.fixed.leaderName : "Initial Leader");
        repository.dirty(); repository.saveNow();
        AuditLog.write("gym_reset", Map.of("gym", gymId, "actor", actor));
    }

    /**
     * Nothing is recorded when the adventure service reports an access problem for the challenger,
     * not even the challenge count. The defender's name, UUID, initial flag and streak are copied
     * first because a victory replaces runtime.defender.
     */
    public static void recordResult(ChallengeSession session, ServerPlayer challenger, BattleResults result, boolean abnormal) {
        if (adventure != null && !adventure.access(challenger).isBlank()) {
            AdventureService.tell(challenger, "Shared profile ownership was lost; this battle cannot award progress.");
            return;
        }
        GymConfig gym = ConfigManager.gym(session.gymId).orElse(null);
        GymRuntimeState runtime = repository.state().gyms.get(session.gymId);
        if (gym == null || runtime == null) return;
        String before = runtime.defender.ownerName;
        String beforeUuid = runtime.defender.ownerUuid;
        boolean beforeInitial = runtime.defender.initial;
        int beforeStreak = runtime.defender.currentStreak;
        PlayerRecord player = player(challenger);
        player.lastBattleAt = System.currentTimeMillis();
        // Counted for every result that gets past the guards above, including abnormal and stale
        // ones.
        runtime.totalChallenges++;
        // Abnormal ends, draws, flees and a missing result only add history, with the outcome
        // shown as ABNORMAL or the result's name. No wins, losses or rewards change.
        if (abnormal || result == null || result == BattleResults.DRAW || result == BattleResults.FLEE) {
            addHistory(runtime, HistoryEntry.of(challenger.getUUID().toString(), challenger.getGameProfile().getName(), abnormal ? "ABNORMAL" : String.valueOf(result), before, before, runtime.defender.generation, session.enteringTeam.fingerprint));
            repository.dirty();
            repository.saveNow();
            return;
        }
        // A different generation means the defender changed after the session began, for example
        // through a reset, a takeover or a level edit. The result is therefore logged as STALE and
        // discarded.
        if (runtime.defender.generation != session.generation) {
            addHistory(runtime, HistoryEntry.of(challenger.getUUID().toString(), challenger.getGameProfile().getName(), "STALE", before, before, runtime.defender.generation, session.enteringTeam.fingerprint));
            repository.dirty();
            repository.saveNow();
            challenger.sendSystemMessage(ConfigManager.messages().prefixed(ConfigManager.messages().staleBattle, Map.of()));
            return;
        }

        // The adventure service hears about every normal result before the branch, so fixed-leader
        // gyms get it too.
        if (adventure != null) adventure.normalResult(session, challenger, result);
        if (gym.fixedLeader()) {
            recordFixedResult(session, challenger, result, gym, runtime, player, before);
            return;
        }

        if (result == BattleResults.VICTORY) {
            // Beating the initial team pays initialWin. Beating a player leader pays conquestBase
            // plus the bounty that leader built up from challenger losses.
            RewardBundle payout = runtime.defender.initial ? gym.rewards.initialWin.copy() : gym.rewards.conquestBase.plus(runtime.defender.accumulatedBounty);
            // firstClear takes the return value of add on conqueredGyms. It decides the badge item
            // and the badge message.
            boolean firstClear = player.conqueredGyms.add(gym.id);
            boolean featuredBonus = false;
            long slot = featuredSlot(System.currentTimeMillis());
            // The featured bonus is paid at most once per rotation slot per player. With
            // rotationHours 6, two wins on the featured gym within the same 6-hour slot get the
            // bonus only once.
            if (gym.id.equals(featuredGymId()) && player.lastFeaturedRewardSlot != slot) {
                payout = payout.plus(ConfigManager.global().featuredGym.bonus);
                player.lastFeaturedRewardSlot = slot; player.featuredWins++; featuredBonus = true;
            }
            if (firstClear && gym.rewards.awardBadgeItemOnFirstWin) payout = payout.plus(badgeReward(gym.badgeItem));
            long generation = runtime.defender.generation + 1L;
            // The challenger becomes the defender with the exact team they entered with, under the
            // next generation.
            runtime.defender = DefenderState.player(challenger.getUUID().toString(), challenger.getGameProfile().getName(), session.enteringTeam, generation);
            runtime.totalTakeovers++;
            player.wins++;
            player.takeovers++;
            player.currentWinStreak++;
            player.bestWinStreak = Math.max(player.bestWinStreak, player.currentWinStreak);
            // Counts as flawless when the challenger's party now has at least as many able Pokémon
            // as the entering team had. For example, 6 entered and 6 are able.
            if (StorageProxy.getPartyNow(challenger).countAblePokemon() >= session.enteringTeam.pokemon.size()) player.flawlessWins++;
            player.gymWins.merge(gym.id, 1L, Long::sum);
            addHistory(runtime, HistoryEntry.of(challenger.getUUID().toString(), challenger.getGameProfile().getName(), "VICTORY", before, runtime.defender.ownerName, generation, session.enteringTeam.fingerprint));
            // The receipt is added and saved before claim is called, so it is already on disk when
            // delivery is tried.
            player.pendingRewards.add(new RewardReceipt(gym.id, "takeover", payout));
            boolean circuitComplete = advanceDailyCircuit(player, gym.id);
            // Only a real previous player leader is notified. The initial team, a blank UUID and a
            // challenger who retook their own gym are skipped.
            if (!beforeInitial && beforeUuid != null && !beforeUuid.isBlank() && !beforeUuid.equals(player.uuid)) {
                notice(beforeUuid, before, "TAKEOVER", "Your team at " + gym.displayName + " was defeated by " + challenger.getGameProfile().getName() + ". Its " + beforeStreak + "-win streak ended and the bounty was claimed.");
            }
            repository.dirty();
            repository.saveNow();
            claim(challenger, false);
            challenger.sendSystemMessage(ConfigManager.messages().prefixed(ConfigManager.messages().challengeWon, Map.of("gym", gym.displayName)));
            if (firstClear) challenger.sendSystemMessage(ConfigManager.messages().prefixed(ConfigManager.messages().badgeEarned, Map.of("gym", gym.displayName)));
            if (featuredBonus) challenger.sendSystemMessage(ConfigManager.messages().prefixed(ConfigManager.messages().featuredBonus, Map.of("gym", gym.displayName)));
            int circuitProgress = dailyCircuitProgress(player); int circuitGoal = dailyCircuitGoal();
            if (ConfigManager.global().dailyCircuit.enabled) challenger.sendSystemMessage(ConfigManager.messages().prefixed(circuitComplete ? ConfigManager.messages().dailyCircuitComplete : ConfigManager.messages().dailyCircuitProgress, Map.of("progress", circuitProgress, "goal", circuitGoal)));
            if (ConfigManager.global().announceTakeovers) server.getPlayerList().broadcastSystemMessage(Text.parse("&d" + challenger.getGameProfile().getName() + " &7is now the named leader of &f" + gym.displayName + "&7!"), false);
            AuditLog.write("takeover", Map.of("gym", gym.id, "winner", challenger.getUUID(), "previous", before, "generation", generation, "team", session.enteringTeam.fingerprint));
        } else {
            // This branch handles every remaining result, which reset the challenger's win streak.
            player.losses++;
            player.currentWinStreak = 0;
            player.gymLosses.merge(gym.id, 1L, Long::sum);
            // An initial defender has no owner, so its defense stats, bounty and milestones are
            // not tracked.
            if (!runtime.defender.initial) {
                runtime.defender.currentStreak++;
                runtime.defender.challengerLosses++;
                runtime.defender.lifetimeDefenseWins++;
                runtime.totalDefenses++;
                // The defender's record is created if it is missing, so an offline leader still
                // gets credit.
                PlayerRecord defenderRecord = repository.state().players.computeIfAbsent(runtime.defender.ownerUuid, id -> new PlayerRecord(id, runtime.defender.ownerName));
                defenderRecord.lastName = runtime.defender.ownerName;
                defenderRecord.defenseWins++;
                defenderRecord.bestDefenseStreak = Math.max(defenderRecord.bestDefenseStreak, runtime.defender.currentStreak);
                defenderRecord.lastBattleAt = System.currentTimeMillis();
                defenderRecord.gymDefenseWins.merge(gym.id, 1L, Long::sum);
                long now = System.currentTimeMillis();
                // A challenger who loses again inside the cooldown still raises the streak but not
                // the eligible count, the bounty or milestones. With 24 hours the window is
                // 86,400,000 ms. A challenger who has never been rewarded defaults to 0, so their
                // first loss is eligible. A window of 0 makes every loss eligible.
                long previous = runtime.defender.recentlyRewardedChallengers.getOrDefault(challenger.getUUID().toString(), 0L);
                long window = gym.rewards.repeatLossRewardCooldownHours * 3_600_000L;
                boolean eligible = window == 0L || now - previous >= window;
                if (eligible) {
                    runtime.defender.recentlyRewardedChallengers.put(challenger.getUUID().toString(), now);
                    runtime.defender.rewardEligibleDefenseWins++;
                    // The map is pruned only after it grows past 2048 entries, dropping timestamps
                    // older than the larger of the window and one day. With a 2-hour window,
                    // entries older than 24 hours are removed.
                    if (runtime.defender.recentlyRewardedChallengers.size() > 2048) {
                        long cutoff = now - Math.max(window, 86_400_000L);
                        runtime.defender.recentlyRewardedChallengers.values().removeIf(at -> at < cutoff);
                    }
                }
                if (eligible && gym.rewards.growingBountyEnabled) runtime.defender.accumulatedBounty = runtime.defender.accumulatedBounty.plus(gym.rewards.perChallengerLoss);
                // Milestones count either eligible defenses or the raw streak, depending on
                // config. They fire when that count is a multiple of defenderRewardEveryWins; with
                // 5 they fire at 5, 10 and 15.
                int milestoneWins = gym.rewards.defenderRewardsRequireUniqueChallengers ? runtime.defender.rewardEligibleDefenseWins : runtime.defender.currentStreak;
                if (eligible && gym.rewards.defenderRewardsEnabled && milestoneWins % gym.rewards.defenderRewardEveryWins == 0) {
                    UUID owner = parseUuid(runtime.defender.ownerUuid);
                    if (owner != null) {
                        // The receipt label uses the current streak even when milestones count
                        // eligible wins. queue skips a receipt whose id is already pending.
                        queue(owner, new RewardReceipt(gym.id, "defense_milestone_" + runtime.defender.currentStreak, gym.rewards.defenderMilestone));
                        notice(runtime.defender.ownerUuid, runtime.defender.ownerName, "MILESTONE", "Your team at " + gym.displayName + " reached a " + runtime.defender.currentStreak + "-win defense streak. A milestone reward was queued.");
                    }
                }
            }
            addHistory(runtime, HistoryEntry.of(challenger.getUUID().toString(), challenger.getGameProfile().getName(), "DEFEAT", before, before, runtime.defender.generation, session.enteringTeam.fingerprint));
            repository.dirty();
            repository.saveNow();
            challenger.sendSystemMessage(ConfigManager.messages().prefixed(ConfigManager.messages().challengeLost, Map.of("leader", before)));
            // After saving, an online defender gets queued milestone rewards right away. An
            // offline one keeps them pending until claim runs on login.
            UUID owner = parseUuid(runtime.defender.ownerUuid);
            ServerPlayer online = owner == null ? null : server.getPlayerList().getPlayer(owner);
            if (online != null) claim(online, false);
            AuditLog.write("defense", Map.of("gym", gym.id, "challenger", challenger.getUUID(), "leader", before, "streak", runtime.defender.currentStreak));
        }
    }

    /**
     * Handles traditional and Elite Four gyms, whose leader team is permanent. A win does not
     * replace the defender or change the generation, so the same admin team keeps defending.
     * leader is the defender name read before the result.
     */
    private static void recordFixedResult(ChallengeSession session, ServerPlayer challenger, BattleResults result, GymConfig gym, GymRuntimeState runtime, PlayerRecord player, String leader) {
        if (result == BattleResults.VICTORY) {
            boolean firstClear = player.conqueredGyms.add(gym.id);
            // A first clear pays initialWin. A repeat pays repeatWin only when rewardRepeatWins is
            // set, and otherwise pays an empty bundle, which is not queued further down.
            RewardBundle payout = firstClear ? gym.rewards.initialWin.copy() : (gym.fixed.rewardRepeatWins ? gym.fixed.repeatWin.copy() : new RewardBundle());
            boolean featuredBonus = false;
            // Elite Four members never take part in the featured bonus.
            if (!gym.eliteFour()) {
                long slot = featuredSlot(System.currentTimeMillis());
                if (gym.id.equals(featuredGymId()) && player.lastFeaturedRewardSlot != slot) {
                    payout = payout.plus(ConfigManager.global().featuredGym.bonus);
                    player.lastFeaturedRewardSlot = slot; player.featuredWins++; featuredBonus = true;
                }
            }
            if (firstClear && gym.rewards.awardBadgeItemOnFirstWin) payout = payout.plus(badgeReward(gym.badgeItem));
            // Each loss by the fixed leader restores the configured name and sets its defense
            // streak back to 0.
            runtime.defender.ownerName = gym.fixed.leaderName;
            runtime.defender.currentStreak = 0;
            player.wins++;
            player.currentWinStreak++;
            player.bestWinStreak = Math.max(player.bestWinStreak, player.currentWinStreak);
            if (StorageProxy.getPartyNow(challenger).countAblePokemon() >= session.enteringTeam.pokemon.size()) player.flawlessWins++;
            player.gymWins.merge(gym.id, 1L, Long::sum);
            addHistory(runtime, HistoryEntry.of(challenger.getUUID().toString(), challenger.getGameProfile().getName(), "VICTORY", leader, leader, runtime.defender.generation, session.enteringTeam.fingerprint));
            if (!payout.isEmpty()) player.pendingRewards.add(new RewardReceipt(gym.id, gym.eliteFour() ? "elite_four_member" : (firstClear ? "traditional_first_clear" : "traditional_repeat"), payout));
            // The daily circuit advances only for non-Elite gyms and the league run only for Elite
            // Four members, so at most one of these is true.
            boolean circuitComplete = !gym.eliteFour() && advanceDailyCircuit(player, gym.id);
            boolean leagueComplete = gym.eliteFour() && advanceEliteFour(player, gym);
            repository.dirty(); repository.saveNow();
            claim(challenger, false);
            challenger.sendSystemMessage(ConfigManager.messages().prefixed(gym.eliteFour() ? ConfigManager.messages().eliteFourMemberWon : ConfigManager.messages().traditionalGymWon, Map.of("gym", gym.displayName, "leader", gym.fixed.leaderName)));
            if (firstClear && !gym.eliteFour()) challenger.sendSystemMessage(ConfigManager.messages().prefixed(ConfigManager.messages().badgeEarned, Map.of("gym", gym.fixed.badgeName)));
            if (featuredBonus) challenger.sendSystemMessage(ConfigManager.messages().prefixed(ConfigManager.messages().featuredBonus, Map.of("gym", gym.displayName)));
            // The circuit message appears on completion, or as progress when the circuit is
            // enabled and the gym is not an Elite Four member.
            if (circuitComplete || (!gym.eliteFour() && ConfigManager.global().dailyCircuit.enabled)) challenger.sendSystemMessage(ConfigManager.messages().prefixed(circuitComplete ? ConfigManager.messages().dailyCircuitComplete : ConfigManager.messages().dailyCircuitProgress, Map.of("progress", dailyCircuitProgress(player), "goal", dailyCircuitGoal())));
            // Elite Four wins show stage progress until the league is complete. The completion
            // message and the optional broadcast use the new completion count.
            if (gym.eliteFour() && !leagueComplete) challenger.sendSystemMessage(ConfigManager.messages().prefixed(ConfigManager.messages().eliteFourProgress, Map.of("progress", eliteFourStage(player), "goal", eliteMembers().size())));
            else if (leagueComplete) {
                challenger.sendSystemMessage(ConfigManager.messages().prefixed(ConfigManager.messages().eliteFourComplete, Map.of("count", player.eliteFourCompletions)));
                if (ConfigManager.global().eliteFour.announceCompletion) server.getPlayerList().broadcastSystemMessage(Text.parse("<gradient:#FFD66B:#D783FF>" + challenger.getGameProfile().getName() + " conquered the Stellar Elite Four!</gradient>"), false);
            }
            AuditLog.write(gym.eliteFour() ? "elite_four_victory" : "traditional_victory", Map.of("gym", gym.id, "winner", challenger.getUUID(), "firstClear", firstClear, "team", session.enteringTeam.fingerprint));
        } else {
            player.losses++;
            player.currentWinStreak = 0;
            player.gymLosses.merge(gym.id, 1L, Long::sum);
            // The fixed leader builds defense streaks like a player leader, but no bounty or
            // milestone rewards come from them.
            runtime.defender.currentStreak++;
            runtime.defender.challengerLosses++;
            runtime.defender.lifetimeDefenseWins++;
            runtime.totalDefenses++;
            boolean reset = false;
            if (gym.eliteFour()) {
                player.eliteFourLosses++;
                // reset is set only when a non-empty run was actually cleared, so the reset
                // message is not sent for a run that had not started.
                if (ConfigManager.global().eliteFour.resetRunOnLoss && !player.eliteFourRun.isEmpty()) { player.eliteFourRun.clear(); reset = true; }
            }
            addHistory(runtime, HistoryEntry.of(challenger.getUUID().toString(), challenger.getGameProfile().getName(), "DEFEAT", leader, leader, runtime.defender.generation, session.enteringTeam.fingerprint));
            repository.dirty(); repository.saveNow();
            challenger.sendSystemMessage(ConfigManager.messages().prefixed(gym.eliteFour() ? ConfigManager.messages().eliteFourMemberLost : ConfigManager.messages().traditionalGymLost, Map.of("gym", gym.displayName, "leader", gym.fixed.leaderName)));
            if (reset) challenger.sendSystemMessage(ConfigManager.messages().prefixed(ConfigManager.messages().eliteFourRunReset, Map.of()));
            AuditLog.write(gym.eliteFour() ? "elite_four_defeat" : "traditional_defeat", Map.of("gym", gym.id, "challenger", challenger.getUUID(), "leader", leader, "runReset", reset));
        }
    }

    /**
     * Returns 0 without touching rewards when the adventure service reports an access problem. The
     * loop iterates over a copy because receipts are removed and re-added inside it.
     */
    public static int claim(ServerPlayer player, boolean announce) {
        if (adventure != null && !adventure.access(player).isBlank()) return 0;
        PlayerRecord record = player(player);
        int claimed = 0;
        for (RewardReceipt receipt : new ArrayList<>(record.pendingRewards)) {
            if (adventure != null) adventure.delivery(player, receipt, "STARTED");
            // Each receipt is removed and saved before the grant, so a receipt already written as
            // removed cannot be granted a second time.
            record.pendingRewards.remove(receipt);
            repository.dirty();
            repository.saveNow();
            AuditLog.write("reward_claim_started", Map.of("player", player.getUUID(), "receipt", receipt.id, "gym", receipt.gymId));
            if (RewardService.grant(player, receipt.reward, receipt.gymId, record.lastName)) {
                claimed++;
                if (adventure != null) adventure.delivery(player, receipt, "DELIVERED");
                AuditLog.write("reward_claim", Map.of("player", player.getUUID(), "receipt", receipt.id, "gym", receipt.gymId));
            } else {
                if (adventure != null) adventure.delivery(player, receipt, "RETRYABLE");
                // A failed grant puts the receipt back at the front and stops the loop, which
                // keeps the remaining receipts in order. For example, with three pending where the
                // second fails, the first is claimed, the second returns to index 0, the third
                // stays, and 1 is returned.
                record.pendingRewards.add(0, receipt);
                repository.dirty();
                repository.saveNow();
                break;
            }
        }
        if (announce) player.sendSystemMessage(ConfigManager.messages().prefixed(claimed == 0 ? ConfigManager.messages().noRewards : ConfigManager.messages().rewardsClaimed, Map.of("count", claimed)));
        if (claimed > 0) { record.rewardsClaimed += claimed; repository.dirty(); repository.saveNow(); }
        return claimed;
    }

    public static long rankingScore(PlayerRecord record) {
        // Wins and takeovers overlap, so only the larger counts. For example, wins 3, takeovers 2,
        // defenseWins 4, bestDefenseStreak 2, bestWinStreak 3 and flawlessWins 1 give 300 + 140 +
        // 20 + 15 + 3 = 478.
        return Math.max(record.wins, record.takeovers) * 100L + record.defenseWins * 35L + record.bestDefenseStreak * 10L + record.bestWinStreak * 5L + record.flawlessWins * 3L + record.featuredWins * 10L + record.eliteFourCompletions * 1_000L;
    }

    /**
     * Splits time into slots of rotationHours. With 6 hours every 21,600,000 ms is one slot, and
     * Math.max keeps the divisor at least 1 when rotationHours is zero or negative.
     */
    public static long featuredSlot(long now) {
        long period = ConfigManager.global().featuredGym.rotationHours * 3_600_000L;
        return Math.floorDiv(now, Math.max(1L, period));
    }

    public static String featuredGymId() {
        if (!ConfigManager.global().featuredGym.enabled) return "";
        // Candidates are enabled non-Elite gyms with a usable defending team, sorted by id so the
        // order does not depend on map iteration.
        List<GymConfig> candidates = ConfigManager.gyms().values().stream().filter(gym -> gym.enabled && !gym.eliteFour()).filter(gym -> runtime(gym.id).map(state -> state.defender != null && state.defender.team != null && state.defender.team.isUsable()).orElse(false)).sorted(Comparator.comparing(gym -> gym.id)).toList();
        if (candidates.isEmpty()) return "";
        // The slot and the salt are hashed and reduced with floorMod, so the index is never
        // negative. Every call in the same slot picks the same gym as long as the candidate list
        // stays the same.
        int index = Math.floorMod(Objects.hash(featuredSlot(System.currentTimeMillis()), ConfigManager.global().featuredGym.rotationSalt), candidates.size());
        return candidates.get(index).id;
    }

    /**
     * Returns the start of the next slot in epoch milliseconds, or 0 when the feature is disabled.
     */
    public static long featuredEndsAt() {
        if (!ConfigManager.global().featuredGym.enabled) return 0L;
        long period = ConfigManager.global().featuredGym.rotationHours * 3_600_000L;
        return (featuredSlot(System.currentTimeMillis()) + 1L) * period;
    }

    /**
     * Refreshes first so gyms from an earlier UTC day do not count, then caps the count at the
     * goal.
     */
    public static int dailyCircuitProgress(PlayerRecord record) { refreshDailyCircuit(record); return Math.min(record.dailyCircuitGyms.size(), dailyCircuitGoal()); }
    public static int dailyCircuitGoal() {
        if (!ConfigManager.global().dailyCircuit.enabled) return 0;
        // Only enabled non-Elite gyms with a usable team count. With 3 such gyms and
        // uniqueWinsRequired 5 the goal is 3, and the goal is 0 when the circuit is disabled.
        long enabled = ConfigManager.gyms().values().stream().filter(gym -> gym.enabled && !gym.eliteFour()).filter(gym -> runtime(gym.id).map(state -> state.defender != null && state.defender.team != null && state.defender.team.isUsable()).orElse(false)).count();
        return (int) Math.min(enabled, ConfigManager.global().dailyCircuit.uniqueWinsRequired);
    }
    public static boolean dailyCircuitClaimed(PlayerRecord record) { refreshDailyCircuit(record); return record.dailyCircuitClaimed; }
    /**
     * A null notices list or null entries count as nothing unread.
     */
    public static long unreadNotices(PlayerRecord record) { return record.notices == null ? 0L : record.notices.stream().filter(notice -> notice != null && !notice.read).count(); }
    /**
     * These notice helpers mark the repository dirty without saving at once.
     */
    public static void markNoticesRead(ServerPlayer player) { PlayerRecord record = player(player); record.notices.forEach(notice -> notice.read = true); repository.dirty(); }
    public static void clearNotices(ServerPlayer player) { player(player).notices.clear(); repository.dirty(); }
    /**
     * The admin reset only empties the current run. Completions, the best stage and losses stay.
     */
    public static void resetEliteFourRun(ServerPlayer player, String actor) { PlayerRecord record = player(player); record.eliteFourRun.clear(); repository.dirty(); repository.saveNow(); AuditLog.write("elite_four_run_reset_admin", Map.of("player", player.getUUID(), "actor", actor)); }

    /**
     * Records without a name are left out. The rest are ordered by score, highest first, then by
     * wins, highest first, then by name ignoring case.
     */
    public static List<PlayerRecord> playerRanking() { return repository.state().players.values().stream().filter(record -> record != null && record.lastName != null && !record.lastName.isBlank()).sorted(Comparator.comparingLong(GymService::rankingScore).reversed().thenComparing(Comparator.comparingLong((PlayerRecord record) -> record.wins).reversed()).thenComparing(record -> record.lastName, String.CASE_INSENSITIVE_ORDER)).toList(); }
    /**
     * Gyms with the longest current defense streak come first, with lifetime defense wins breaking
     * ties. Every gym state is expected to have a defender.
     */
    public static List<GymRuntimeState> ranking() { return repository.state().gyms.values().stream().sorted(Comparator.comparingInt((GymRuntimeState state) -> state.defender.currentStreak).reversed().thenComparing(Comparator.comparingLong((GymRuntimeState state) -> state.defender.lifetimeDefenseWins).reversed())).toList(); }

    /**
     * This order, eliteOrder then id, is also the challenge order that progressionReason enforces.
     * The list is empty while the league is disabled.
     */
    public static List<GymConfig> eliteMembers() {
        if (!ConfigManager.global().eliteFour.enabled) return List.of();
        return ConfigManager.gyms().values().stream().filter(gym -> gym.enabled && gym.eliteFour()).sorted(Comparator.comparingInt((GymConfig gym) -> gym.fixed.eliteOrder).thenComparing(gym -> gym.id)).toList();
    }
    public static int qualifyingBadgeCount(PlayerRecord record) {
        if (record == null || record.conqueredGyms == null) return 0;
        // Only non-Elite gyms that are still configured and flagged countsTowardEliteFour count,
        // so badges for removed gyms are ignored.
        return (int) ConfigManager.gyms().values().stream().filter(gym -> !gym.eliteFour() && gym.fixed.countsTowardEliteFour && record.conqueredGyms.contains(gym.id)).count();
    }
    public static boolean eliteQualified(PlayerRecord record) { return eliteQualificationReason(record).isBlank(); }
    /**
     * Counts only run entries that are still enabled members, so removed members do not inflate
     * the stage.
     */
    public static int eliteFourStage(PlayerRecord record) { if (record == null || record.eliteFourRun == null) return 0; Set<String> valid = eliteMembers().stream().map(gym -> gym.id).collect(Collectors.toSet()); return (int) record.eliteFourRun.stream().filter(valid::contains).count(); }

    /**
     * An empty string means the challenge may go ahead, and non-Elite gyms always return it.
     * Checks run in order: qualification, an empty league, repeat completions, a member already
     * beaten in this run, then order. With members A, B, C, D and a run of {A}, challenging C
     * under enforceOrder returns "Defeat B next".
     */
    public static String progressionReason(ServerPlayer player, GymConfig gym) {
        if (!gym.eliteFour()) return "";
        PlayerRecord record = player(player);
        String qualification = eliteQualificationReason(record);
        if (!qualification.isBlank()) return qualification;
        List<GymConfig> members = eliteMembers();
        if (members.isEmpty()) return "The Elite Four has no enabled members";
        if (!ConfigManager.global().eliteFour.allowRepeatCompletions && record.eliteFourCompletions > 0L) return "You have already completed this League";
        Set<String> valid = members.stream().map(member -> member.id).collect(Collectors.toSet());
        Set<String> completed = record.eliteFourRun.stream().filter(valid::contains).collect(Collectors.toCollection(LinkedHashSet::new));
        if (completed.contains(gym.id)) return "This member is already defeated in your current run";
        if (ConfigManager.global().eliteFour.enforceOrder) {
            GymConfig next = members.stream().filter(member -> !completed.contains(member.id)).findFirst().orElse(null);
            if (next != null && !next.id.equals(gym.id)) return "Defeat " + next.displayName + " next";
        }
        return "";
    }

    /**
     * The badge count is checked before the specific required gyms. Those are looked up directly
     * in conqueredGyms, so they need not be flagged as qualifying. With 8 required and 5 held the
     * text reads "Earn 3 more qualifying badge(s) (5/8)".
     */
    private static String eliteQualificationReason(PlayerRecord record) {
        if (!ConfigManager.global().eliteFour.enabled) return "The Elite Four is disabled";
        int badges = qualifyingBadgeCount(record);
        int required = ConfigManager.global().eliteFour.requiredBadges;
        if (badges < required) return "Earn " + (required - badges) + " more qualifying badge(s) (" + badges + "/" + required + ")";
        for (String id : ConfigManager.global().eliteFour.requiredGymIds) {
            if (!record.conqueredGyms.contains(id)) return "Required badge missing: " + ConfigManager.gym(id).map(gym -> gym.fixed.badgeName).orElse(id);
        }
        return "";
    }

    /**
     * Drops members that are no longer valid from the run before adding the defeated one, then
     * raises the best stage. Once the stage reaches the member count, the completion count goes
     * up, a league reward is queued and the run is cleared. Only completion returns true.
     */
    private static boolean advanceEliteFour(PlayerRecord record, GymConfig defeated) {
        List<GymConfig> members = eliteMembers();
        Set<String> valid = members.stream().map(gym -> gym.id).collect(Collectors.toSet());
        record.eliteFourRun.retainAll(valid);
        record.eliteFourRun.add(defeated.id);
        int stage = eliteFourStage(record);
        record.eliteFourBestStage = Math.max(record.eliteFourBestStage, stage);
        if (!members.isEmpty() && stage >= members.size()) {
            record.eliteFourCompletions++;
            RewardReceipt receipt = new RewardReceipt("elite_four", "league_completion_" + record.eliteFourCompletions, ConfigManager.global().eliteFour.completionReward);
            record.pendingRewards.add(receipt);
            record.eliteFourRun.clear();
            return true;
        }
        return false;
    }

    /**
     * A missing entry, or one from another UTC day, means a fresh allowance, and a limit of zero
     * or less means no limit. Apart from creating the player record, nothing is changed here.
     */
    public static boolean canAttempt(ServerPlayer player, GymConfig gym) {
        PlayerRecord record = player(player);
        PlayerRecord.DailyAttempts attempts = record.dailyAttempts.get(gym.id);
        if (attempts == null || attempts.epochDay != LocalDate.now(ZoneOffset.UTC).toEpochDay()) return true;
        return gym.access.maxAttemptsPerDay <= 0 || attempts.attempts < gym.access.maxAttemptsPerDay;
    }
    /**
     * The counter starts over when the UTC day changes. At the limit it returns false without
     * counting. Otherwise it counts the attempt and stamps the time that cooldownRemaining reads;
     * the repository is only marked dirty.
     */
    public static boolean recordAttempt(ServerPlayer player, GymConfig gym) {
        PlayerRecord record = player(player);
        long today = LocalDate.now(ZoneOffset.UTC).toEpochDay();
        PlayerRecord.DailyAttempts attempts = record.dailyAttempts.computeIfAbsent(gym.id, ignored -> new PlayerRecord.DailyAttempts());
        if (attempts.epochDay != today) { attempts.epochDay = today; attempts.attempts = 0; }
        if (gym.access.maxAttemptsPerDay > 0 && attempts.attempts >= gym.access.maxAttemptsPerDay) return false;
        attempts.attempts++;
        record.challengesStarted++;
        record.lastChallengeAt.put(gym.id, System.currentTimeMillis());
        repository.dirty();
        return true;
    }
    /**
     * A per-gym value of zero or more overrides the global cooldown. With 300 seconds and the last
     * start 100 seconds ago, 200,000 ms remain, and the result never drops below 0.
     */
    public static long cooldownRemaining(ServerPlayer player, GymConfig gym) {
        int seconds = gym.access.cooldownSeconds >= 0 ? gym.access.cooldownSeconds : ConfigManager.global().challengeCooldownSeconds;
        long last = player(player).lastChallengeAt.getOrDefault(gym.id, 0L);
        return Math.max(0L, last + seconds * 1000L - System.currentTimeMillis());
    }

    /**
     * When the adventure network is enabled and does not own this player, the receipt is mailed to
     * the network instead of being queued locally. A local record created here gets the name
     * "Unknown" until the player is seen again.
     */
    private static void queue(UUID owner, RewardReceipt receipt) {
        if (adventure != null && adventure.network.enabled() && !adventure.network.owns(owner.toString())) { adventure.network.mail(owner.toString(), receipt); return; }
        PlayerRecord record = repository.state().players.computeIfAbsent(owner.toString(), id -> new PlayerRecord(id, "Unknown"));
        if (record.pendingRewards.stream().noneMatch(existing -> existing.id.equals(receipt.id))) record.pendingRewards.add(receipt);
    }

    /**
     * Adds the gym to today's set and queues the reward once per UTC day when the set reaches the
     * goal. A goal of 0 never completes. The receipt id is replaced with one built from the player
     * UUID and the day, so a second try on the same day finds it and adds nothing.
     */
    private static boolean advanceDailyCircuit(PlayerRecord record, String gymId) {
        if (!ConfigManager.global().dailyCircuit.enabled) return false;
        refreshDailyCircuit(record);
        record.dailyCircuitGyms.add(gymId);
        int goal = dailyCircuitGoal();
        if (goal > 0 && !record.dailyCircuitClaimed && record.dailyCircuitGyms.size() >= goal) {
            record.dailyCircuitClaimed = true;
            RewardReceipt receipt = new RewardReceipt("network", "daily_circuit_" + record.dailyCircuitEpochDay, ConfigManager.global().dailyCircuit.reward);
            receipt.id = "daily-circuit-" + record.uuid + "-" + record.dailyCircuitEpochDay;
            if (record.pendingRewards.stream().noneMatch(existing -> receipt.id.equals(existing.id))) record.pendingRewards.add(receipt);
            return true;
        }
        return false;
    }

    /**
     * The first call on a new UTC day clears the gym set and the claimed flag.
     */
    private static void refreshDailyCircuit(PlayerRecord record) {
        long today = LocalDate.now(ZoneOffset.UTC).toEpochDay();
        if (record.dailyCircuitEpochDay == today) return;
        record.dailyCircuitEpochDay = today; record.dailyCircuitGyms.clear(); record.dailyCircuitClaimed = false;
        if (repository != null) repository.dirty();
    }

    /**
     * Builds a bundle holding one unit of the gym's badge item.
     */
    private static RewardBundle badgeReward(String itemId) { RewardBundle reward = new RewardBundle(); RewardBundle.RewardItem item = new RewardBundle.RewardItem(); item.id = itemId; item.count = 1; reward.items.add(item); return reward.normalize(); }
    /**
     * Blank UUIDs are ignored. Only the newest 50 notices are kept, dropping from the front, so 52
     * notices lose the oldest 2.
     */
    private static void notice(String uuid, String name, String kind, String message) { if (uuid == null || uuid.isBlank()) return; PlayerRecord record = repository.state().players.computeIfAbsent(uuid, id -> new PlayerRecord(id, name)); if (name != null && !name.isBlank()) record.lastName = name; record.notices.add(PlayerNotice.of(kind, message)); if (record.notices.size() > 50) record.notices.subList(0, record.notices.size() - 50).clear(); repository.dirty(); }
    /**
     * Trims the oldest entries from the front once the per-gym limit is passed.
     */
    private static void addHistory(GymRuntimeState runtime, HistoryEntry entry) { runtime.history.add(entry); int limit = ConfigManager.global().historyLimitPerGym; if (runtime.history.size() > limit) runtime.history.subList(0, runtime.history.size() - limit).clear(); }

    /**
     * Existing states are kept, but an initialTeam that is missing or unusable is rebuilt from an
     * initial defender's usable team. A fixed-leader gym with a usable initial team always ends up
     * defended by that team. An initial defender is renamed to the configured leader with its UUID
     * cleared, and any other defender is replaced under the next generation.
     */
    private static void ensureGymStates() {
        for (GymConfig gym : ConfigManager.gyms().values()) {
            GymRuntimeState existing = repository.state().gyms.get(gym.id);
            if (existing != null) {
                if ((existing.initialTeam == null || !existing.initialTeam.isUsable()) && existing.defender != null && existing.defender.initial && existing.defender.team != null && existing.defender.team.isUsable()) {
                    existing.initialTeam = existing.defender.team;
                }
                if (gym.fixedLeader() && existing.initialTeam != null && existing.initialTeam.isUsable()) {
                    if (existing.defender != null && existing.defender.initial) {
                        existing.defender.ownerName = gym.fixed.leaderName;
                        existing.defender.ownerUuid = "";
                        repository.dirty();
                    } else {
                        long generation = existing.defender == null ? 1L : existing.defender.generation + 1L;
                        existing.defender = DefenderState.initial(existing.initialTeam, generation, gym.fixed.leaderName);
                        repository.dirty();
                    }
                }
                continue;
            }
            // New gyms start from their configured specs. If the specs fail to build, the error is
            // logged and the empty snapshot is kept, so the gym exists at generation 1 without a
            // usable team.
            TeamSnapshot team = new TeamSnapshot();
            if (!gym.initialTeamSpecs.isEmpty()) {
                try { team = PixelmonBridge.fromSpecs(gym.initialTeamSpecs, server.registryAccess(), ConfigManager.global().maxPokemonNbtBytes); }
                catch (RuntimeException exception) { TalnoLin.LOGGER.error("Initial team specs are invalid for gym {}", gym.id, exception); }
            }
            repository.state().gyms.put(gym.id, new GymRuntimeState(gym.id, DefenderState.initial(team, 1L, gym.fixedLeader() ? gym.fixed.leaderName : "Initial Leader")));
            repository.dirty();
        }
    }

    /**
     * Returns null for null, blank or malformed input instead of throwing.
     */
    private static UUID parseUuid(String raw) { try { return raw == null || raw.isBlank() ? null : UUID.fromString(raw); } catch (IllegalArgumentException ignored) { return null; } }
}
