/*
 * Data holder for a saved build, its loot and leader markers, and its world-generation rules.
 * normalize derives the ID from the file name and enforces the size limits. It checks that every
 * marker lies inside the build, cleans the IDs, and clamps the generation settings through
 * Generation.normalize. Anything it cannot clamp raises IllegalArgumentException. It returns the
 * same object so calls can be chained.
 */
package dev.talnolin.world;

import dev.talnolin.config.GymConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class StructureDefinition {
    public int schemaVersion = 1;
    public String id = "gym", displayName = "Gym Structure", gymId = "";
    public boolean enabled = false, includeAir = true, randomRotation = true, leaderEnabled = false;
    public int width, height, depth;
    public double leaderX, leaderY, leaderZ; public float leaderYaw;
    public List<LootMarker> loot = new ArrayList<>();
    public Generation generation = new Generation();

    /**
     * GymConfig.cleanId returning "invalid" means rejection. Each side must be 1 to 96 blocks and
     * the volume at most 65,536, with the product computed in long. For example, 64×16×64 = 65,536
     * passes, while 96×96×8 = 73,728 throws.
     */
    public StructureDefinition normalize(String fileId) {
        id = GymConfig.cleanId(fileId);
        if (id.equals("invalid")) throw new IllegalArgumentException("Invalid structure ID");
        if (width < 1 || height < 1 || depth < 1 || width > 96 || height > 96 || depth > 96
                || (long) width * height * depth > 65_536L) {
            throw new IllegalArgumentException("Build exceeds 96 blocks per side or 65,536 blocks total");
        }
        if (displayName == null || displayName.isBlank()) displayName = id;
        displayName = displayName.substring(0, Math.min(96, displayName.length()));
        // A blank or null gymId is kept as "", and any other value is cleaned.
        gymId = gymId == null || gymId.isBlank() ? "" : GymConfig.cleanId(gymId);
        if (generation == null) generation = new Generation();
        generation.normalize();
        if (loot == null) loot = new ArrayList<>();
        if (loot.size() > 512) throw new IllegalArgumentException("At most 512 loot markers are supported");
        // A null marker or one outside the build throws. Each marker's table ID is trimmed and
        // lowercased to the forms LootTables.validId accepts, and a null table throws there.
        for (LootMarker marker : loot) {
            if (marker == null || !inside(marker.x, marker.y, marker.z)) {
                throw new IllegalArgumentException("Loot marker outside build");
            }
            marker.table = LootTables.validId(marker.table);
        }
        // The leader position is only checked when enabled, and non-finite values are rejected
        // before the bounds test. A non-finite yaw is reset to 0 in every case.
        if (leaderEnabled && (!Double.isFinite(leaderX) || !Double.isFinite(leaderY)
                || !Double.isFinite(leaderZ) || !inside(leaderX, leaderY, leaderZ))) {
            throw new IllegalArgumentException("Leader marker outside build");
        }
        if (!Float.isFinite(leaderYaw)) leaderYaw = 0;
        return this;
    }

    /**
     * The bounds are half-open, so x = 3.5 is inside when width is 4, but x = 4 is not.
     */
    public boolean inside(double x, double y, double z) {
        return x >= 0 && y >= 0 && z >= 0 && x < width && y < height && z < depth;
    }

    public static final class LootMarker {
        public int x, y, z; public String table = "";
        public LootMarker() {}
        public LootMarker(int x, int y, int z, String table) {
            this.x = x; this.y = y; this.z = z; this.table = table;
        }
    }

    public static final class Generation {
        public double chancePercent = 5;
        public int spacingChunks = 24, minimumDistanceBlocks = 256, maximumPerWorld = 0;
        public List<String> dimensions = new ArrayList<>(List.of("minecraft:overworld"));
        public List<String> biomes = new ArrayList<>(List.of("any"));
        public List<String> excludedBiomes = new ArrayList<>();
        public boolean villagesOnly = false;
        public List<String> villageTypes = new ArrayList<>(List.of("any"));
        public int maximumSlope = 2, foundationDepth = 4, yOffset = 0, minimumY = -64, maximumY = 319;
        public boolean allowFluids = false;
        public String replacement = "TERRAIN_ONLY";

        /**
         * Clamps every numeric field to a fixed range, raises maximumY to at least minimumY, and
         * treats any replacement other than AIR_ONLY, in any letter case, as TERRAIN_ONLY.
         */
        void normalize() {
            chancePercent = Double.isFinite(chancePercent) ? Math.max(0, Math.min(100, chancePercent)) : 0;
            spacingChunks = Math.max(2, Math.min(1024, spacingChunks));
            minimumDistanceBlocks = Math.max(16, Math.min(100_000, minimumDistanceBlocks));
            maximumPerWorld = Math.max(0, Math.min(100_000, maximumPerWorld));
            // Dimensions must be plain namespace:path IDs; the biome and village lists also accept
            // a leading '#' for tags.
            dimensions = ids(dimensions, false); biomes = ids(biomes, true);
            excludedBiomes = ids(excludedBiomes, true); villageTypes = ids(villageTypes, true);
            maximumSlope = Math.max(0, Math.min(16, maximumSlope));
            foundationDepth = Math.max(0, Math.min(16, foundationDepth));
            yOffset = Math.max(-32, Math.min(32, yOffset));
            minimumY = Math.max(-2048, Math.min(2048, minimumY));
            maximumY = Math.max(minimumY, Math.min(2048, maximumY));
            replacement = "AIR_ONLY".equalsIgnoreCase(replacement) ? "AIR_ONLY" : "TERRAIN_ONLY";
        }

        /**
         * The first pass throws on any null or malformed entry, skipping "any" in any case with
         * surrounding spaces. The second pass trims, lowercases, removes duplicates and caps the
         * list at 256. For example, [" #Minecraft:IS_FOREST", "#minecraft:is_forest"] becomes
         * ["#minecraft:is_forest"]. A null list becomes empty.
         */
        private static List<String> ids(List<String> raw, boolean tags) {
            if (raw == null) return new ArrayList<>();
            for (String value : raw) {
                if (value != null && value.trim().equalsIgnoreCase("any")) continue;
                if (value == null || !value.trim().toLowerCase(Locale.ROOT).matches(
                        (tags ? "#?" : "") + "[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                    throw new IllegalArgumentException("Invalid biome/dimension/structure selector: " + value);
                }
            }
            return new ArrayList<>(raw.stream().filter(Objects::nonNull).map(String::trim)
                    .map(s -> s.toLowerCase(Locale.ROOT))
                    .filter(s -> s.equals("any") || s.matches((tags ? "#?" : "") + "[a-z0-9_.-]+:[a-z0-9_./-]+"))
                    .distinct().limit(256).toList());
        }
    }
}
