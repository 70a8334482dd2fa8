// Stand-in for Pixelmon's BattleParticipant (host program, not rebuilt): one side's trainer in a battle, with the Pokémon it fights with.
package com.pixelmonmod.pixelmon.battles.controller.participants;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;

import java.util.List;

import net.minecraft.world.entity.Entity;

public abstract class BattleParticipant {
    private final Entity entity;
    private final List<Pokemon> team;

    protected BattleParticipant(Entity entity, List<Pokemon> team) {
        this.entity = entity;
        this.team = List.copyOf(team);
    }

    public Entity getEntity() {
        return entity;
    }

    public List<Pokemon> getTeam() {
        return team;
    }

    /** Members that can fight: not eggs and not fainted. */
    public long countAblePokemon() {
        return team.stream().filter(pokemon -> !pokemon.isEgg() && !pokemon.isFainted()).count();
    }
}
