/*
 * Per-player adventure progress as plain mutable fields: discovered entries, medals, completed
 * tiers and gauntlets, claimed season prizes, trial progress, cooldown values, badges with a team
 * snapshot, season scores and an optional gauntlet run. It has no logic, and every map and set
 * keeps insertion order.
 */
package dev.talnolin.adventure;

import dev.talnolin.model.PokemonSnapshot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * run has no initial value, so it starts null. Run.pp holds a list of integers per key, and health
 * holds one integer per key. TrialProgress.step starts at 0, and SeasonScore.daily counts per key.
 */
public final class AdventurePlayer{public Set<String>discovered=new LinkedHashSet<>(),medals=new LinkedHashSet<>(),completedTiers=new LinkedHashSet<>(),completedGauntlets=new LinkedHashSet<>(),claimedSeasonPrizes=new LinkedHashSet<>();public Map<String,TrialProgress>trials=new LinkedHashMap<>();public Map<String,Long>cooldowns=new LinkedHashMap<>();public Map<String,Badge>badges=new LinkedHashMap<>();public Map<String,SeasonScore>seasons=new LinkedHashMap<>();public Run run;public static final class TrialProgress{public int step;public long expiresAt;public String revision="";}public static final class Badge{public long at;public String leader="",badge="",item="minecraft:stone_button";public List<PokemonSnapshot>team=new ArrayList<>();}public static final class SeasonScore{public long points,wins,losses,turns;public Map<String,Integer>daily=new LinkedHashMap<>();}public static final class Run{public String id="",node="",checkpoint="",revision="";public long startedAt;public boolean awaitingChoice=false;public List<String>teamIds=new ArrayList<>();public Map<String,Integer>health=new LinkedHashMap<>();public Map<String,List<Integer>>pp=new LinkedHashMap<>();public Set<String>cleared=new LinkedHashSet<>();}}
