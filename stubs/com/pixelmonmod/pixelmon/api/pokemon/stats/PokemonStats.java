// Stand-in for Pixelmon's PokemonStats (host program, not rebuilt): a Pokémon's six stats, computed from base stats, nature and level.
package com.pixelmonmod.pixelmon.api.pokemon.stats;

import com.pixelmonmod.pixelmon.api.pokemon.Nature;
import com.pixelmonmod.pixelmon.api.pokemon.species.Stats;

public final class PokemonStats {
    private final int[] values = new int[6];

    /**
     * The main-series formula with every IV 31 and no EVs: HP = (2B+31)L/100 + L + 10, the others
     * ((2B+31)L/100 + 5) times the nature's multiplier.
     */
    public void setLevelStats(Nature nature, Stats form, int level) {
        for (int i = 0; i < 6; i++) {
            int scaled = (2 * form.getBaseStat(i) + 31) * level / 100;
            values[i] = i == 0 ? scaled + level + 10 : (int) Math.floor((scaled + 5) * nature.multiplier(i));
        }
    }

    public int getHP() {
        return values[0];
    }
}
