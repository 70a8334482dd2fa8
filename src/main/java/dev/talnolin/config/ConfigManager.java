/*
 * Loads, creates and saves the JSON configuration kept under the TalnoLin folder of the NeoForge
 * config directory, and holds the current settings, messages and gym map as static snapshots.
 * load() writes any missing default files, reads and normalizes settings and messages and writes
 * them back, then reads every gym file in the gyms folder into a new map that replaces the old one
 * only once the scan has finished. Every method that changes files is synchronized with load(),
 * and create() and installKantoPreset() finish by calling load() so the snapshots match the disk.
 * All file writes go through atomicWrite().
 */
package dev.talnolin.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dev.talnolin.TalnoLin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.fml.loading.FMLPaths;

public final class ConfigManager {
    /**
     * Pretty-printed, and with HTML escaping off so characters such as < and & inside reward
     * commands stay literal in the files.
     */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path ROOT = FMLPaths.CONFIGDIR.get().resolve("TalnoLin");
    private static final Path GYMS = ROOT.resolve("gyms");
    private static final Path EXAMPLES = ROOT.resolve("examples").resolve("kanto_lets_go");
    /**
     * Volatile so the unsynchronized getters see whole objects that were published by load();
     * readers should treat these objects as snapshots.
     */
    private static volatile GlobalConfig global = new GlobalConfig();
    private static volatile Messages messages = new Messages();
    private static volatile Map<String, GymConfig> gyms = Map.of();

    private ConfigManager() {}

    public static synchronized void load() {
        try {
            Files.createDirectories(GYMS);
            Files.createDirectories(ROOT.resolve("data"));
            materializeKantoExamples();
            // Defaults are written only when a file is missing, so existing user edits are never
            // overwritten here.
            if (Files.notExists(ROOT.resolve("settings.json"))) {
                atomicWrite(ROOT.resolve("settings.json"), GSON.toJson(new GlobalConfig().normalize()));
            }
            if (Files.notExists(ROOT.resolve("messages.json"))) {
                atomicWrite(ROOT.resolve("messages.json"), GSON.toJson(new Messages()));
            }
            if (Files.notExists(GYMS.resolve("boulder.json"))) {
                atomicWrite(GYMS.resolve("boulder.json"), GSON.toJson(sampleGym()));
            }
            global = read(ROOT.resolve("settings.json"), GlobalConfig.class).normalize();
            messages = read(ROOT.resolve("messages.json"), Messages.class);
            // Writing settings and messages back persists the normalized values, such as clamped
            // ranges, and adds any fields the file lacked.
            atomicWrite(ROOT.resolve("settings.json"), GSON.toJson(global));
            atomicWrite(ROOT.resolve("messages.json"), GSON.toJson(messages));
            LinkedHashMap<String, GymConfig> loaded = new LinkedHashMap<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(GYMS, "*.json")) {
                List<Path> paths = new ArrayList<>();
                stream.forEach(paths::add);
                // Sorting by filename makes the order stable, so when two files clean to the same
                // id, the one whose name sorts first always wins the putIfAbsent below.
                paths.sort(Comparator.comparing(path -> path.getFileName().toString()));
                for (Path gymPath : paths) {
                    String file = gymPath.getFileName().toString();
                    // Strip the ".json" extension to get the gym id
                    String id = GymConfig.cleanId(file.substring(0, file.length() - 5));
                    // Each gym has its own try block, so one bad file is logged and skipped while
                    // the others still load.
                    try {
                        GymConfig raw = read(gymPath, GymConfig.class);
                        boolean migrated = raw.migrateLegacy();
                        GymConfig gym = raw.normalize(id);
                        // cleanId returns the sentinel "invalid" for names it rejects, so such
                        // files are refused rather than loaded under that id.
                        if ("invalid".equals(gym.id)) {
                            throw new IOException("Invalid gym filename: " + file);
                        }
                        if (loaded.putIfAbsent(gym.id, gym) != null) {
                            throw new IOException("Duplicate gym id: " + gym.id);
                        }
                        // A migrated file is rewritten only after its id has been accepted, so a
                        // duplicate is never rewritten.
                        if (migrated) {
                            atomicWrite(gymPath, GSON.toJson(gym));
                            TalnoLin.LOGGER.info("Migrated gym {} configuration to schema {}", gym.id, gym.schemaVersion);
                        }
                    } catch (Exception exception) {
                        TalnoLin.LOGGER.error("Skipping invalid gym config {}", gymPath, exception);
                    }
                }
            }
            // The new immutable map is published only here, so if the scan fails the previous gym
            // map stays in use.
            gyms = Map.copyOf(loaded);
            TalnoLin.LOGGER.info("Loaded {} TalnoLin definitions", gyms.size());
        } catch (Exception exception) {
            TalnoLin.LOGGER.error("Unable to load TalnoLin configuration; keeping the previous valid snapshot", exception);
        }
    }

    public static synchronized GymConfig create(String id, String name) throws IOException {
        return create(id, name, GymConfig.Mode.SUCCESSION, 1, "Gym Leader");
    }
    /**
     * Builds the gym from the rock sample and then overrides it. The result is saved, the
     * configuration is reloaded, and the instance from the reloaded map is returned instead of the
     * local object.
     */
    public static synchronized GymConfig create(String id, String name, GymConfig.Mode mode, int eliteOrder, String leaderName) throws IOException {
        String safe = GymConfig.cleanId(id);
        if (safe.equals("invalid")) {
            throw new IOException("Gym ids must match [a-z0-9][a-z0-9_-]{0,47}");
        }
        // Normalizing the path and checking that its parent is exactly the gyms folder keeps the
        // write inside that folder. The same check fails when the file already exists, and both
        // cases throw the same message.
        Path path = GYMS.resolve(safe + ".json").normalize();
        if (path.getParent().equals(GYMS) && !Files.exists(path)) {
            GymConfig gym = sampleGym();
            gym.id = safe;
            gym.displayName = name;
            gym.mode = mode == null ? GymConfig.Mode.SUCCESSION.name() : mode.name();
            gym.fixed.leaderName = leaderName;
            gym.fixed.eliteOrder = eliteOrder;
            // Fixed-leader gyms turn off the growing bounty and the defender rewards, and they
            // give the badge item on the first win only in TRADITIONAL mode.
            if (gym.fixedLeader()) {
                gym.rewards.growingBountyEnabled = false;
                gym.rewards.defenderRewardsEnabled = false;
                gym.rewards.awardBadgeItemOnFirstWin = mode == GymConfig.Mode.TRADITIONAL;
            }
            gym.gymType = "auto";
            gym.enabled = true;
            gym.initialTeamSpecs.clear();
            gym.npc.enabled = false;
            saveGym(gym);
            load();
            return gyms.get(safe);
        }
        throw new IOException("That gym already exists");
    }

    public static synchronized void saveGym(GymConfig gym) throws IOException {
        // The gym is normalized under its own id before it is written, so the file name and the
        // stored id agree.
        GymConfig safe = gym.normalize(gym.id);
        Path path = GYMS.resolve(safe.id + ".json").normalize();
        if (!path.getParent().equals(GYMS)) throw new IOException("Unsafe gym path");
        atomicWrite(path, GSON.toJson(safe));
    }

    public static synchronized void setMainMenuTheme(String theme) throws IOException {
        // Uses the same canonical form as GlobalConfig.normalize; for example, " Quantum-Koi "
        // becomes "quantum_koi", which is in the allowed list.
        String normalized = theme == null ? "" : theme.trim().toLowerCase(java.util.Locale.ROOT).replace('-', '_').replace(' ', '_');
        if (!GlobalConfig.MAIN_MENU_THEMES.contains(normalized)) throw new IOException("Unknown main-menu theme");
        global.mainMenuTheme = normalized;
        atomicWrite(ROOT.resolve("settings.json"), GSON.toJson(global.normalize()));
    }

    public static synchronized void saveGlobal() throws IOException {
        atomicWrite(ROOT.resolve("settings.json"), GSON.toJson(global.normalize()));
    }

    /**
     * Checks that every preset id is free before writing any file, so an id conflict leaves the
     * gyms folder untouched. It then turns on an Elite Four that requires eight badges and returns
     * the number of preset gyms.
     */
    public static synchronized int installKantoPreset() throws IOException {
        List<GymConfig> preset = KantoLetsGoPreset.gyms();
        for (GymConfig gym : preset) {
            Path path = GYMS.resolve(gym.id + ".json").normalize();
            if (path.getParent().equals(GYMS) && !Files.exists(path)) continue;
            throw new IOException("Preset not installed: gym id already exists: " + gym.id);
        }
        for (GymConfig gym : preset) {
            atomicWrite(GYMS.resolve(gym.id + ".json"), GSON.toJson(gym.normalize(gym.id)));
        }
        global.eliteFour.enabled = true;
        global.eliteFour.requiredBadges = 8;
        global.eliteFour.requiredGymIds = new ArrayList<>(KantoLetsGoPreset.requiredBadgeGyms());
        global.eliteFour.enforceOrder = true;
        global.eliteFour.resetRunOnLoss = true;
        global.eliteFour.allowRepeatCompletions = true;
        global.eliteFour.completionReward = KantoLetsGoPreset.leagueCompletionReward();
        saveGlobal();
        load();
        return preset.size();
    }

    public static GlobalConfig global() {
        return global;
    }

    public static Messages messages() {
        return messages;
    }

    public static Map<String, GymConfig> gyms() {
        return gyms;
    }

    public static Optional<GymConfig> gym(String id) {
        // The id is cleaned first so that lookups use the same form as the map keys built in
        // load().
        return Optional.ofNullable(gyms.get(GymConfig.cleanId(id)));
    }

    public static Path root() {
        return ROOT;
    }

    public static Path dataDirectory() {
        return ROOT.resolve("data");
    }

    private static GymConfig sampleGym() {
        GymConfig gym = new GymConfig();
        gym.gymType = "rock";
        gym.rewards.initialWin.money = new java.math.BigDecimal("1000.00");
        gym.rewards.initialWin.commands.add("give {player} pixelmon:boulder_badge 1");
        gym.rewards.conquestBase.money = new java.math.BigDecimal("500.00");
        gym.rewards.perChallengerLoss.money = new java.math.BigDecimal("100.00");
        gym.rewards.defenderMilestone.money = new java.math.BigDecimal("250.00");
        // Normalized with the id "boulder", which matches the boulder.json file that load() writes
        // from this sample.
        return gym.normalize("boulder");
    }

    /**
     * Writes reference copies into examples/kanto_lets_go. load() never reads them, because its
     * directory stream lists only the top level of the gyms folder.
     */
    private static void materializeKantoExamples() throws IOException {
        Files.createDirectories(EXAMPLES);
        for (GymConfig gym : KantoLetsGoPreset.gyms()) {
            Path path = EXAMPLES.resolve(gym.id + ".json");
            if (Files.notExists(path)) {
                atomicWrite(path, GSON.toJson(gym.normalize(gym.id)));
            }
        }
    }

    private static <T> T read(Path path, Class<T> type) throws IOException {
        try {
            T value = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), type);
            // Gson returns null for empty input, and that is reported here as an error instead of
            // being returned.
            if (value == null) {
                throw new IOException("Empty JSON object: " + path);
            }
            return value;
        } catch (JsonParseException exception) {
            throw new IOException("Malformed JSON: " + path, exception);
        }
    }

    public static void atomicWrite(Path path, String content) throws IOException {
        Files.createDirectories(path.getParent());
        // The content goes to a sibling ".tmp" file first, so the target is replaced in one step
        // and a reader never sees a half-written file when atomic moves are supported.
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(temp, content + System.lineSeparator(), StandardCharsets.UTF_8);
        try {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            // If the file system cannot move atomically, an ordinary replacing move is used
            // instead.
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
