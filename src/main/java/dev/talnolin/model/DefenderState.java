/*
 * Mutable holder for whoever currently defends a gym: team, streak and win counters, accumulated
 * bounty and a map from string keys to long values. The static factories build either the default
 * leader state, with initial true and an empty owner id, or a player-owned state.
 */
package dev.talnolin.model;

import dev.talnolin.config.RewardBundle;

import java.util.HashMap;
import java.util.Map;

public final class DefenderState {
    public boolean initial = true;
    public String ownerUuid = "";
    public String ownerName = "Initial Leader";
    public TeamSnapshot team = new TeamSnapshot();
    public long since = System.currentTimeMillis();
    public long generation = 1;
    public int currentStreak = 0;
    public long lifetimeDefenseWins = 0;
    public int rewardEligibleDefenseWins = 0;
    public int challengerLosses = 0;
    public RewardBundle accumulatedBounty = new RewardBundle();
    public Map<String, Long> recentlyRewardedChallengers = new HashMap<>();

    public static DefenderState initial(TeamSnapshot team, long generation) {
        return initial(team, generation, "Initial Leader");
    }

    public static DefenderState initial(TeamSnapshot team, long generation, String leaderName) {
        DefenderState state = new DefenderState();
        state.initial = true;
        // A null or blank name falls back to the same default as the field initializer, so this
        // path never stores a blank owner name.
        state.ownerName = leaderName == null || leaderName.isBlank() ? "Initial Leader" : leaderName;
        state.team = team;
        // Generations below 1, for example 0 or -5, become 1, while larger values pass through
        // unchanged.
        state.generation = Math.max(1, generation);
        return state;
    }

    /**
     * Unlike the initial factories, uuid and name are stored exactly as given, with no null or
     * blank fallback.
     */
    public static DefenderState player(String uuid, String name, TeamSnapshot team, long generation) {
        DefenderState state = new DefenderState();
        state.initial = false;
        state.ownerUuid = uuid;
        state.ownerName = name;
        state.team = team;
        state.generation = Math.max(1, generation);
        return state;
    }
}
