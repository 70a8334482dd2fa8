/*
 * Mutable state for one gym: current defender, the team it started with, running totals and a
 * history list.
 */
package dev.talnolin.model;

import java.util.ArrayList;
import java.util.List;

public final class GymRuntimeState {
    public String gymId = "";
    public TeamSnapshot initialTeam = new TeamSnapshot();
    public DefenderState defender = new DefenderState();
    public long totalChallenges = 0;
    public long totalTakeovers = 0;
    public long totalDefenses = 0;
    public List<HistoryEntry> history = new ArrayList<>();

    public GymRuntimeState() {
    }

    public GymRuntimeState(String gymId, DefenderState defender) {
        this.gymId = gymId;
        this.defender = defender;
        // initialTeam points to the same TeamSnapshot object as the defender's team at
        // construction. It is not a copy.
        this.initialTeam = defender.team;
    }
}
