// Stand-in for Pixelmon's Moveset (host program, not rebuilt): the up to four moves a Pokémon knows, in order.
package com.pixelmonmod.pixelmon.api.pokemon.stats;

import com.pixelmonmod.pixelmon.battles.attacks.Attack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public final class Moveset implements Iterable<Attack> {
    private final List<Attack> attacks = new ArrayList<>();

    /** Adds a move at the end; a fifth move is refused. */
    public boolean add(Attack attack) {
        if (attack == null || attacks.size() >= 4) return false;
        return attacks.add(attack);
    }

    public void clear() {
        attacks.clear();
    }

    public int size() {
        return attacks.size();
    }

    public Attack get(int index) {
        return index >= 0 && index < attacks.size() ? attacks.get(index) : null;
    }

    public Stream<Attack> stream() {
        return attacks.stream();
    }

    @Override
    public Iterator<Attack> iterator() {
        return List.copyOf(attacks).iterator();
    }
}
