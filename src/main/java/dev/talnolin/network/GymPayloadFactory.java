/*
 * Builds the whole gym menu state for one player and sends it in pages. create collects a summary
 * for each visible gym (availability reason, payout, defending team, recent battles), a top-50
 * leaderboard and the player's profile into one GymStatePayload. send then splits that payload's
 * gym list into pages of at most 64. All pages share a catalog id and carry their offset and the
 * total, and each page repeats the header, leaderboard and profile. reason picks the first rule
 * that blocks a challenge, and an empty string means the gym is open.
 */
package dev.talnolin.network;

import dev.talnolin.config.ConfigManager;
import dev.talnolin.config.GymConfig;
import dev.talnolin.config.RewardBundle;
import dev.talnolin.integration.EconomyService;
import dev.talnolin.model.GymRuntimeState;
import dev.talnolin.model.HistoryEntry;
import dev.talnolin.model.PlayerNotice;
import dev.talnolin.model.PlayerRecord;
import dev.talnolin.permission.GymPermissions;
import dev.talnolin.service.GymService;
import dev.talnolin.service.WarpService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class GymPayloadFactory {
    private GymPayloadFactory() {}

    /**
     * Supplies a fresh catalog id for each send. It starts at 0, so the first id is 1.
     */
    private static final AtomicLong CATALOG_IDS = new AtomicLong();

    public static void send(ServerPlayer player, boolean openScreen) {
        GymStatePayload full = create(player, openScreen);
        long id = CATALOG_IDS.incrementAndGet();
        int total = full.gyms().size();
        // Math.max(1, total) still sends one page when there are no gyms, so the client gets the
        // leaderboard and profile. For 130 gyms the offsets are 0, 64 and 128, with slices 0–64,
        // 64–128 and 128–130.
        for (int offset = 0; offset < Math.max(1, total); offset += 64) {
            int end = Math.min(total, offset + 64);
            // Each page holds at most 64 gyms, the most GymStatePayload's encoder accepts.
            GymStatePayload part = new GymStatePayload(full.protocol(), openScreen, full.title(), full.menuTheme(), full.economy(),
                    full.clientSounds(), full.clientAnimations(), full.featuredEndsAt(), full.pendingRewards(), full.permissionMask(),
                    full.gyms().subList(offset, end), full.leaderboard(), full.profile(), id, offset, total);
            PacketDistributor.sendToPlayer(player, part);
        }
    }

    public static GymStatePayload create(ServerPlayer player, boolean openScreen) {
        List<GymSummary> summaries = new ArrayList<>();
        PlayerRecord self = GymService.player(player);
        String featuredGym = GymService.featuredGymId();
        // Hides gyms the adventure service reports as invisible, when that service exists. Gyms
        // are sorted by display name and capped at 4096, the largest offset and total the decoder
        // accepts.
        ConfigManager.gyms().values().stream()
                .filter(gym -> GymService.adventure() == null || GymService.adventure().visible(player, gym.id))
                .sorted(Comparator.comparing(gym -> gym.displayName))
                .limit(4096L)
                .forEach(gym -> {
            GymRuntimeState state = GymService.runtime(gym.id).orElse(null);
            // A team counts as usable only if state, defender and team are all present and
            // isUsable holds. Otherwise the team list is empty and reason reports it as not
            // configured.
            boolean teamValid = state != null && state.defender != null && state.defender.team != null && state.defender.team.isUsable();
            String reason = reason(player, gym, state, teamValid);
            boolean cleared = self.conqueredGyms.contains(gym.id);
            // Without a defender the payout is empty. Fixed-leader gyms pay the initial-win reward
            // until the player has cleared the gym, then the repeat reward if repeat wins are
            // enabled, else nothing. Other gyms pay the initial reward while the initial defender
            // holds the gym, otherwise the conquest base plus the defender's accumulated bounty.
            RewardBundle payout = state == null || state.defender == null ? new RewardBundle() : gym.fixedLeader() ?
                    (!cleared ? gym.rewards.initialWin.copy() : gym.fixed.rewardRepeatWins ? gym.fixed.repeatWin.copy() : new RewardBundle()) :
                    (state.defender.initial ? gym.rewards.initialWin.copy() : gym.rewards.conquestBase.plus(state.defender.accumulatedBounty));
            BigDecimal money = payout.money;
            BigDecimal viScriptMoney = payout.currency(RewardBundle.VISCRIPT_SHOP_CURRENCY);
            // Only the VISCRIPT shop currency is shown, as a plain number followed by " VSS". A
            // zero or negative amount gives an empty string.
            String currencies = viScriptMoney.signum() > 0 ? viScriptMoney.toPlainString() + " VSS" : "";
            List<PokemonSummary> team = teamValid ? state.defender.team.pokemon.stream().map(PokemonSummary::from).toList() : List.of();
            // Keeps the last eight entries in list order, drops nulls and sorts newest first. With
            // 12 entries it skips the first 4.
            List<BattleHistorySummary> history = state == null || state.history == null ? List.of() : state.history.stream()
                    .skip(Math.max(0, state.history.size() - 8))
                    .filter(Objects::nonNull)
                    .sorted(Comparator.comparingLong((HistoryEntry entry) -> entry.at).reversed())
                    .limit(8L)
                    .map(entry -> new BattleHistorySummary(entry.at, entry.challengerName, entry.result, entry.leaderBefore, entry.leaderAfter))
                    .toList();
            // The remote text appears only when challenging from anywhere is enabled and no NPC is
            // required.
            String access = gym.access.challengeFromAnywhere && !gym.access.requireNpc ? "Remote challenge available" : "Challenge at the gym NPC";
            // The availability flag is reason.isBlank(). A gym with no defender shows
            // "Unconfigured", counts as held by its initial defender and has a streak of 0.
            summaries.add(new GymSummary(gym.id, gym.displayName, gym.description, gym.resolvedTheme(ConfigManager.global()),
                    gym.resolvedGymType(), gym.badgeItem, gym.fixed.badgeName, gym.mode().name(), gym.fixed.eliteOrder, cleared, state == null || state.defender == null ? "Unconfigured" : state.defender.ownerName,
                    state == null || state.defender == null || state.defender.initial, gym.id.equals(featuredGym),
                    state == null || state.defender == null ? 0 : state.defender.currentStreak,
                    state == null ? 0L : state.totalChallenges, state == null ? 0L : state.totalTakeovers, state == null ? 0L : state.totalDefenses,
                    self.gymWins.getOrDefault(gym.id, 0L), self.gymLosses.getOrDefault(gym.id, 0L),
                    money.toPlainString(), currencies, access, WarpService.configured(gym), reason.isBlank(), reason, team, history));
        });
        // Refresh is always allowed, and the other bits follow permissions. A player with
        // challenge and warp permissions gets 4 | 1 | 8 = 13.
        int mask = GymStatePayload.ACTION_REFRESH;
        if (GymPermissions.has(player, GymPermissions.CHALLENGE)) mask |= GymStatePayload.ACTION_CHALLENGE;
        if (GymPermissions.has(player, GymPermissions.CLAIM)) mask |= GymStatePayload.ACTION_CLAIM;
        if (GymPermissions.has(player, GymPermissions.WARP)) mask |= GymStatePayload.ACTION_WARP;
        int pending = self.pendingRewards.size();
        List<PlayerRecord> ranked = GymService.playerRanking();
        // Counts how many gyms each owner UUID holds, skipping initial and ownerless defenders.
        // Integer::sum merges repeats, so an owner of two gyms maps to 2.
        Map<String, Integer> holdings = GymService.state().gyms.values().stream()
                .filter(state -> state.defender != null && !state.defender.initial && state.defender.ownerUuid != null && !state.defender.ownerUuid.isBlank())
                .collect(Collectors.toMap(state -> state.defender.ownerUuid, state -> 1, Integer::sum));
        List<LeaderboardEntry> leaderboard = new ArrayList<>();
        // Positions are 1-based, and the 50 rows match the leaderboard cap the decoder applies.
        for (int i = 0; i < Math.min(50, ranked.size()); i++) {
            PlayerRecord record = ranked.get(i);
            leaderboard.add(new LeaderboardEntry(i + 1, record.lastName, GymService.rankingScore(record), record.wins,
                    record.losses, record.defenseWins, record.bestDefenseStreak, holdings.getOrDefault(record.uuid, 0)));
        }
        int rank = 0;
        // The rank stays 0 when the player is not in the ranking.
        for (int i = 0; i < ranked.size(); i++) if (ranked.get(i).uuid.equals(self.uuid)) { rank = i + 1; break; }
        List<String> held = ConfigManager.gyms().values().stream()
                .filter(gym -> GymService.runtime(gym.id).map(state -> state.defender != null && self.uuid.equals(state.defender.ownerUuid)).orElse(false))
                .map(gym -> gym.displayName).sorted().limit(64L).toList();
        // Conquered ids with no matching config fall back to the raw id. Both this list and the
        // held list are sorted and capped at 64.
        List<String> conquered = self.conqueredGyms.stream()
                .map(id -> ConfigManager.gym(id).map(gym -> gym.displayName).orElse(id)).sorted()
                .limit(64L).toList();
        // Keeps the 20 newest non-null notices.
        List<PlayerNoticeSummary> notices = self.notices.stream().filter(Objects::nonNull)
                .sorted(Comparator.comparingLong((PlayerNotice notice) -> notice.at).reversed())
                .limit(20L)
                .map(notice -> new PlayerNoticeSummary(notice.at, notice.kind, notice.message, notice.read)).toList();
        PlayerProfile profile = new PlayerProfile(self.lastName, GymService.rankingScore(self), rank, self.challengesStarted,
                self.wins, self.losses, self.takeovers, self.defenseWins, self.bestDefenseStreak, self.currentWinStreak,
                self.bestWinStreak, self.flawlessWins, self.featuredWins, self.rewardsClaimed, self.firstSeenAt, self.lastBattleAt,
                GymService.dailyCircuitProgress(self),
                GymService.dailyCircuitGoal(), GymService.dailyCircuitClaimed(self),
                GymService.qualifyingBadgeCount(self), ConfigManager.global().eliteFour.requiredBadges,
                GymService.eliteFourStage(self), GymService.eliteMembers().size(), self.eliteFourCompletions,
                self.eliteFourBestStage, self.eliteFourLosses, GymService.eliteQualified(self),
                (int) GymService.unreadNotices(self), notices, held, conquered);
        // Uses the single-page constructor, whose catalog id, offset and total are replaced page
        // by page in send.
        return new GymStatePayload(GymService.PROTOCOL, openScreen, "TalnoLin Network",
                ConfigManager.global().mainMenuTheme,
                EconomyService.activeProvider().name(),
                ConfigManager.global().clientSounds,
                ConfigManager.global().clientAnimations, GymService.featuredEndsAt(), pending, mask, List.copyOf(summaries), List.copyOf(leaderboard), profile);
    }

    /**
     * Checks run in a fixed order: adventure gate, global switch, gym switch, team, current
     * leader, progression, daily limit, cooldown, then NPC proximity. The first non-empty message
     * wins.
     */
    private static String reason(ServerPlayer player, GymConfig gym, GymRuntimeState state, boolean validTeam) {
        if (GymService.adventure() != null) {
            String gate = GymService.adventure().gate(player, gym);
            if (!gate.isBlank()) return gate;
        }
        if (!ConfigManager.global().enabled) return "TalnoLin is disabled";
        if (!gym.enabled) return "Gym disabled";
        if (!validTeam) return "Defending team not configured";
        // state.defender cannot be null here, because validTeam would already have returned.
        if (!gym.access.allowCurrentLeaderToChallenge && player.getUUID().toString().equals(state.defender.ownerUuid))
            return "Your team currently defends this gym";
        String progression = GymService.progressionReason(player, gym);
        if (!progression.isBlank()) return progression;
        if (!GymService.canAttempt(player, gym)) return "Daily attempt limit reached";
        long cooldown = GymService.cooldownRemaining(player, gym);
        // Rounds milliseconds up to whole seconds: 1500 gives "2s" and 1000 gives "1s".
        if (cooldown > 0) return "Cooldown: " + ((cooldown + 999L) / 1000L) + "s";
        // && binds tighter than ||, so the gym is open when remote challenges are allowed or when
        // a matching NPC is nearby.
        if (!gym.access.requireNpc && gym.access.challengeFromAnywhere || !GymService.npcs().nearby(player, gym).isEmpty())
            return "";
        return "Visit the configured NPC";
    }
}
