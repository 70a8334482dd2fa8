/*
 * Stored form of one party member. Only the SNBT string feeds TeamSnapshot's fingerprint; dex,
 * species, form, level, shiny, legendary and held item are plain descriptive fields. The defaults
 * describe an empty compound holding air.
 */
package dev.talnolin.model;

public final class PokemonSnapshot {
    public String snbt = "{}";
    public int dex = 0;
    public String species = "Unknown";
    public String form = "";
    public int level = 1;
    public boolean shiny = false;
    public boolean legendary = false;
    public String heldItem = "minecraft:air";

    public PokemonSnapshot() {
    }

    public PokemonSnapshot
    (
            String snbt,
            int dex,
            String species,
            String form,
            int level,
            boolean shiny,
            boolean legendary,
            String heldItem
    ) {
        this.snbt = snbt;
        this.dex = dex;
        this.species = species;
        this.form = form;
        this.level = level;
        this.shiny = shiny;
        this.legendary = legendary;
        this.heldItem = heldItem;
    }
}
