// Stand-in for Pixelmon's PokemonSpecificationProxy (host program, not rebuilt): parses spec strings such as "onix lvl:14" or "mrmime lvl:43 shiny".
package com.pixelmonmod.api.pokemon;

import com.pixelmonmod.api.parsing.ParseAttempt;
import com.pixelmonmod.pixelmon.api.pokemon.Nature;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.registries.PixelmonSpecies;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class PokemonSpecificationProxy {
    private static final int DEFAULT_LEVEL = 5;
    private static final int MAX_LEVEL = 100;

    private PokemonSpecificationProxy() {}

    /**
     * Space-separated tokens: a species name (or species:name), lvl:N / level:N (1 to 100), shiny[:true|false],
     * untradeable, nature:name and helditem:item_id. Anything else, or a missing or unknown species, fails.
     */
    public static ParseAttempt<PokemonSpecification> create(String spec) {
        if (spec == null || spec.isBlank()) return ParseAttempt.error("Empty Pokémon specification");
        Species species = null;
        int level = DEFAULT_LEVEL;
        boolean shiny = false;
        boolean untradeable = false;
        Nature nature = null;
        Item heldItem = null;
        for (String token : spec.trim().split("\\s+")) {
            int colon = token.indexOf(':');
            String key = (colon < 0 ? token : token.substring(0, colon)).toLowerCase(Locale.ROOT);
            String value = colon < 0 ? "" : token.substring(colon + 1);
            switch (key) {
                case "lvl", "level" -> {
                    try {
                        level = Integer.parseInt(value);
                    } catch (NumberFormatException notNumber) {
                        return ParseAttempt.error("Invalid level '" + value + "'");
                    }
                    if (level < 1 || level > MAX_LEVEL) return ParseAttempt.error("Level must be between 1 and " + MAX_LEVEL + ": " + level);
                }
                case "shiny", "s" -> {
                    if (colon < 0 || value.equalsIgnoreCase("true")) shiny = true;
                    else if (value.equalsIgnoreCase("false")) shiny = false;
                    else return ParseAttempt.error("Invalid shiny value '" + value + "'");
                }
                case "untradeable", "untradable" -> untradeable = colon < 0 || value.equalsIgnoreCase("true");
                case "nature", "n" -> {
                    nature = Nature.byName(value);
                    if (nature == null) return ParseAttempt.error("Unknown nature '" + value + "'");
                }
                case "helditem", "item" -> {
                    ResourceLocation id = ResourceLocation.tryParse(value.toLowerCase(Locale.ROOT));
                    Item item = id == null ? Items.AIR : BuiltInRegistries.ITEM.get(id);
                    if (item == Items.AIR) return ParseAttempt.error("Unknown held item '" + value + "'");
                    heldItem = item;
                }
                case "species", "sp" -> {
                    species = PixelmonSpecies.get(value).orElse(null);
                    if (species == null) return ParseAttempt.error("Unknown species '" + value + "'");
                }
                default -> {
                    // Pixelmon's own parser knows many more keys, such as form, gender and
                    // ability; in this stub any key not matched above is rejected.
                    if (colon >= 0) return ParseAttempt.error("Unknown specification key '" + key + "'");
                    if (species != null) return ParseAttempt.error("Unexpected token '" + token + "'");
                    species = PixelmonSpecies.get(token).orElse(null);
                    if (species == null) return ParseAttempt.error("Unknown species '" + token + "'");
                }
            }
        }
        if (species == null) return ParseAttempt.error("No species in '" + spec.trim() + "'");
        return ParseAttempt.success(new PokemonSpecification(species, level, shiny, untradeable, nature, heldItem));
    }
}
