// Stand-in for Pixelmon's ImmutableAttack (host program, not rebuilt): a move's fixed data (id, name, type, max PP) from a small move table.
package com.pixelmonmod.pixelmon.battles.attacks;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class ImmutableAttack {
    private static final Map<String, ImmutableAttack> MOVES = new LinkedHashMap<>();
    /** For each type, the moves a species of that type is created knowing (first its primary type's two). */
    private static final Map<String, List<String>> BY_TYPE = new LinkedHashMap<>();

    static {
        type("normal", "Tackle", 35, "Body Slam", 15);
        type("fire", "Ember", 25, "Flamethrower", 15);
        type("water", "Water Gun", 25, "Surf", 15);
        type("electric", "Thunder Shock", 30, "Thunder Punch", 15);
        type("grass", "Vine Whip", 25, "Razor Leaf", 25);
        type("ice", "Aurora Beam", 20, "Ice Beam", 10);
        type("fighting", "Karate Chop", 25, "Low Kick", 20);
        type("poison", "Poison Sting", 35, "Sludge", 20);
        type("ground", "Mud-Slap", 10, "Earthquake", 10);
        type("flying", "Wing Attack", 35, "Gust", 35);
        type("psychic", "Confusion", 25, "Psychic", 10);
        type("bug", "Bug Bite", 20, "Signal Beam", 15);
        type("rock", "Rock Throw", 15, "Rock Slide", 10);
        type("ghost", "Lick", 30, "Shadow Ball", 15);
        type("dragon", "Dragon Rage", 10, "Dragon Claw", 15);
        type("dark", "Bite", 25, "Crunch", 15);
        type("steel", "Metal Claw", 35, "Iron Tail", 15);
        type("fairy", "Fairy Wind", 30, "Dazzling Gleam", 10);
    }

    private final ResourceLocation id;
    private final String name;
    private final String type;
    private final int maxPP;

    private ImmutableAttack(ResourceLocation id, String name, String type, int maxPP) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.maxPP = maxPP;
    }

    private static void type(String type, String first, int firstPP, String second, int secondPP) {
        BY_TYPE.put(type, List.of(add(first, type, firstPP), add(second, type, secondPP)));
    }

    private static String add(String name, String type, int pp) {
        String path = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
        MOVES.put(path, new ImmutableAttack(ResourceLocation.fromNamespaceAndPath("pixelmon", path), name, type, pp));
        return path;
    }

    /** A move by id ("thunder_punch" or "pixelmon:thunder_punch") or by name ("Thunder Punch"); null when unknown. */
    public static ImmutableAttack get(String id) {
        if (id == null) return null;
        String key = id.toLowerCase(Locale.ROOT);
        if (key.startsWith("pixelmon:")) key = key.substring("pixelmon:".length());
        return MOVES.get(key.replaceAll("[^a-z0-9]+", "_"));
    }

    /** The move ids a Pokémon of these types (type paths, primary first) knows when created: up to four. */
    public static List<String> startingMoves(List<String> types) {
        java.util.LinkedHashSet<String> moves = new java.util.LinkedHashSet<>();
        moves.add("tackle");
        moves.addAll(BY_TYPE.getOrDefault(types.getFirst(), List.of()));
        for (String other : types.subList(1, types.size())) moves.add(BY_TYPE.getOrDefault(other, List.of("tackle")).getFirst());
        return moves.stream().limit(4).toList();
    }

    public String getAttackName() {
        return name;
    }

    public ResourceLocation getResourceLocation() {
        return id;
    }

    public int getMaxPP() {
        return maxPP;
    }

    @Override
    public String toString() {
        return name + " (" + type + ")";
    }
}
