/*
 * Mutable record of one run against a gym, given a random id and a start time when it is built.
 * The player, gym, generation and entering team are final, while the opponent entity, battle
 * controller, its assignment time, registration flag and encounter are public fields for other
 * code to fill in.
 */
package dev.talnolin.model;

import com.pixelmonmod.pixelmon.battles.controller.BattleController;

import dev.talnolin.adventure.AdventureService;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

public final class ChallengeSession {
    public final UUID id = UUID.randomUUID();
    public final UUID playerId;
    public final String gymId;
    public final long generation;
    public final TeamSnapshot enteringTeam;
    public final long startedAt = System.currentTimeMillis();
    public Entity transientOpponent;
    public BattleController controller;
    public long controllerAssignedAt;
    public boolean registeredWithPixelmon;

    public AdventureService.Encounter adventure;

    public ChallengeSession(UUID playerId, String gymId, long generation, TeamSnapshot enteringTeam) {
        this.playerId = playerId;
        this.gymId = gymId;
        this.generation = generation;
        this.enteringTeam = enteringTeam;
    }
}
