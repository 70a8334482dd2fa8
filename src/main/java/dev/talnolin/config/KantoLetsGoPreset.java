/*
 * Builds a fixed set of twelve ready-made gyms: eight TRADITIONAL gyms through traditional() and
 * four ELITE_FOUR chambers, ordered 1 to 4, through elite(). Both start from base(), which sets
 * the shared identity, team, rules and first-win reward, then apply their own badge and repeat-win
 * settings and finish with normalize(id). requiredBadgeGyms() and leagueCompletionReward() supply
 * the matching badge prerequisite list and the final reward.
 */
package dev.talnolin.config;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** Built-in Kanto Let's Go preset: eight traditional gyms followed by the Elite Four. */
public final class KantoLetsGoPreset {
	public static final String ID = "kanto_lets_go";
	/**
	 * Static-only holder, so it cannot be instantiated.
	 */
	private KantoLetsGoPreset() {}

	/**
	 * Each call builds fresh GymConfig objects, returned in an unmodifiable list.
	 */
	public static List<GymConfig> gyms() {
		return List.of(
			traditional("kanto_brock", "Pewter Gym", "Brock", "Boulder Badge", "pixelmon:boulder_badge", "rock", "clockwork_vault", 1920, 300,
				"The Rock-solid Pokémon Trainer of Pewter City.", "geodude lvl:11", "onix lvl:12"),
			traditional("kanto_misty", "Cerulean Gym", "Misty", "Cascade Badge", "pixelmon:cascade_badge", "water", "abyssal_sonar", 3040, 475,
				"The world-famous beauty and Water-type specialist of Cerulean City.", "psyduck lvl:18", "starmie lvl:19"),
			traditional("kanto_lt_surge", "Vermilion Gym", "Lt. Surge", "Thunder Badge", "pixelmon:thunder_badge", "electric", "neon_metro", 4160, 650,
				"The Lightning Lieutenant tests challengers with overwhelming voltage.", "voltorb lvl:25", "magnemite lvl:25", "raichu lvl:26"),
			traditional("kanto_erika", "Celadon Gym", "Erika", "Rainbow Badge", "pixelmon:rainbow_badge", "grass", "verdant_conservatory", 5440, 850,
				"The nature-loving princess of Celadon commands a serene Grass team.", "tangela lvl:33", "weepinbell lvl:33", "vileplume lvl:34"),
			traditional("kanto_koga", "Fuchsia Gym", "Koga", "Soul Badge", "pixelmon:soul_badge", "poison", "lunar_archive", 7040, 1100,
				"The poisonous ninja master hides a precise and deceptive challenge.", "weezing lvl:43", "muk lvl:43", "golbat lvl:43", "venomoth lvl:44"),
			traditional("kanto_sabrina", "Saffron Gym", "Sabrina", "Marsh Badge", "pixelmon:marsh_badge", "psychic", "astral_observatory", 7040, 1100,
				"The master of psychic Pokémon has already foreseen this battle.", "mrmime lvl:43", "slowbro lvl:43", "jynx lvl:43", "alakazam lvl:44"),
			traditional("kanto_blaine", "Cinnabar Gym", "Blaine", "Volcano Badge", "pixelmon:volcano_badge", "fire", "weather_beacon", 7680, 1200,
				"The hotheaded quiz master turns Cinnabar Gym into an inferno.", "magmar lvl:47", "rapidash lvl:47", "ninetales lvl:47", "arcanine lvl:48"),
			traditional("kanto_giovanni", "Viridian Gym", "Giovanni", "Earth Badge", "pixelmon:earth_badge", "ground", "royal_tactics", 8000, 1250,
				"The final Kanto Gym Leader commands the overwhelming power of the earth.", "dugtrio lvl:49", "nidoqueen lvl:49", "nidoking lvl:49", "rhydon lvl:50"),
			elite("kanto_lorelei", "Indigo Plateau — Ice Chamber", "Lorelei", 1, "ice", "glass_menagerie", 10400, 1300,
				"The first Elite chamber surrounds challengers with beautiful, relentless ice.", "dewgong lvl:51", "jynx lvl:51", "cloyster lvl:51", "slowbro lvl:51", "lapras lvl:52"),
			elite("kanto_bruno", "Indigo Plateau — Fighting Chamber", "Bruno", 2, "fighting", "arcade_gauntlet", 10600, 1325,
				"Bruno has trained his body and Pokémon to the limit.", "onix lvl:52", "hitmonlee lvl:52", "hitmonchan lvl:52", "poliwrath lvl:52", "machamp lvl:53"),
			elite("kanto_agatha", "Indigo Plateau — Ghost Chamber", "Agatha", 3, "ghost", "lunar_archive", 10800, 1350,
				"The veteran Ghost master punishes hesitation with poison and trickery.", "arbok lvl:53", "gengar lvl:53", "golbat lvl:53", "weezing lvl:53", "gengar lvl:54"),
			elite("kanto_lance", "Indigo Plateau — Dragon Chamber", "Lance", 4, "dragon", "astral_observatory", 11000, 1375,
				"The final Elite member unleashes Kanto's strongest draconic team.", "seadra lvl:54", "aerodactyl lvl:54", "gyarados lvl:54", "charizard lvl:54", "dragonite lvl:55"));
	}

	/**
	 * Lists the same eight ids, in the same order, as the traditional() gyms in gyms().
	 */
	public static List<String> requiredBadgeGyms() { return List.of("kanto_brock", "kanto_misty", "kanto_lt_surge", "kanto_erika", "kanto_koga", "kanto_sabrina", "kanto_blaine", "kanto_giovanni"); }
	/**
	 * The message is added before normalize(), so it goes through the bundle's own normalization
	 * with the rest.
	 */
	public static RewardBundle leagueCompletionReward() { var bundle = reward(13680, 2500); bundle.messages.add("<gradient:#FFD66B:#D783FF>You entered the Kanto Hall of Fame!</gradient>"); return bundle.normalize(); }

	private static GymConfig traditional(String id, String name, String leader, String badge, String badgeItem, String type, String theme, int money, int experience, String description, String... team) {
		var gym = base(id, name, leader, GymConfig.Mode.TRADITIONAL, type, theme, money, experience, description, team);
		gym.badgeItem = badgeItem; gym.fixed.badgeName = badge; gym.fixed.countsTowardEliteFour = true;
		// A repeat win pays a quarter of the first-win amounts, with floors of 250 money and 100
		// experience. For example 1920 and 300 give 480 and 100, because 300/4 is 75.
		gym.rewards.awardBadgeItemOnFirstWin = true; gym.fixed.rewardRepeatWins = true; gym.fixed.repeatWin = reward(Math.max(250, money / 4), Math.max(100, experience / 4));
		return gym.normalize(id);
	}

	private static GymConfig elite(String id, String name, String leader, int order, String type, String theme, int money, int experience, String description, String... team) {
		var gym = base(id, name, leader, GymConfig.Mode.ELITE_FOUR, type, theme, money, experience, description, team);
		// Chambers use "Elite Chamber N" as their badge name and do not count toward the Elite
		// Four themselves.
		gym.fixed.eliteOrder = order; gym.fixed.badgeName = "Elite Chamber " + order; gym.fixed.countsTowardEliteFour = false;
		// Repeat clears reuse the first-win amounts through initialWin.copy(). initialWin is
		// already set by base().
		gym.rewards.awardBadgeItemOnFirstWin = false; gym.fixed.rewardRepeatWins = true; gym.fixed.repeatWin = gym.rewards.initialWin.copy();
		gym.rules.allowDuplicateSpecies = true;
		return gym.normalize(id);
	}

	/**
	 * Does not normalize, because traditional() and elite() still change fields and then call
	 * normalize(id) themselves.
	 */
	private static GymConfig base(String id, String name, String leader, GymConfig.Mode mode, String type, String theme, int money, int experience, String description, String... team) {
		var gym = new GymConfig();
		gym.id = id; gym.displayName = name; gym.description = description; gym.mode = mode.name(); gym.enabled = true;
		gym.gymType = type; gym.theme = theme; gym.fixed.leaderName = leader; gym.initialTeamSpecs = new ArrayList<>(List.of(team));
		// The NPC is disabled and challenging from anywhere stays on, so no NPC placement is
		// needed.
		gym.access.challengeFromAnywhere = true; gym.access.requireNpc = false; gym.npc.enabled = false; gym.npc.name = leader; gym.npc.title = mode == GymConfig.Mode.ELITE_FOUR ? "Elite Four" : name + " Leader";
		// Rules are sized to the leader's team: geodude lvl:11 and onix lvl:12 give a maximum team
		// size of 2 and a maximum level of 12.
		gym.rules.maximumTeamSize = Math.max(1, team.length); gym.rules.maximumLevel = aceLevel(team); gym.rules.allowLegendaries = false; gym.rules.allowMythicals = false; gym.rules.allowUltraBeasts = false; gym.rules.allowParadox = false;
		// Conquest-model rewards (growing bounty, defender milestones) are switched off for these
		// fixed-leader gyms.
		gym.battle.ai = "ADVANCED"; gym.battle.healChallengerAfter = true; gym.rewards.growingBountyEnabled = false; gym.rewards.defenderRewardsEnabled = false;
		gym.rewards.initialWin = reward(money, experience);
		return gym;
	}

	/**
	 * Money is stored as a BigDecimal. The bundle is normalized before it is returned.
	 */
	private static RewardBundle reward(int money, int experience) { var bundle = new RewardBundle(); bundle.money = BigDecimal.valueOf(money); bundle.experience = experience; return bundle.normalize(); }
	/**
	 * Reads the number after the last "lvl:" in each spec and keeps the highest, starting from 1.
	 * Specs with no marker or an unparseable number, such as "lvl:abc", are skipped.
	 */
	private static int aceLevel(String[] specs) { int level = 1; for (var spec : specs) { int marker = spec.lastIndexOf("lvl:"); if (marker >= 0) try { level = Math.max(level, Integer.parseInt(spec.substring(marker + 4).trim())); } catch (NumberFormatException ignored) { } } return level; }
}
