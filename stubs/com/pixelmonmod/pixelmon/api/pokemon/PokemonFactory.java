// Stand-in for Pixelmon's PokemonFactory (host program, not rebuilt): makes Pokémon from a species or from saved NBT.
package com.pixelmonmod.pixelmon.api.pokemon;

import com.pixelmonmod.pixelmon.api.pokemon.species.Species;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public final class PokemonFactory {
    private PokemonFactory() {}

    public static Pokemon create(Species species) {
        return new Pokemon(species);
    }

    /** Reads a Pokémon written by Pokemon.writeToNBT; an unknown species throws IllegalArgumentException. */
    public static Pokemon create(CompoundTag tag, HolderLookup.Provider registries) {
        return Pokemon.readFromNBT(tag, registries);
    }
}
