// Stand-in for Pixelmon's Species (host program, not rebuilt): a species with its national dex number, name, flags and default form.
package com.pixelmonmod.pixelmon.api.pokemon.species;

public final class Species {
    private final int dex;
    private final String name;
    private final boolean legendary;
    private final boolean mythical;
    private final Stats defaultForm;

    public Species(int dex, String name, boolean legendary, boolean mythical, Stats defaultForm) {
        this.dex = dex;
        this.name = name;
        this.legendary = legendary;
        this.mythical = mythical;
        this.defaultForm = defaultForm;
    }

    public int getDex() {
        return dex;
    }

    public String getName() {
        return name;
    }

    public boolean isLegendary() {
        return legendary;
    }

    public boolean isMythical() {
        return mythical;
    }

    public Stats getDefaultForm() {
        return defaultForm;
    }

    @Override
    public String toString() {
        return name;
    }
}
