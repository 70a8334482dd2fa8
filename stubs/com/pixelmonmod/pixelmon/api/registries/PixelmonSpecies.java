// Stand-in for Pixelmon's PixelmonSpecies (host program, not rebuilt): the species table (those the mod's presets and samples name, and a few more), looked up by name or dex number.
package com.pixelmonmod.pixelmon.api.registries;

import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.pokemon.species.Stats;
import com.pixelmonmod.pixelmon.api.pokemon.type.Type;
import com.pixelmonmod.pixelmon.battles.attacks.ImmutableAttack;
import com.pixelmonmod.pixelmon.init.registry.PixelmonRegistry;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Only the species added below exist in this stub, so any other name or dex number gives an empty
 * Optional, whereas Pixelmon's own table covers the whole national dex.
 */
public final class PixelmonSpecies {
    private static final Map<String, Species> BY_NAME = new LinkedHashMap<>();
    private static final Map<Integer, Species> BY_DEX = new TreeMap<>();

    static {
        // dex, name, types, base hp / attack / defence / special attack / special defence / speed
        add(1, "Bulbasaur", "grass/poison", 45, 49, 49, 65, 65, 45);
        add(4, "Charmander", "fire", 39, 52, 43, 60, 50, 65);
        add(6, "Charizard", "fire/flying", 78, 84, 78, 109, 85, 100);
        add(7, "Squirtle", "water", 44, 48, 65, 50, 64, 43);
        add(24, "Arbok", "poison", 60, 95, 69, 65, 79, 80);
        add(25, "Pikachu", "electric", 35, 55, 40, 50, 50, 90);
        add(26, "Raichu", "electric", 60, 90, 55, 90, 80, 110);
        add(31, "Nidoqueen", "poison/ground", 90, 92, 87, 75, 85, 76);
        add(34, "Nidoking", "poison/ground", 81, 102, 77, 85, 75, 85);
        add(38, "Ninetales", "fire", 73, 76, 75, 81, 100, 100);
        add(42, "Golbat", "poison/flying", 75, 80, 70, 65, 75, 90);
        add(45, "Vileplume", "grass/poison", 75, 80, 85, 110, 90, 50);
        add(49, "Venomoth", "bug/poison", 70, 65, 60, 90, 75, 90);
        add(51, "Dugtrio", "ground", 35, 100, 50, 50, 70, 120);
        add(54, "Psyduck", "water", 50, 52, 48, 65, 50, 55);
        add(59, "Arcanine", "fire", 90, 110, 80, 100, 80, 95);
        add(62, "Poliwrath", "water/fighting", 90, 95, 95, 70, 90, 70);
        add(65, "Alakazam", "psychic", 55, 50, 45, 135, 95, 120);
        add(68, "Machamp", "fighting", 90, 130, 80, 65, 85, 55);
        add(70, "Weepinbell", "grass/poison", 65, 90, 50, 85, 45, 55);
        add(74, "Geodude", "rock/ground", 40, 80, 100, 30, 30, 20);
        add(76, "Golem", "rock/ground", 80, 120, 130, 55, 65, 45);
        add(78, "Rapidash", "fire", 65, 100, 70, 80, 80, 105);
        add(80, "Slowbro", "water/psychic", 95, 75, 110, 100, 80, 30);
        add(81, "Magnemite", "electric/steel", 25, 35, 70, 95, 55, 45);
        add(87, "Dewgong", "water/ice", 90, 70, 80, 70, 95, 70);
        add(89, "Muk", "poison", 105, 105, 75, 65, 100, 50);
        add(91, "Cloyster", "water/ice", 50, 95, 180, 85, 45, 70);
        add(94, "Gengar", "ghost/poison", 60, 65, 60, 130, 75, 110);
        add(95, "Onix", "rock/ground", 35, 45, 160, 30, 45, 70);
        add(100, "Voltorb", "electric", 40, 30, 50, 55, 55, 100);
        add(106, "Hitmonlee", "fighting", 50, 120, 53, 35, 110, 87);
        add(107, "Hitmonchan", "fighting", 50, 105, 79, 35, 110, 76);
        add(110, "Weezing", "poison", 65, 90, 120, 85, 70, 60);
        add(112, "Rhydon", "ground/rock", 105, 130, 120, 45, 45, 40);
        add(114, "Tangela", "grass", 65, 55, 115, 100, 40, 60);
        add(117, "Seadra", "water", 55, 65, 95, 95, 45, 85);
        add(121, "Starmie", "water/psychic", 60, 75, 85, 100, 85, 115);
        add(122, "Mr. Mime", "psychic/fairy", 40, 45, 65, 100, 120, 90);
        add(124, "Jynx", "ice/psychic", 65, 50, 35, 115, 95, 95);
        add(126, "Magmar", "fire", 65, 95, 57, 100, 85, 93);
        add(130, "Gyarados", "water/flying", 95, 125, 79, 60, 100, 81);
        add(131, "Lapras", "water/ice", 130, 85, 80, 85, 95, 60);
        add(133, "Eevee", "normal", 55, 55, 50, 45, 65, 55);
        add(142, "Aerodactyl", "rock/flying", 80, 105, 65, 60, 75, 130);
        add(149, "Dragonite", "dragon/flying", 91, 134, 95, 100, 100, 80);
        add(150, "Mewtwo", "psychic", 106, 110, 90, 154, 90, 130);
        add(151, "Mew", "psychic", 100, 100, 100, 100, 100, 100);
    }

    private PixelmonSpecies() {}

    private static void add(int dex, String name, String types, int... baseStats) {
        List<String> typeNames = Arrays.asList(types.split("/"));
        List<ResourceKey<Type>> typeKeys = typeNames.stream()
                .map(type -> ResourceKey.create(PixelmonRegistry.TYPE_REGISTRY, ResourceLocation.fromNamespaceAndPath("pixelmon", type)))
                .toList();
        // Each species here gets a single form with an empty name, and its starting moves are
        // picked from its types through ImmutableAttack.startingMoves, while Pixelmon's species
        // carry their own forms and level-up learnsets.
        Stats form = new Stats("", typeKeys, baseStats, ImmutableAttack.startingMoves(typeNames));
        Species species = new Species(dex, name, dex == 150, dex == 151, form);
        BY_NAME.put(key(name), species);
        BY_DEX.put(dex, species);
    }

    /** Names compare without case, spaces or punctuation, so "Mr. Mime", "mr_mime" and "mrmime" are one species. */
    private static String key(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        if (key.startsWith("pixelmon:")) key = key.substring("pixelmon:".length());
        return key.replaceAll("[^a-z0-9]", "");
    }

    public static Optional<Species> get(String name) {
        return name == null ? Optional.empty() : Optional.ofNullable(BY_NAME.get(key(name)));
    }

    public static Optional<Species> fromDex(int dex) {
        return Optional.ofNullable(BY_DEX.get(dex));
    }
}
