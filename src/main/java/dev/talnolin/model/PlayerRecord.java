/*
 * Persistent per-player record: lifetime battle counters, per-gym win, loss and defense maps,
 * challenge timing and daily attempt counts, pending reward receipts and notices, daily circuit
 * and Elite Four progress, and a nested adventure object. All fields are public and mutable. Every
 * field has an initializer, so a record made by the no-argument constructor has no null
 * collections.
 */
package dev.talnolin.model;

import dev.talnolin.adventure.AdventurePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PlayerRecord {
    public AdventurePlayer adventure = new AdventurePlayer();

    public String uuid = "";
    public String lastName = "";

    public long wins = 0;
    public long losses = 0;
    public long challengesStarted = 0;
    public long takeovers = 0;
    public long defenseWins = 0;
    public long bestDefenseStreak = 0;
    public long currentWinStreak = 0;
    public long bestWinStreak = 0;
    public long flawlessWins = 0;
    public long featuredWins = 0;
    public long rewardsClaimed = 0;

    public long firstSeenAt = System.currentTimeMillis();
    public long lastBattleAt = 0L;
    public Set<String> conqueredGyms = new LinkedHashSet<>();
    public Map<String, Long> gymWins = new HashMap<>();
    public Map<String, Long> gymLosses = new HashMap<>();
    public Map<String, Long> gymDefenseWins = new HashMap<>();

    /** gymId -> last challenge timestamp. */
    public Map<String, Long> lastChallengeAt = new HashMap<>();

    /** gymId -> per-day attempts. */
    public Map<String, DailyAttempts> dailyAttempts = new HashMap<>();

    public List<RewardReceipt> pendingRewards = new ArrayList<>();

    /**
     * Pairs an attempt count with the epoch day it was recorded for, so a count is always read
     * together with its day.
     */
    public static final class DailyAttempts {
        public long epochDay;
        public int attempts;
    }

    /**
     * Long.MIN_VALUE is the default, which is below any slot value that could be recorded.
     */
    public long lastFeaturedRewardSlot = Long.MIN_VALUE;

    // Daily circuit progress.
    public long dailyCircuitEpochDay = Long.MIN_VALUE;
    /**
     * The circuit gym set and the claimed flag go with dailyCircuitEpochDay, whose default of
     * Long.MIN_VALUE matches no real epoch day.
     */
    public Set<String> dailyCircuitGyms = new LinkedHashSet<>();
    public boolean dailyCircuitClaimed = false;

    // Elite Four run state and lifetime stats.
    public Set<String> eliteFourRun = new LinkedHashSet<>();
    public long eliteFourCompletions = 0;
    public int eliteFourBestStage = 0;
    public long eliteFourLosses = 0;

    /** Queued player notices. */
    public List<PlayerNotice> notices = new ArrayList<>();

    public PlayerRecord() {
    }

    public PlayerRecord(String uuid, String name) {
        this.uuid = uuid;
        this.lastName = name;
    }
}
