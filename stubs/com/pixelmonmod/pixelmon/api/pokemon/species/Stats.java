// Stand-in for Pixelmon's Stats (host program, not rebuilt): a species form with its name, types, base stats and level-up moves.
package com.pixelmonmod.pixelmon.api.pokemon.species;

import com.pixelmonmod.pixelmon.api.pokemon.type.Type;

import java.util.List;

import net.minecraft.resources.ResourceKey;

public final class Stats {
    private final String name;
    private final List<ResourceKey<Type>> types;
    private final int[] baseStats;
    private final List<String> moves;

    /** baseStats: hp, attack, defence, special attack, special defence, speed. moves: move ids known when created. */
    public Stats(String name, List<ResourceKey<Type>> types, int[] baseStats, List<String> moves) {
        this.name = name;
        this.types = List.copyOf(types);
        this.baseStats = baseStats.clone();
        this.moves = List.copyOf(moves);
    }

    public String getName() {
        return name;
    }

    public List<ResourceKey<Type>> getTypes() {
        return types;
    }

    public int getBaseStat(int index) {
        return baseStats[index];
    }

    public List<String> getMoves() {
        return moves;
    }
}
