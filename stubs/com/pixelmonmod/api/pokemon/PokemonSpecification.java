// Stand-in for Pixelmon's PokemonSpecification (host program, not rebuilt): a parsed spec (species, level, shiny, nature, held item) that makes new Pokémon.
package com.pixelmonmod.api.pokemon;

import com.pixelmonmod.pixelmon.api.pokemon.Nature;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class PokemonSpecification {
    final Species species;
    final int level;
    final boolean shiny;
    final boolean untradeable;
    final Nature nature;
    final Item heldItem;

    PokemonSpecification(Species species, int level, boolean shiny, boolean untradeable, Nature nature, Item heldItem) {
        this.species = species;
        this.level = level;
        this.shiny = shiny;
        this.untradeable = untradeable;
        this.nature = nature;
        this.heldItem = heldItem;
    }

    /** A new Pokémon at full health with a fresh UUID; a nature the spec leaves open is random. */
    public Pokemon create() {
        Pokemon pokemon = PokemonFactory.create(species);
        if (nature != null) pokemon.setNature(nature);
        pokemon.setLevelNum(level);
        pokemon.setShiny(shiny);
        pokemon.setUntradeable(untradeable);
        if (heldItem != null) pokemon.setHeldItem(new ItemStack(heldItem));
        pokemon.heal();
        return pokemon;
    }
}
