/*
 * Keeps the persistent gym state in memory and stores it in state.json in the data directory. load
 * reads and checks the file (schema versions 1 to 3), falls back to a fresh state and copies an
 * unreadable file aside, and then normalize fills null collections and rebuilds derived player
 * counters. Callers mark changes with dirty; tick saves once the configured debounce has passed
 * since the latest mark, while saveNow commits adventure network data into the player map, rotates
 * numbered backups and writes atomically. Every public method synchronizes on the repository, so
 * state and the dirty flag share one lock.
 */
package dev.talnolin.storage;

import dev.talnolin.TalnoLin;
import dev.talnolin.config.ConfigManager;
import dev.talnolin.config.RewardBundle;
import dev.talnolin.model.DefenderState;
import dev.talnolin.model.PersistentState;
import dev.talnolin.model.PlayerRecord;
import dev.talnolin.model.TeamSnapshot;
import dev.talnolin.service.GymService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;

public final class GymRepository {
    private final Path file;
    private PersistentState state = new PersistentState();
    /**
     * Set by dirty() and cleared only after a successful write, so a failed save leaves it set for
     * the next tick to retry.
     */
    private boolean dirty;
    /**
     * Time of the latest dirty() call, so each new mark pushes the debounced save further out.
     */
    private long dirtyAt;

    public GymRepository(Path dataDirectory) {
        this.file = dataDirectory.resolve("state.json");
    }

    public synchronized PersistentState load() {
        try {
            // Creating the directory here also lets later saves and the corrupt-file copy write
            // without checking for it.
            Files.createDirectories(file.getParent());
            if (Files.exists(file)) {
                PersistentState loaded = ConfigManager.GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8),
                        PersistentState.class);
                // Gson returns null for an empty file, and that case goes down the same recovery
                // path as an unknown schema version.
                if (loaded == null || loaded.schemaVersion < 1 || loaded.schemaVersion > 3) {
                    throw new IOException("Unsupported or empty state file");
                }
                state = loaded;
            }
        } catch (Exception exception) {
            // The timestamp in the name keeps copies from separate failed loads from overwriting
            // each other.
            Path corrupt = file.resolveSibling("state.corrupt-" + System.currentTimeMillis() + ".json");
            try {
                if (Files.exists(file)) {
                    Files.copy(file, corrupt, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException copyError) {
                // A failed copy is attached to the original error, so the log still shows why the
                // load failed.
                exception.addSuppressed(copyError);
            }
            TalnoLin.LOGGER.error("TalnoLin state was unreadable. A clean state will be used; corrupt data was preserved at {}", corrupt, exception);
            state = new PersistentState();
        }
        // Runs on both a loaded and a fresh state, so callers always get non-null collections and
        // schema version 3.
        normalize();
        return state;
    }

    public synchronized PersistentState state() {
        return state;
    }

    public synchronized void dirty() {
        dirty = true;
        dirtyAt = System.currentTimeMillis();
    }

    public synchronized void tick() {
        // With a debounce of 2000 ms and marks at t=0 and t=1500, the first tick to save is the
        // one at or after t=3500.
        if (dirty && System.currentTimeMillis() - dirtyAt >= ConfigManager.global().saveDebounceMillis) {
            // A failed periodic save is logged and retried on the next tick; the state stays dirty.
            try {
                saveNow();
            } catch (IllegalStateException exception) {
                TalnoLin.LOGGER.error("Periodic TalnoLin save failed; it will be retried", exception);
            }
        }
    }

    public synchronized void saveNow() {
        // When no file exists, even a clean state is written, so the first save always creates
        // state.json.
        if (!dirty && Files.exists(file)) {
            return;
        }
        if (GymService.adventure() != null) {
            // Adventure network data is copied into the player records before serializing, so it
            // lands in the same atomic write.
            GymService.adventure().network.commit(state.players);
        }
        try {
            rotateBackups();
            // Set before serializing so the value is stored in the file; normalize later uses it
            // as a fallback for firstSeenAt.
            state.writtenAt = System.currentTimeMillis();
            ConfigManager.atomicWrite(file, ConfigManager.GSON.toJson(state));
            dirty = false;
        } catch (IOException exception) {
            TalnoLin.LOGGER.error("Unable to atomically save TalnoLin state", exception);
            // The unchecked exception lets callers hold back rewards; dirty stays true, so tick
            // tries again.
            throw new IllegalStateException("Gym state was not committed; rewards must not be released", exception);
        }
    }

    private void rotateBackups() throws IOException {
        if (!Files.exists(file)) {
            return;
        }
        // A retry after a failed write finds bak1 already holding the committed file and rotates
        // nothing, so the older backups are kept.
        Path first = file.resolveSibling("state.json.bak1");
        // Files.mismatch returns -1 only when both files have identical bytes.
        if (Files.exists(first) && Files.mismatch(file, first) == -1) {
            return;
        }
        // With stateBackups = 3 the loop moves bak2 to bak3, then bak1 to bak2, and the copy below
        // refreshes bak1. With a value of 1 or less the loop does not run and only bak1 is
        // overwritten.
        int count = ConfigManager.global().stateBackups;
        for (int i = count - 1; i >= 1; i--) {
            Path from = file.resolveSibling("state.json.bak" + i);
            Path to = file.resolveSibling("state.json.bak" + (i + 1));
            if (Files.exists(from)) {
                Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.copy(file, first, StandardCopyOption.REPLACE_EXISTING);
    }

    private void normalize() {
        // Captured before the version is raised to 3, so the takeover migration below sees the
        // schema the file was written with.
        int previousSchema = state.schemaVersion;
        state.schemaVersion = 3;
        if (state.gyms == null) {
            state.gyms = new LinkedHashMap<>();
        }
        if (state.players == null) {
            state.players = new LinkedHashMap<>();
        }
        // Null entries are dropped so that both passes below can read every gym and player without
        // null checks.
        state.gyms.values().removeIf(java.util.Objects::isNull);
        state.players.values().removeIf(java.util.Objects::isNull);
        java.util.Map<String, Long> recoveredDefenses = new java.util.HashMap<>();
        java.util.Map<String, Long> recoveredStreaks = new java.util.HashMap<>();
        state.gyms.values().forEach(gym -> {
            if (gym.history == null) {
                gym.history = new java.util.ArrayList<>();
            }
            gym.history.removeIf(java.util.Objects::isNull);
            gym.history.forEach(entry -> {
                if (entry.challengerUuid == null) {
                    entry.challengerUuid = "";
                }
                if (entry.challengerName == null) {
                    entry.challengerName = "Unknown";
                }
                if (entry.result == null) {
                    entry.result = "UNKNOWN";
                }
                if (entry.leaderBefore == null) {
                    entry.leaderBefore = "Unknown";
                }
                if (entry.leaderAfter == null) {
                    entry.leaderAfter = "Unknown";
                }
                if (entry.teamFingerprint == null) {
                    entry.teamFingerprint = "";
                }
            });
            if (gym.initialTeam == null) {
                gym.initialTeam = new TeamSnapshot();
            }
            if (gym.defender == null) {
                gym.defender = new DefenderState();
            }
            if (gym.defender.accumulatedBounty == null) {
                gym.defender.accumulatedBounty = new RewardBundle();
            }
            if (gym.defender.recentlyRewardedChallengers == null) {
                gym.defender.recentlyRewardedChallengers = new java.util.HashMap<>();
            }
            gym.defender.accumulatedBounty.normalize();
        });
        state.players.values().forEach(player -> {
            if (player.adventure == null) {
                player.adventure = new dev.talnolin.adventure.AdventurePlayer();
            }
            if (player.lastChallengeAt == null) {
                player.lastChallengeAt = new java.util.HashMap<>();
            }
            if (player.dailyAttempts == null) {
                player.dailyAttempts = new java.util.HashMap<>();
            }
            if (player.pendingRewards == null) {
                player.pendingRewards = new java.util.ArrayList<>();
            }
            if (player.dailyCircuitGyms == null) {
                player.dailyCircuitGyms = new java.util.LinkedHashSet<>();
            }
            if (player.eliteFourRun == null) {
                player.eliteFourRun = new java.util.LinkedHashSet<>();
            }
            if (player.notices == null) player.notices = new java.util.ArrayList<>();
            // Notices are cut to 24 characters of kind and 320 of message, and only the last 50 in
            // the list are kept. With 60 notices, subList(0, 10) is cleared, which removes the
            // first ten.
            player.notices.removeIf(item -> item == null);
            player.notices.forEach(item -> {
                if (item.kind == null || item.kind.isBlank()) item.kind = "INFO";
                if (item.kind.length() > 24) item.kind = item.kind.substring(0, 24);
                if (item.message == null) item.message = "";
                if (item.message.length() > 320) item.message = item.message.substring(0, 320);
            });
            if (player.notices.size() > 50) player.notices.subList(0, player.notices.size() - 50).clear();
            if (player.conqueredGyms == null) {
                player.conqueredGyms = new java.util.LinkedHashSet<>();
            }
            if (player.gymWins == null) {
                player.gymWins = new java.util.HashMap<>();
            }
            if (player.gymLosses == null) {
                player.gymLosses = new java.util.HashMap<>();
            }
            if (player.gymDefenseWins == null) {
                player.gymDefenseWins = new java.util.HashMap<>();
            }
            if (player.firstSeenAt <= 0) {
                // Players missing a first-seen time take the file's last write time, or the
                // current time if the file has none.
                player.firstSeenAt = state.writtenAt > 0 ? state.writtenAt : System.currentTimeMillis();
            }
            if (previousSchema < 3) {
                // Applied only to data from schema 1 or 2, where every stored win is counted as a
                // takeover.
                player.takeovers = Math.max(player.takeovers, player.wins);
            }
            // These clamps only ever raise values. With 4 wins, 3 losses and 5 challenges started,
            // challengesStarted becomes 7.
            player.challengesStarted = Math.max(player.challengesStarted, player.wins + player.losses);
            player.currentWinStreak = Math.max(0, player.currentWinStreak);
            player.bestWinStreak = Math.max(player.currentWinStreak, player.bestWinStreak);
            player.flawlessWins = Math.max(0, player.flawlessWins);
            player.featuredWins = Math.max(0, player.featuredWins);
            player.eliteFourCompletions = Math.max(0, player.eliteFourCompletions);
            player.eliteFourLosses = Math.max(0, player.eliteFourLosses);
            player.eliteFourBestStage = Math.max(0, player.eliteFourBestStage);
        });
        // This second pass runs after every player has a non-null conqueredGyms set, so it can add
        // to those sets directly.
        state.gyms.values().forEach(gym -> {
            if (gym.history != null) {
                gym.history.stream().filter(entry -> entry != null && "VICTORY".equals(entry.result))
                        .forEach(entry -> {
                    PlayerRecord winner = state.players.get(entry.challengerUuid);
                    if (winner != null) {
                        // Only history entries with the result VICTORY count, and winners missing
                        // from the player map are skipped.
                        winner.conqueredGyms.add(gym.gymId);
                    }
                });
            }
            if (gym.defender != null && !gym.defender.initial && gym.defender.ownerUuid != null) {
                // Owners of non-initial defenders are summed across all the gyms they hold.
                // Holding gym A with 5 lifetime defenses and gym B with 3 gives 8, while streaks
                // of 2 and 4 give a best of 4.
                recoveredDefenses.merge(gym.defender.ownerUuid, gym.defender.lifetimeDefenseWins, Long::sum);
                recoveredStreaks.merge(gym.defender.ownerUuid, (long)gym.defender.currentStreak, Math::max);
            }
        });
        recoveredDefenses.forEach((uuid, wins) -> {
            PlayerRecord owner = state.players.get(uuid);
            if (owner != null) {
                // Taking the maximum keeps a stored count that is already higher than the
                // recovered value.
                owner.defenseWins = Math.max(owner.defenseWins, wins);
                owner.bestDefenseStreak = Math.max(owner.bestDefenseStreak, recoveredStreaks.getOrDefault(uuid, 0L));
            }
        });
    }
}
