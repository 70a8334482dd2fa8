/*
 * Holds one gym's settings as public, mutable fields grouped into nested sections (access, rules,
 * battle, rewards, fixed-leader challenge, NPC, warp) that are filled from a stored file and then
 * repaired in place. normalize(fileName) is the single entry point: it rebuilds the id from the
 * file name, replaces null sections, calls each section's normalize(), and clamps every number,
 * string and list into a usable range or default. migrateLegacy() reads schemaVersion, so it must
 * run before normalize(), which stamps the version to 9. mode(), resolvedTheme() and
 * resolvedGymType() derive effective values without writing fields.
 */
package dev.talnolin.config;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * A gym can be a conventional single-leader challenge, a persistent leaderless
 * winner-stays-on conquest point, or one ordered member of the Elite Four.
 */
public final class GymConfig {
	/**
	 * Upper clamp for minimumLevel and maximumLevel in Rules.normalize().
	 */
	public static final int MAX_POKEMON_LEVEL = 1000;
	/**
	 * cleanGymType uses this list to strip the "pixelmon:" namespace only from these built-in type
	 * ids.
	 */
	public static final List<String> PIXELMON_TYPES = List.of("normal", "fire", "water", "electric", "grass", "ice", "fighting", "poison", "ground", "flying", "psychic", "bug", "rock", "ghost", "dragon", "dark", "steel", "fairy");

	public enum Mode { SUCCESSION, TRADITIONAL, ELITE_FOUR }

	/**
	 * normalize() always overwrites this with 9, and migrateLegacy() only acts when it is lower.
	 */
	public int schemaVersion = 9;
	/**
	 * normalize() replaces this with the cleaned file name whenever one is passed, so the file
	 * name wins over the stored value.
	 */
	public String id = "boulder";
	public String displayName = "Boulder Gym";
	public String description = "A steadfast opening challenge.";
	/** SUCCESSION is the persistent conquest model.  TRADITIONAL and ELITE_FOUR use {@link #fixed}. */
	public String mode = Mode.SUCCESSION.name();
	/**
	 * An invalid value is replaced by "minecraft:nether_star" in normalize(), not by this default.
	 */
	public String badgeItem = "minecraft:stone_button";
	/** GUI theme token; "default" falls back to the global theme. */
	public String theme = "default";
	/** Pixelmon type id, or "auto" to infer one. */
	public String gymType = "auto";
	public boolean enabled = false;
	public Access access = new Access();
	public Rules rules = new Rules();
	public Battle battle = new Battle();
	public Rewards rewards = new Rewards();
	public FixedChallenge fixed = new FixedChallenge();
	public Npc npc = new Npc();
	/** Optional teleport destination. */
	public Warp warp = new Warp();
	/** Preset Pixelmon species specifications, for example "geodude lvl:15". */
	public List<String> initialTeamSpecs = new ArrayList<>(List.of("geodude lvl:15", "onix lvl:17"));

	public static final class Access {
		public boolean challengeFromAnywhere = true;
		/** Require an NPC within {@link #npcChallengeDistance}; turns off challenging from anywhere. */
		public boolean requireNpc = false;
		public double npcChallengeDistance = 8.0D;
		public boolean allowCurrentLeaderToChallenge = false;
		/** -1 uses the global cooldown. */
		public int cooldownSeconds = -1;
		/** Zero disables the cap. */
		public int maxAttemptsPerDay = 0;
		/**
		 * Clamps to ranges, for example a distance of 200 becomes 128 and a cooldown of -5 becomes
		 * -1 (the global-cooldown marker).
		 */
		void normalize() {
			npcChallengeDistance = Math.max(2, Math.min(128, npcChallengeDistance));
			cooldownSeconds = Math.max(-1, Math.min(86_400, cooldownSeconds));
			maxAttemptsPerDay = Math.max(0, Math.min(1_000, maxAttemptsPerDay));
			// Applied after clamping, so a config with requireNpc true can never keep
			// challengeFromAnywhere true.
			if (requireNpc) challengeFromAnywhere = false;
		}
	}

	public static final class Rules {
		public int minimumTeamSize = 1, maximumTeamSize = 6, minimumLevel = 1, maximumLevel = 100;
		public boolean downscaleOverleveledPokemon = false;
		public boolean allowEggs = false, allowFainted = false, requireFullHealth = false;
		public boolean allowLegendaries = false, allowMythicals = false, allowUltraBeasts = false, allowParadox = false;
		public boolean allowDuplicateSpecies = false, allowDuplicateHeldItems = false, allowHeldItems = true, allowShiny = true, allowUntradeable = true;
		public int maximumSpecialPokemon = 0;
		public List<String> bannedSpecies = new ArrayList<>();
		public List<String> bannedHeldItems = new ArrayList<>();
		public List<String> bannedMoves = new ArrayList<>();
		public List<String> requiredTypes = new ArrayList<>();
		void normalize() {
			minimumTeamSize = Math.max(1, Math.min(6, minimumTeamSize));
			// Each maximum is clamped no lower than its minimum, so minimumTeamSize 4 with
			// maximumTeamSize 2 yields a maximum of 4.
			maximumTeamSize = Math.max(minimumTeamSize, Math.min(6, maximumTeamSize));
			minimumLevel = Math.max(1, Math.min(GymConfig.MAX_POKEMON_LEVEL, minimumLevel));
			maximumLevel = Math.max(minimumLevel, Math.min(GymConfig.MAX_POKEMON_LEVEL, maximumLevel));
			maximumSpecialPokemon = Math.max(0, Math.min(6, maximumSpecialPokemon));
			bannedSpecies = ids(bannedSpecies, 256);
			bannedHeldItems = resources(bannedHeldItems, 256);
			bannedMoves = ids(bannedMoves, 512);
			requiredTypes = ids(requiredTypes, 18);
		}
		/**
		 * Lowercases, trims and turns spaces into underscores, then drops nulls, entries outside
		 * the allowed character set, and repeats while keeping first-seen order. The limit is
		 * applied before validation, so at most max raw entries are examined. Example: " Mr Mime "
		 * becomes "mr_mime", and "ho-oh!" is dropped for the "!".
		 */
		private static ArrayList<String> ids(List<String> raw, int max) {
			LinkedHashSet<String> out = new LinkedHashSet<>();
			if (raw != null) raw.stream().filter(Objects::nonNull).limit(max).map(value -> value.trim().toLowerCase(Locale.ROOT).replace(' ', '_')).filter(value -> value.matches("[a-z0-9_.:/-]+")).forEach(out::add);
			return new ArrayList<>(out);
		}
		private static ArrayList<String> resources(List<String> raw, int max) { return ids(raw, max); }
	}

	public static final class Battle {
		/** SINGLES or DOUBLES. */
		public String format = "SINGLES";
		/** RANDOM, AGGRESSIVE, TACTICAL, or ADVANCED. */
		public String ai = "ADVANCED";
		public boolean disableExperience = true, allowSpectators = true;
		public boolean healChallengerBefore = false;
		public boolean healChallengerAfter = true;
		public boolean healDefenderCopies = true;
		public boolean allowDynamax = true, allowMegaEvolution = true, criticalHits = true;
		/**
		 * Input is trimmed and uppercased before the allow-list check, so "doubles " becomes
		 * "DOUBLES" and an unknown value such as "triples" falls back to "SINGLES".
		 */
		void normalize() {
			if (format == null) format = "SINGLES"; else format = format.trim().toUpperCase(Locale.ROOT);
			if (!Set.of("SINGLES", "DOUBLES").contains(format)) format = "SINGLES";
			if (ai == null) ai = "ADVANCED"; else ai = ai.trim().toUpperCase(Locale.ROOT);
			if (!Set.of("RANDOM", "AGGRESSIVE", "TACTICAL", "ADVANCED").contains(ai)) ai = "ADVANCED";
		}
	}

	public static final class Rewards {
		public RewardBundle initialWin = new RewardBundle();
		public RewardBundle conquestBase = new RewardBundle();
		public boolean growingBountyEnabled = true;
		public RewardBundle perChallengerLoss = new RewardBundle();
		public boolean defenderRewardsEnabled = true;
		public int defenderRewardEveryWins = 3;
		public int repeatLossRewardCooldownHours = 24;
		public boolean defenderRewardsRequireUniqueChallengers = true;
		public RewardBundle defenderMilestone = new RewardBundle();
		public boolean awardBadgeItemOnFirstWin = false;
		/**
		 * Null bundles are recreated before each bundle is normalized. A milestone every 0 wins is
		 * raised to 1, and the loss-reward cooldown is kept between 0 and 8760 hours.
		 */
		void normalize() {
			if (initialWin == null) initialWin = new RewardBundle();
			if (conquestBase == null) conquestBase = new RewardBundle();
			if (perChallengerLoss == null) perChallengerLoss = new RewardBundle();
			if (defenderMilestone == null) defenderMilestone = new RewardBundle();
			initialWin.normalize(); conquestBase.normalize(); perChallengerLoss.normalize(); defenderMilestone.normalize();
			defenderRewardEveryWins = Math.max(1, Math.min(10000, defenderRewardEveryWins));
			repeatLossRewardCooldownHours = Math.max(0, Math.min(8760, repeatLossRewardCooldownHours));
		}
	}

	public static final class FixedChallenge {
		public String leaderName = "Gym Leader";
		public String badgeName = "Stellar Badge";
		public boolean rewardRepeatWins = false;
		public RewardBundle repeatWin = new RewardBundle();
		public boolean countsTowardEliteFour = true;
		/** Ascending first-clear order for ELITE_FOUR.  Ignored by other models. */
		public int eliteOrder = 1;
		void normalize() {
			leaderName = GymConfig.clean(leaderName, 64, "Gym Leader"); badgeName = GymConfig.clean(badgeName, 64, "Stellar Badge");
			// The null check guards only the assignment, and normalize() runs on the bundle either
			// way.
			if (repeatWin == null) repeatWin = new RewardBundle(); repeatWin.normalize();
			eliteOrder = Math.max(1, Math.min(32, eliteOrder));
		}
	}

	public static final class Npc {
		public boolean enabled = true;
		public String name = "Stellar Gym Guide";
		public String title = "Gym Leader";
		/** Skin resource location. */
		public String skin = "pixelmon:textures/steve/pokemaniac1.png";
		public boolean slimModel = false;
		public String dimension = "minecraft:overworld";
		public double x = 0.5D, y = 64D, z = 0.5D;
		public float yaw = 0F, pitch = 0F;
		/**
		 * Empty means unset. migrateLegacy() fills it with a random UUID for enabled NPCs from
		 * schema versions below 7.
		 */
		public String uuid = "";
		void normalize() {
			name = GymConfig.clean(name, 64, "Stellar Gym Guide"); title = GymConfig.clean(title, 64, "Gym Leader");
			skin = GymConfig.clean(skin, 512, "pixelmon:textures/steve/pokemaniac1.png"); dimension = GymConfig.resource(dimension, "minecraft:overworld");
			// Coordinates are clamped to ±30,000,000, and NaN or infinite coordinates and angles
			// become 0. Pitch is not range-limited here, unlike in Warp.
			x = finite(x); y = finite(y); z = finite(z); yaw = Float.isFinite(yaw) ? yaw : 0F; pitch = Float.isFinite(pitch) ? pitch : 0F;
			// The check only requires 36 hex digits or hyphens, and anything else resets to empty.
			if (uuid == null || !uuid.matches("[0-9a-fA-F-]{36}")) uuid = "";
		}
		private static double finite(double value) { return Double.isFinite(value) ? Math.max(-30_000_000D, Math.min(30_000_000D, value)) : 0D; }
	}

	public static final class Warp {
		public boolean enabled = false;
		public String dimension = "minecraft:overworld";
		public double x = 0.5D, y = 64D, z = 0.5D;
		public float yaw = 0F;
		public float pitch = 0F;
		void normalize() {
			dimension = GymConfig.resource(dimension, "minecraft:overworld");
			// Same coordinate repair as Npc, but pitch is also limited to -90..90 degrees.
			x = finite(x); y = finite(y); z = finite(z); yaw = Float.isFinite(yaw) ? yaw : 0F; pitch = Float.isFinite(pitch) ? Math.max(-90F, Math.min(90F, pitch)) : 0F;
		}
		private static double finite(double value) { return Double.isFinite(value) ? Math.max(-30_000_000D, Math.min(30_000_000D, value)) : 0D; }
	}

	/**
	 * Returns this so callers can chain it.
	 */
	public GymConfig normalize(String fileName) {
		schemaVersion = 9;
		// The id is cleaned before displayName because the display-name fallback is built from it,
		// for example "boulder Gym".
		id = cleanId(fileName == null ? id : fileName);
		displayName = clean(displayName, 64, id + " Gym");
		description = clean(description, 240, "A TalnoLin challenge.");
		// Writes back the canonical enum name, so "elite four" is stored as "ELITE_FOUR" and an
		// unknown mode as "SUCCESSION".
		mode = mode().name();
		badgeItem = resource(badgeItem, "minecraft:nether_star");
		theme = cleanTheme(theme);
		gymType = cleanGymType(gymType);
		if (access == null) access = new Access(); if (rules == null) rules = new Rules(); if (battle == null) battle = new Battle();
		if (rewards == null) rewards = new Rewards(); if (fixed == null) fixed = new FixedChallenge();
		if (npc == null) npc = new Npc();
		if (warp == null) warp = new Warp();
		// Every section is non-null at this point, so the nested normalize() calls cannot hit a
		// null reference.
		access.normalize(); rules.normalize(); battle.normalize(); rewards.normalize(); fixed.normalize(); npc.normalize(); warp.normalize();
		if (initialTeamSpecs == null) initialTeamSpecs = new ArrayList<>();
		// Drops nulls, replaces line breaks, trims, cuts each spec to 256 characters, removes
		// blanks, and keeps at most the first six.
		initialTeamSpecs = new ArrayList<>(initialTeamSpecs.stream().filter(Objects::nonNull).map(value -> clean(value, 256, "")).filter(value -> !value.isBlank()).limit(6).toList());
		return this;
	}

	/**
	 * "Boulder Gym" becomes "boulder_gym". The id must start with a letter or digit and have at
	 * most 48 characters, otherwise the literal "invalid" is returned.
	 */
	public static String cleanId(String value) { String id = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace(' ', '_'); return id.matches("[a-z0-9][a-z0-9_-]{0,47}") ? id : "invalid"; }
	/**
	 * Hyphens and spaces become underscores, so "Astral-Observatory" becomes "astral_observatory".
	 * Anything not 1 to 32 of [a-z0-9_] becomes "default".
	 */
	public static String cleanTheme(String value) { String theme = value == null ? "default" : value.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_'); return theme.matches("[a-z0-9_]{1,32}") ? theme : "default"; }
	/**
	 * Parses leniently without writing the field: null or an unknown name gives SUCCESSION.
	 */
	public Mode mode() { try { return Mode.valueOf(mode == null ? Mode.SUCCESSION.name() : mode.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_')); } catch (IllegalArgumentException ignored) { return Mode.SUCCESSION; } }
	public boolean fixedLeader() { return mode() != Mode.SUCCESSION; }
	public boolean eliteFour() { return mode() == Mode.ELITE_FOUR; }
	/**
	 * A local theme of "default" defers to the global config's defaultTheme.
	 */
	public String resolvedTheme(GlobalConfig global) { String local = cleanTheme(theme); return local.equals("default") ? global.defaultTheme : local; }

	/**
	 * Returns "auto", a bare built-in type ("pixelmon:fire" becomes "fire"), or any other valid id
	 * unchanged, for example "pixelmon:shadow" stays namespaced. Invalid input such as "fire!"
	 * becomes "auto".
	 */
	public static String cleanGymType(String value) {
		String raw = value == null ? "auto" : value.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
		if (raw.equals("auto")) return raw;
		if (!isValidTypeId(raw)) return "auto";
		if (raw.startsWith("pixelmon:") && PIXELMON_TYPES.contains(raw.substring("pixelmon:".length()))) return raw.substring("pixelmon:".length());
		return raw;
	}
	public static boolean isValidGymType(String value) {
		if (value == null) return false;
		String raw = value.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
		return raw.equals("auto") || isValidTypeId(raw);
	}
	/**
	 * Accepts either a bare id or namespace:path, up to 128 characters.
	 */
	private static boolean isValidTypeId(String value) { return value.length() <= 128 && (value.matches("[a-z0-9_.-]+") || value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")); }
	/** Preserves customized older NPC identities while migrating an obsolete bundled Observatory shell. */
	boolean migrateLegacy() {
		// Returns whether any migration step applied. It does not change schemaVersion itself.
		if (schemaVersion >= 9) return false;
		if (schemaVersion < 2 && "astral_observatory".equals(cleanTheme(theme))) { theme = "default"; }
		if (schemaVersion < 7 && npc != null && npc.enabled && (npc.uuid == null || npc.uuid.isBlank())) { npc.uuid = UUID.randomUUID().toString(); }
		return true;
	}
	public String resolvedGymType() {
		// Precedence is the explicit gymType, then the first required type that cleans to
		// something other than "auto", then name hints.
		String explicit = cleanGymType(gymType); if (!explicit.equals("auto")) return explicit;
		if (rules != null && rules.requiredTypes != null) for (String typeId : rules.requiredTypes) if (typeId != null && isValidGymType(typeId)) { String cleaned = cleanGymType(typeId); if (!cleaned.equals("auto")) return cleaned; }
		String text = (id + " " + displayName).toLowerCase(Locale.ROOT);
		// Hints match substrings of id plus display name, so the default "boulder" gives "rock".
		// The hints are tried in list order, so a name containing two hints resolves to the first.
		for (var hint : List.of(Map.entry("boulder", "rock"), Map.entry("cascade", "water"), Map.entry("thunder", "electric"), Map.entry("volcano", "fire"), Map.entry("marsh", "poison"), Map.entry("rainbow", "fairy"), Map.entry("soul", "fighting"), Map.entry("earth", "ground"), Map.entry("mind", "psychic"), Map.entry("insect", "bug"), Map.entry("phantom", "ghost"), Map.entry("dragon", "dragon"), Map.entry("shadow", "dark"), Map.entry("frost", "ice"), Map.entry("forest", "grass"), Map.entry("sky", "flying"), Map.entry("metal", "steel"))) if (text.contains(hint.getKey())) return hint.getValue();
		// Reached when no explicit type, required type, or hint matches.
		return "normal";
	}

	/**
	 * Null or blank input returns the fallback untrimmed. Otherwise line breaks become spaces, the
	 * text is trimmed, and it is cut to max characters.
	 */
	private static String clean(String value, int max, String fallback) { if (value == null || value.isBlank()) return fallback; String clean = value.replace('\n', ' ').replace('\r', ' ').trim(); return clean.substring(0, Math.min(max, clean.length())); }
	/**
	 * No trimming or lowercasing is done, so "minecraft:Stone" or " minecraft:stone" falls back.
	 */
	private static String resource(String value, String fallback) { return value != null && value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") ? value : fallback; }
}
