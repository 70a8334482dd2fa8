/*
 * Converts Pixelmon parties and text specs into checksummed team snapshots, rebuilds Pokémon from
 * those snapshots, and checks teams against gym rules. Snapshots store each Pokémon as SNBT plus a
 * few display fields. Levels above 100 are applied after creation through setGymLevel, and restore
 * reapplies them from the stored NBT. Validation gathers readable failure messages instead of
 * throwing, and it also backs the moveIdMatches and type-registry lookups.
 */
package dev.talnolin.integration;

import com.pixelmonmod.api.parsing.ParseAttempt;
import com.pixelmonmod.api.pokemon.PokemonSpecification;
import com.pixelmonmod.api.pokemon.PokemonSpecificationProxy;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;
import com.pixelmonmod.pixelmon.api.pokemon.type.Type;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.battles.attacks.Attack;
import com.pixelmonmod.pixelmon.battles.attacks.ImmutableAttack;
import com.pixelmonmod.pixelmon.init.registry.PixelmonRegistry;

import dev.talnolin.config.GymConfig;
import dev.talnolin.model.PokemonSnapshot;
import dev.talnolin.model.TeamSnapshot;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceKey;

public final class PixelmonBridge
{
    private PixelmonBridge() {}

    public static TeamSnapshot snapshot(PlayerPartyStorage party, HolderLookup.Provider registries, int maxNbtBytes)
    {
        return snapshot(party.getTeam(), registries, maxNbtBytes);
    }

    /**
     * Only the first six entries are used. One oversized Pokémon aborts the whole snapshot with an
     * exception rather than being skipped. The size check measures UTF-8 bytes of the SNBT text,
     * not its character count.
     */
    public static TeamSnapshot snapshot(List<Pokemon> team, HolderLookup.Provider registries, int maxNbtBytes)
    {
        List<PokemonSnapshot> snapshots = new ArrayList<>();
        for (Pokemon pokemon : team.stream().limit(6).toList())
        {
            CompoundTag tag = pokemon.writeToNBT(new CompoundTag(), registries);
            String snbt = tag.toString();
            if (snbt.getBytes(StandardCharsets.UTF_8).length > maxNbtBytes)
                throw new IllegalArgumentException("Pokemon NBT exceeds the configured safety limit");
            String item = BuiltInRegistries.ITEM.getKey(pokemon.getHeldItem().getItem()).toString();
            // The boolean slot is true for a legendary or a mythical Pokémon. The form name is
            // passed through safe, so a null or blank form is stored as "Unknown".
            snapshots.add(new PokemonSnapshot(snbt, pokemon.getSpecies().getDex(), species(pokemon), safe(pokemon.getFormName(), 48),
                    pokemon.getPokemonLevel(), pokemon.isShiny(), pokemon.isLegendary() || pokemon.isMythical(), item));
        }
        return new TeamSnapshot(snapshots);
    }

    /**
     * Builds Pokémon from spec strings, capped at six, then delegates to snapshot so the same size
     * limit applies.
     */
    public static TeamSnapshot fromSpecs(List<String> specs, HolderLookup.Provider registries, int maxNbtBytes)
    {
        List<Pokemon> pokemon = new ArrayList<>();
        for (String spec : specs.stream().limit(6).toList())
        {
            // Finds every lvl:/level: token, case-insensitive and whitespace-delimited. The loop
            // keeps the last one, so "lvl:5 level:30" yields 30.
            Matcher levelMatcher = Pattern.compile("(?i)(?:^|\\s)(?:lvl|level):([0-9]+)(?=\\s|$)").matcher(spec);
            Integer level = null;
            while (levelMatcher.find())
                level = Integer.parseInt(levelMatcher.group(1));
            if (level != null && (level < 1 || level > GymConfig.MAX_POKEMON_LEVEL))
                throw new IllegalArgumentException("Gym Pokemon levels must be between 1 and 1000");
            // Every level token is replaced with one capped at 100 before parsing, and the real
            // level is set afterwards. For example, "pikachu lvl:250" is created from "pikachu
            // lvl:100" and then raised to 250 by setGymLevel.
            String creationSpec = level == null ? spec : spec.replaceAll("(?i)(?:^|\\s)(?:lvl|level):[0-9]+(?=\\s|$)", " lvl:" + Math.min(level, 100)).trim();
            ParseAttempt<PokemonSpecification> attempt = PokemonSpecificationProxy.create(creationSpec);
            if (!attempt.wasSuccess())
                throw new IllegalArgumentException("Invalid Pokemon spec '" + spec + "': " + attempt.getError());
            Pokemon created = attempt.get().create();
            if (level != null) setGymLevel(created, level);
            pokemon.add(created);
        }
        return snapshot(pokemon, registries, maxNbtBytes);
    }

    /**
     * Rejects a null snapshot or one whose isUsable check fails before parsing anything. Any parse
     * or creation error on a single entry fails the whole restore.
     */
    public static List<Pokemon> restore(TeamSnapshot snapshot, HolderLookup.Provider registries, boolean heal)
    {
        if (snapshot == null || !snapshot.isUsable()) throw new IllegalArgumentException("Team snapshot checksum is invalid");
        List<Pokemon> team = new ArrayList<>();
        for (PokemonSnapshot stored : snapshot.pokemon)
        {
            try
            {
                CompoundTag tag = TagParser.parseTag(stored.snbt);
                Pokemon pokemon = PokemonFactory.create(tag, registries);
                int storedLevel = tag.getInt("Level");
                // Levels above 100 are reapplied explicitly. Experience is restored afterwards
                // because setGymLevel resets it to zero, so reversing these two calls would lose
                // the stored EXP.
                if (storedLevel > 100)
                {
                    setGymLevel(pokemon, storedLevel);
                    pokemon.setExperience(tag.getInt("EXP"));
                }
                // Each restored copy gets a fresh UUID, so restoring the same snapshot twice never
                // yields two Pokémon with the same id.
                pokemon.setUUID(UUID.randomUUID());
                if (heal) pokemon.heal();
                team.add(pokemon);
            }
            catch (Exception exception)
            {
                throw new IllegalArgumentException("Stored team contains invalid Pokemon NBT", exception);
            }
        }
        return team;
    }

    /**
     * Accepts levels 1 through GymConfig.MAX_POKEMON_LEVEL. It recomputes stats for the new level
     * and resets experience to zero.
     */
    public static void setGymLevel(Pokemon pokemon, int level)
    {
        if (level < 1 || level > GymConfig.MAX_POKEMON_LEVEL)
            throw new IllegalArgumentException("Gym Pokemon levels must be between 1 and 1000");
        // The health percentage is captured before the stat change and written back after it. A
        // Pokémon at 50% stays at 50% of its new maximum HP instead of keeping its old absolute
        // HP.
        float health = pokemon.getHealthPercentage();
        pokemon.setLevelNum(level);
        pokemon.setExperience(0);
        pokemon.getStats().setLevelStats(pokemon.getNature(), pokemon.getForm(), level);
        pokemon.setHealthPercentage(health);
    }

    /**
     * Challenger check: an over-level Pokémon passes when the rules enable downscaling. The
     * defender variants below pass false, so over-level Pokémon always fail there.
     */
    public static List<String> validate(PlayerPartyStorage party, GymConfig.Rules rules)
    {
        return validate(party, rules, true);
    }

    public static List<String> validateDefenderTeam(PlayerPartyStorage party, GymConfig.Rules rules)
    {
        return validate(party, rules, false);
    }

    private static List<String> validate(PlayerPartyStorage party, GymConfig.Rules rules, boolean allowConfiguredDownscale)
    {
        return validate(party.getTeam(), rules, allowConfiguredDownscale);
    }

    public static List<String> validateDefenderCopies(List<Pokemon> team, GymConfig.Rules rules)
    {
        return validate(team, rules, false);
    }

    /**
     * Checks every rule and collects each violation as a message, never throwing. An empty result
     * means the team passed.
     */
    private static List<String> validate(List<Pokemon> team, GymConfig.Rules rules, boolean allowConfiguredDownscale)
    {
        List<String> failures = new ArrayList<>();
        if (team.size() < rules.minimumTeamSize || team.size() > rules.maximumTeamSize)
            failures.add("Team size must be between " + rules.minimumTeamSize + " and " + rules.maximumTeamSize + '.');

        Set<String> species = new HashSet<>();
        Set<String> items = new HashSet<>();
        Set<String> presentTypes = new LinkedHashSet<>();
        int special = 0;
        for (Pokemon pokemon : team)
        {
            if (pokemon.getPokemonLevel() > GymConfig.MAX_POKEMON_LEVEL) failures.add("Gym Pokemon cannot exceed level 1000.");
            // Species ids are lowercased with spaces turned into underscores. The ban list is
            // matched both bare and with a "pixelmon:" prefix, so "mr_mime" and "pixelmon:mr_mime"
            // both ban Mr Mime.
            String speciesId = species(pokemon).toLowerCase(Locale.ROOT).replace(' ', '_');
            if (!rules.allowDuplicateSpecies && !species.add(speciesId)) failures.add("Duplicate species are not allowed: " + species(pokemon));
            if (rules.bannedSpecies.contains(speciesId) || rules.bannedSpecies.contains("pixelmon:" + speciesId)) failures.add(species(pokemon) + " is banned.");
            if (pokemon.getPokemonLevel() < rules.minimumLevel) failures.add(species(pokemon) + " is below the minimum level of " + rules.minimumLevel + '.');
            if (pokemon.getPokemonLevel() > rules.maximumLevel && (!allowConfiguredDownscale || !rules.downscaleOverleveledPokemon)) failures.add(species(pokemon) + " is above the maximum level of " + rules.maximumLevel + '.');
            if (!rules.allowEggs && pokemon.isEgg()) failures.add("Eggs are not allowed.");
            if (!rules.allowFainted && pokemon.isFainted()) failures.add(species(pokemon) + " is fainted.");
            if (rules.requireFullHealth && !pokemon.hasFullHealth()) failures.add(species(pokemon) + " is not at full health.");
            if (!rules.allowShiny && pokemon.isShiny()) failures.add("Shiny Pokemon are not allowed.");
            if (!rules.allowUntradeable && pokemon.isUntradeable()) failures.add(species(pokemon) + " is untradeable.");
            // The special counter is incremented once per matching flag, so a Pokémon that is both
            // legendary and mythical counts twice toward maximumSpecialPokemon.
            if (pokemon.isLegendary()) { special++; if (!rules.allowLegendaries) failures.add("Legendary Pokemon are not allowed."); }
            if (pokemon.isMythical()) { special++; if (!rules.allowMythicals) failures.add("Mythical Pokemon are not allowed."); }
            if (pokemon.isUltraBeast()) { special++; if (!rules.allowUltraBeasts) failures.add("Ultra Beasts are not allowed."); }
            if (pokemon.isParadox()) { special++; if (!rules.allowParadox) failures.add("Paradox Pokemon are not allowed."); }

            // The key is computed for every Pokémon but used only when a held item is present.
            String item = BuiltInRegistries.ITEM.getKey(pokemon.getHeldItem().getItem()).toString();
            if (!pokemon.getHeldItem().isEmpty())
            {
                if (!rules.allowHeldItems) failures.add("Held items are not allowed.");
                if (rules.bannedHeldItems.contains(item)) failures.add(item + " is banned.");
                if (!rules.allowDuplicateHeldItems && !items.add(item)) failures.add("Duplicate held items are not allowed: " + item);
            }
            for (Attack attack : pokemon.getMoveset())
            {
                if (attack == null || attack.getMove() == null) continue;
                ImmutableAttack move = attack.getMove();
                String registryId = move.getResourceLocation() == null ? "" : move.getResourceLocation().toString();
                if (rules.bannedMoves.stream().anyMatch(configured -> moveIdMatches(configured, registryId, move.getAttackName())))
                    failures.add(species(pokemon) + " knows the banned move " + safe(move.getAttackName(), 64) + '.');
            }
            // Each type is recorded both as a full id and as its bare path, so a required type
            // written as "pixelmon:fire" or as "fire" both match.
            pokemon.getTypes().forEach(type -> type.unwrapKey().ifPresent(key -> { presentTypes.add(key.location().toString()); presentTypes.add(key.location().getPath()); }));
        }
        // A maximumSpecialPokemon of zero or less disables the cap.
        if (rules.maximumSpecialPokemon > 0 && special > rules.maximumSpecialPokemon)
            failures.add("Too many legendary, mythical, Ultra Beast, or Paradox Pokemon.");
        for (String required : rules.requiredTypes)
        {
            String type = required == null ? "" : required.trim().toLowerCase(Locale.ROOT);
            if (!presentTypes.contains(type)) failures.add("The team must include the " + type + " type.");
        }
        // Identical messages collapse, such as one "Eggs are not allowed." per egg, and at most 12
        // are returned.
        return failures.stream().distinct().limit(12).toList();
    }

    /**
     * A configured value with a namespace must match both parts of the registry id. Without one,
     * it may match the registry path or the attack's display name. Comparison ignores case and
     * non-alphanumerics, so "Fire Blast" matches both "pixelmon:fire_blast" and the name "Fire
     * Blast". A null or blank configured value never matches.
     */
    static boolean moveIdMatches(String configured, String registryId, String attackName)
    {
        if (configured == null || configured.isBlank()) return false;
        String candidate = configured.trim().toLowerCase(Locale.ROOT);
        String registry = registryId == null ? "" : registryId.trim().toLowerCase(Locale.ROOT);
        int candidateColon = candidate.indexOf(':');
        int registryColon = registry.indexOf(':');
        if (candidateColon >= 0)
        {
            // A namespaced ban cannot match a move that has no namespaced registry id.
            if (registryColon < 0) return false;
            return canonicalMovePart(candidate.substring(0, candidateColon)).equals(canonicalMovePart(registry.substring(0, registryColon)))
                && canonicalMovePart(candidate.substring(candidateColon + 1)).equals(canonicalMovePart(registry.substring(registryColon + 1)));
        }
        String registryPath = registryColon < 0 ? registry : registry.substring(registryColon + 1);
        String normalized = canonicalMovePart(candidate);
        return normalized.equals(canonicalMovePart(registryPath)) || normalized.equals(canonicalMovePart(attackName));
    }

    /**
     * Lowercases and drops every character outside a–z and 0–9; null becomes an empty string.
     */
    private static String canonicalMovePart(String raw)
    {
        return raw == null ? "" : raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    public static boolean isInBattle(PlayerPartyStorage party)
    {
        // A party counts as in battle when any member has a battle controller.
        return party.getTeam().stream().anyMatch(pokemon -> pokemon.getBattleController() != null);
    }

    public static boolean typeExists(RegistryAccess registries, String raw)
    {
        // "auto" is accepted without a registry lookup. An unparsable value, an absent type
        // registry or a parse exception all yield false.
        if ("auto".equalsIgnoreCase(raw)) return true;
        try
        {
            ResourceKey<Type> key = Type.parseOrNull(raw);
            return key != null && registries.registry(PixelmonRegistry.TYPE_REGISTRY).map(registry -> registry.containsKey(key.location())).orElse(false);
        }
        catch (RuntimeException exception)
        {
            return false;
        }
    }

    /**
     * Ids in the pixelmon namespace are listed by path alone, others in full. The list is sorted
     * and capped at 256 entries.
     */
    public static List<String> availableTypeIds(RegistryAccess registries)
    {
        return registries.registry(PixelmonRegistry.TYPE_REGISTRY)
            .stream()
            .flatMap(registry -> registry.keySet().stream())
            .map(id -> id.getNamespace().equals("pixelmon") ? id.getPath() : id.toString())
            .distinct()
            .sorted()
            .limit(256)
            .toList();
    }

    private static String species(Pokemon pokemon)
    {
        String name = pokemon.getSpecies().getName();
        return safe(name, 64);
    }

    /**
     * Null or blank input becomes "Unknown". Line breaks become spaces, then the result is trimmed
     * and cut to the given length.
     */
    private static String safe(String value, int length)
    {
        if (value == null || value.isBlank()) return "Unknown";
        String out = value.replace('\n', ' ').replace('\r', ' ').trim();
        return out.substring(0, Math.min(length, out.length()));
    }
}
