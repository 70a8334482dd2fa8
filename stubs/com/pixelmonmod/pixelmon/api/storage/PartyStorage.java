// Stand-in for Pixelmon's PartyStorage (host program, not rebuilt): six party slots, bound to the entity that owns them (an NPC's party).
package com.pixelmonmod.pixelmon.api.storage;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.entity.Entity;

public class PartyStorage {
    public static final int SIZE = 6;

    private final Pokemon[] slots = new Pokemon[SIZE];
    private Entity entity;

    public PartyStorage(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public synchronized Pokemon get(int slot) {
        return slot >= 0 && slot < SIZE ? slots[slot] : null;
    }

    /** Puts the Pokémon (or null, to empty the slot) in a slot from 0 to 5; other slots are ignored. */
    public synchronized void set(int slot, Pokemon pokemon) {
        if (slot < 0 || slot >= SIZE) return;
        if (pokemon != null) for (int i = 0; i < SIZE; i++) if (slots[i] == pokemon) slots[i] = null;
        slots[slot] = pokemon;
    }

    /** Puts the Pokémon in the first empty slot; false when the party is full. */
    public synchronized boolean add(Pokemon pokemon) {
        for (int i = 0; i < SIZE; i++) {
            if (slots[i] == null) {
                slots[i] = pokemon;
                return true;
            }
        }
        return false;
    }

    public synchronized Pokemon[] getAll() {
        return slots.clone();
    }

    public synchronized Pokemon[] getAllNonNull() {
        return Arrays.stream(slots).filter(Objects::nonNull).toArray(Pokemon[]::new);
    }

    /** The members in slot order, eggs included. */
    public List<Pokemon> getTeam() {
        return List.of(getAllNonNull());
    }

    /** Members that can battle: not eggs and not fainted. */
    public int countAblePokemon() {
        return (int) getTeam().stream().filter(pokemon -> !pokemon.isEgg() && !pokemon.isFainted()).count();
    }

    public void heal() {
        getTeam().forEach(Pokemon::heal);
    }
}
