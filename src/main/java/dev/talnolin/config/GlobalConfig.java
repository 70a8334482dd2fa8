/*
 * Holds the global settings that ConfigManager reads from settings.json with Gson, plus nested
 * sections for the featured gym, the daily circuit and the Elite Four. normalize() brings a parsed
 * or hand-edited object into a known state: it fixes the schema version, clamps each numeric field
 * into a range, replaces null sections with defaults, and maps unknown economy or theme names to
 * defaults. It returns this, so callers can chain it before serializing.
 */
package dev.talnolin.config;

public final class GlobalConfig {
    /**
     * This immutable list is the only set of accepted main-menu themes; both normalize() and
     * ConfigManager.setMainMenuTheme check against it.
     */
    public static final java.util.List<String> MAIN_MENU_THEMES = java.util.List.of("cosmic_forge", "chrono_garden", "quantum_koi", "aurora_engine");
    public int schemaVersion = 5;
    public boolean enabled = true;
    public int adminPermissionLevel = 3;
    public boolean preferClientUi = true;
    public boolean allowChestFallback = true;
    public boolean requireClientUi = false;
    public boolean clientSounds = true;
    public boolean clientAnimations = true;
    public String defaultTheme = "astral_observatory";
    public String mainMenuTheme = "cosmic_forge";
    public int challengeCooldownSeconds = 30;
    public int challengeTimeoutMinutes = 45;
    public int actionRateLimitMillis = 750;
    public int warpCooldownSeconds = 5;
    public int maxConcurrentBattlesPerGym = 8;
    public int saveDebounceMillis = 1_000;
    public int stateBackups = 5;
    public int historyLimitPerGym = 200;
    public int maxPokemonNbtBytes = 131_072;
    public boolean claimPendingRewardsOnLogin = true;
    public boolean auditLog = true;
    public boolean announceTakeovers = true;
    public String economy = "AUTO";
    public boolean failRewardIfEconomyUnavailable = true;
    public boolean failRewardIfOptionalCurrencyUnavailable = true;
    public int npcReconcileSeconds = 30;
    public FeaturedGym featuredGym = new FeaturedGym();
    public DailyCircuit dailyCircuit = new DailyCircuit();
    public EliteFour eliteFour = new EliteFour();

    public GlobalConfig normalize() {
        schemaVersion = 5;
        // Out-of-range values are clamped rather than rejected. For example, a
        // challengeTimeoutMinutes of 2 becomes 5, and 1000 becomes 360.
        adminPermissionLevel = Math.max(0, Math.min(4, adminPermissionLevel));
        challengeCooldownSeconds = Math.max(0, Math.min(86_400, challengeCooldownSeconds));
        challengeTimeoutMinutes = Math.max(5, Math.min(360, challengeTimeoutMinutes));
        actionRateLimitMillis = Math.max(100, Math.min(10_000, actionRateLimitMillis));
        warpCooldownSeconds = Math.max(0, Math.min(86_400, warpCooldownSeconds));
        maxConcurrentBattlesPerGym = Math.max(1, Math.min(128, maxConcurrentBattlesPerGym));
        saveDebounceMillis = Math.max(0, Math.min(60_000, saveDebounceMillis));
        stateBackups = Math.max(1, Math.min(20, stateBackups));
        historyLimitPerGym = Math.max(20, Math.min(5_000, historyLimitPerGym));
        maxPokemonNbtBytes = Math.max(16_384, Math.min(1_048_576, maxPokemonNbtBytes));
        npcReconcileSeconds = Math.max(5, Math.min(3_600, npcReconcileSeconds));
        // A file that sets a section to null or leaves it out still gets a default section, so the
        // nested normalize calls below never receive null.
        if (featuredGym == null) featuredGym = new FeaturedGym();
        if (dailyCircuit == null) dailyCircuit = new DailyCircuit();
        if (eliteFour == null) eliteFour = new EliteFour();
        featuredGym.normalize();
        dailyCircuit.normalize();
        eliteFour.normalize();
        // The value is trimmed and upper-cased before the check, so " vault " becomes "VAULT",
        // while an unknown name falls back to "AUTO".
        economy = economy == null ? "AUTO" : economy.trim().toUpperCase(java.util.Locale.ROOT);
        if (!java.util.Set.of("AUTO", "PIXELMON", "VAULT", "NONE").contains(economy)) economy = "AUTO";
        defaultTheme = GymConfig.cleanTheme(defaultTheme);
        // A cleanTheme result of "default" is replaced with the concrete default theme.
        if (defaultTheme.equals("default")) defaultTheme = "astral_observatory";
        mainMenuTheme = mainMenuTheme == null ? "cosmic_forge" : mainMenuTheme.trim().toLowerCase(java.util.Locale.ROOT).replace('-', '_').replace(' ', '_');
        if (!MAIN_MENU_THEMES.contains(mainMenuTheme)) mainMenuTheme = "cosmic_forge";
        return this;
    }

    public static final class FeaturedGym {
        public boolean enabled = true;
        public int rotationHours = 24;
        public String rotationSalt = "stellar-network";
        public RewardBundle bonus = featuredBonus();
        void normalize() {
            rotationHours = Math.max(1, Math.min(720, rotationHours));
            // A null or blank salt goes back to the default. Other values are trimmed and then cut
            // to at most 64 characters.
            rotationSalt = rotationSalt == null || rotationSalt.isBlank() ? "stellar-network" : rotationSalt.trim();
            if (rotationSalt.length() > 64) rotationSalt = rotationSalt.substring(0, 64);
            if (bonus == null) { bonus = featuredBonus(); }
            bonus.normalize();
        }
        private static RewardBundle featuredBonus() {
            RewardBundle reward = new RewardBundle();
            reward.experience = 250;
            return reward;
        }
    }

    public static final class DailyCircuit {
        public boolean enabled = true;
        public int uniqueWinsRequired = 3;
        public RewardBundle reward = circuitReward();
        void normalize() {
            // At least one unique win is always required, and at most 64.
            uniqueWinsRequired = Math.max(1, Math.min(64, uniqueWinsRequired));
            if (reward == null) reward = circuitReward();
            reward.normalize();
        }
        private static RewardBundle circuitReward() {
            RewardBundle reward = new RewardBundle();
            reward.experience = 1_000;
            return reward;
        }
    }

    public static final class EliteFour {
        public boolean enabled = true;
        public int requiredBadges = 8;
        public java.util.List<String> requiredGymIds = new java.util.ArrayList<>();
        public boolean enforceOrder = true;
        public boolean resetRunOnLoss = true;
        public boolean allowRepeatCompletions = true;
        public boolean announceCompletion = true;
        public RewardBundle completionReward = completionReward();
        void normalize() {
            requiredBadges = Math.max(0, Math.min(64, requiredBadges));
            java.util.LinkedHashSet<String> ids = new java.util.LinkedHashSet<>();
            if (requiredGymIds != null) {
                // The limit of 64 applies before cleaning, so rejected ids among the first 64
                // entries lower the final count. The LinkedHashSet drops later entries that clean
                // to an id already seen and keeps the first-seen order, which matters when
                // enforceOrder is on.
                requiredGymIds.stream().filter(java.util.Objects::nonNull).limit(64)
                        .map(GymConfig::cleanId).filter(id -> !id.equals("invalid")).forEach(ids::add);
            }
            // A fresh list replaces the field, so a null or immutable list from the file becomes a
            // mutable ArrayList.
            requiredGymIds = new java.util.ArrayList<>(ids);
            if (completionReward == null) completionReward = completionReward();
            completionReward.normalize();
        }
        private static RewardBundle completionReward() {
            RewardBundle reward = new RewardBundle();
            // By default, completing the league grants 5,000 experience, compared with 1,000 for
            // the daily circuit and 250 for the featured-gym bonus.
            reward.experience = 5_000;
            return reward;
        }
    }
}
