/*
 * Runs the gym "adventure" layer on top of the base gym service. It loads and checks content.json
 * into a config and keeps per-server state in runtime.json. It gates challenges by discovery,
 * prerequisites, trials, traveling events and active runs, and builds Encounter records for
 * rematch, trial and gauntlet battles. Battle outcomes come back through specialResult or
 * normalResult, which update player progress, medals, analytics and season scores. Every reload
 * stamps a SHA-256 revision of the config into trials, runs and encounters, so progress or results
 * made under older content are reset or refused. Rewards are queued as receipts with fixed ids,
 * and commit persists both stores.
 */
package dev.talnolin.adventure;

import static dev.talnolin.adventure.AdventureConfig.require;

import com.pixelmonmod.pixelmon.api.battles.BattleResults;
import com.pixelmonmod.pixelmon.api.storage.StorageProxy;

import dev.talnolin.TalnoLin;
import dev.talnolin.config.ConfigManager;
import dev.talnolin.config.GymConfig;
import dev.talnolin.config.RewardBundle;
import dev.talnolin.integration.PixelmonBridge;
import dev.talnolin.model.ChallengeSession;
import dev.talnolin.model.PlayerRecord;
import dev.talnolin.model.PokemonSnapshot;
import dev.talnolin.model.RewardReceipt;
import dev.talnolin.service.GymService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

public final class AdventureService {
    private final MinecraftServer server;
    /**
     * Directory holding content.json, runtime.json and its .bak copy, examples.json and
     * network.json.
     */
    private final Path root = ConfigManager.root().resolve("adventure");
    private AdventureConfig config = new AdventureConfig();
    private AdventureData data = new AdventureData();
    /**
     * Stays empty until the first successful load; trial, gauntletBattle and specialResult compare
     * stored revisions against it.
     */
    private String revision = "";
    /**
     * Counts tick calls and drives the schedules in tickInternal; load also treats zero as "before
     * the first tick".
     */
    private int ticks;
    public final NetworkProgress network;
    public final AdventureAdmin admin;
    public final AdventureWorld world;
    /**
     * Time of the last logged tick failure, used to log at most one error per minute.
     */
    private long lastTickError;

    public AdventureService(MinecraftServer server) {
        this.server = server;
        // load runs before network, admin and world are assigned, so world is still null here; a
        // failed load makes construction throw.
        load();
        network = new NetworkProgress(root.resolve("network.json"));
        admin = new AdventureAdmin(this);
        world = new AdventureWorld(this);
    }

    public AdventureConfig config() { return config; }

    public AdventureData data() { return data; }

    public String revision() { return revision; }

    /**
     * Re-reads content.json; config and revision are swapped in only after validate and
     * validateReferences pass, and any failure is rethrown wrapped in IllegalStateException.
     */
    public void load() {
        try {
            Files.createDirectories(root);
            var file = root.resolve("content.json");
            // On first start a default config is written so the read below always finds a file.
            if (!Files.exists(file)) ConfigManager.atomicWrite(file, ConfigManager.GSON.toJson(new AdventureConfig()));
            var next = ConfigManager.GSON.fromJson(Files.readString(file), AdventureConfig.class).validate();
            validateReferences(next);
            this.config = next;
            // Hashes the re-serialized config rather than the file text, so whitespace-only edits
            // to content.json keep the same revision.
            this.revision = digest(ConfigManager.GSON.toJson(config));
            var state = root.resolve("runtime.json");
            // Runtime state is only read before the first tick; later reloads keep the in-memory data.
            if (ticks == 0 && Files.exists(state)) {
                data = ConfigManager.GSON.fromJson(Files.readString(state), AdventureData.class);
                if (data == null || data.schemaVersion != 1) throw new IllegalArgumentException("Invalid adventure runtime");
            }
            writeExamples();
            // The null check skips this during the constructor's first load, when world does not
            // exist yet.
            if (world != null) world.invalidate();
        } catch (Exception error) { throw new IllegalStateException("Adventure configuration failed validation; previous files were preserved", error); }
    }

    /**
     * Every gym id the content refers to (gym keys, prerequisites, trainer trial steps, route
     * endpoints, gauntlet nodes and events) must resolve through requireGym; the first unknown id
     * throws IllegalArgumentException with that id.
     */
    public void validateReferences(AdventureConfig content) {
        content.gyms.forEach((id, g) -> { requireGym(id); if (g.requires == null || g.requires.size() > 128) throw new IllegalArgumentException("Invalid prerequisite list"); g.requires.forEach(AdventureService::requireGym); g.trial.steps.stream().filter(s -> s.kind.equals("TRAINER")).forEach(s -> requireGym(s.gym)); });
        content.regions.values().forEach(r -> r.routes.forEach(e -> { requireGym(e.from); requireGym(e.to); }));
        content.gauntlets.values().forEach(g -> g.nodes.values().forEach(n -> requireGym(n.gym)));
        content.events.values().forEach(e -> requireGym(e.gym));
    }

    /**
     * Validates before writing, so content.json only ever receives content that passed both
     * checks; the following load recomputes the revision, which resets in-progress trials and
     * blocks runs started under the old one.
     */
    public void publish(AdventureConfig value) throws Exception {
        value.validate(); validateReferences(value); ConfigManager.atomicWrite(root.resolve("content.json"), ConfigManager.GSON.toJson(value)); load();
    }

    public void save() {
        try {
            var p = root.resolve("runtime.json");
            // Keeps the previous runtime file as runtime.json.bak before the atomic overwrite.
            if (Files.exists(p)) Files.copy(p, p.resolveSibling("runtime.json.bak"), StandardCopyOption.REPLACE_EXISTING);
            ConfigManager.atomicWrite(p, ConfigManager.GSON.toJson(data));
        } catch (Exception e) { throw new IllegalStateException("Adventure runtime could not be saved", e); }
    }

    /**
     * Saves runtime data before releasing network profiles for every loaded player record.
     */
    public void stop() { save(); network.close(GymService.state().players); }

    /**
     * Tries to claim the shared network profile; a non-null result replaces the local record under
     * its uuid. On failure the player is warned and logged, and gyms stay blocked through
     * access().
     */
    public void login(ServerPlayer player) {
        var local = GymService.player(player);
        try {
            var loaded = network.acquire(player.getUUID().toString(), local);
            if (loaded != null) GymService.state().players.put(loaded.uuid, loaded);
        }
        catch (Exception e) { tell(player, "Network profile is locked or unavailable. Gym progress and rewards are blocked; reconnect after the other session ends."); TalnoLin.LOGGER.warn("Gym network profile unavailable for {}", player.getUUID()); }
        // Runs even after a failed acquire so the player's adventure object always exists.
        progress(player);
    }

    public void logout(ServerPlayer player) { network.release(player.getUUID().toString(), GymService.player(player)); admin.forget(player.getUUID()); }

    /**
     * An empty string means allowed; every caller tests the result with isBlank and shows it as
     * the refusal text.
     */
    public String access(ServerPlayer player) { return network.allowed(player.getUUID().toString()) ? "" : "Your shared gym profile is not owned by this server. Reconnect before using gyms."; }

    public AdventurePlayer progress(ServerPlayer player) { return progress(GymService.player(player)); }

    /**
     * Lazily creates the adventure sub-record on first use, so callers never see null.
     */
    public static AdventurePlayer progress(PlayerRecord player) {
        if (player.adventure == null) player.adventure = new AdventurePlayer();
        return player.adventure;
    }

    /**
     * Saves gym progress first, then adventure runtime data.
     */
    public void commit() { GymService.saveProgress(); save(); }

    /**
     * Swallows runtime errors so adventure work never stops the caller. Logging is throttled:
     * errors at 0 s and 30 s log once, and another at 61 s logs again.
     */
    public void tick() {
        try { tickInternal(); }
        catch (RuntimeException error) {
            if (System.currentTimeMillis() - lastTickError > 60_000L) {
                lastTickError = System.currentTimeMillis();
                TalnoLin.LOGGER.error("Optional gym adventure work was deferred after an error", error);
            }
        }
    }

    /**
     * Heartbeat runs every 400th call even while disabled. Admin and world work and the player
     * loop run every 20th call. Because the disabled return comes first, season closing and saving
     * (every 200th call) never run while adventure is off.
     */
    private void tickInternal() {
        ticks++;
        if (ticks % 400 == 0) network.heartbeat(GymService.state().players);
        if (ticks % 20 != 0) return;
        admin.tick(); world.tick();
        if (!config.enabled) return;
        for (var player : server.getPlayerList().getPlayers()) {
            if (!network.allowed(player.getUUID().toString())) continue;
            var p = progress(player); boolean changed = discover(player);
            // A run expires when its gauntlet was removed or its time passed. With minutes=30, a
            // run started 31 minutes ago gives 1,860,000 > 1,800,000 and is cleared.
            // Short-circuiting means gauntlet() is only called for ids still in the config.
            if (p.run != null && (!config.gauntlets.containsKey(p.run.id) || System.currentTimeMillis() - p.run.startedAt > gauntlet(p.run.id).minutes * 60_000L)) { p.run = null; changed = true; tell(player, "Your gauntlet run expired."); }
            // discover already saves its own changes; this covers an expired run.
            if (changed) GymService.saveProgress();
        }
        if (ticks % 200 == 0) { closeSeasons(); save(); }
    }

    public boolean discover(ServerPlayer player) {
        if (!config.enabled || !access(player).isBlank()) return false;
        boolean changed = false;
        // Set.add returns true only for a new id, so each gym is announced once per player.
        for (var id : world.discoverable(player)) if (progress(player).discovered.add(id)) { changed = true; tell(player, "Discovered " + requireGym(id).displayName + "!"); }
        if (changed) GymService.saveProgress();
        return changed;
    }

    public boolean visible(ServerPlayer player, String gym) {
        // Gyms without an adventure entry, and every gym while adventure is disabled, count as
        // visible.
        var g = config.gyms.get(gym); return !config.enabled || g == null || g.visibility.equals("VISIBLE") || progress(player).discovered.contains(gym) || GymService.player(player).conqueredGyms.contains(gym);
    }

    /**
     * Returns the first blocking message, or "" when the challenge may start. Checks run in order:
     * network ownership, visibility, prerequisites, trial, exclusive event, active gauntlet. The
     * last two also apply to gyms without an adventure entry.
     */
    public String gate(ServerPlayer player, GymConfig gym) {
        var access = access(player); if (!access.isBlank()) return access;
        if (!config.enabled) return "";
        var g = config.gyms.get(gym.id);
        if (g != null) {
            var p = progress(player);
            if (!g.visibility.equals("VISIBLE") && !p.discovered.contains(gym.id) && !GymService.player(player).conqueredGyms.contains(gym.id)) return "Discover this gym before challenging it.";
            // containsAll on an empty prerequisite list passes.
            if (!GymService.player(player).conqueredGyms.containsAll(g.requires)) return "Complete this route's prerequisite gyms first.";
            if (g.trial.enabled && !trialComplete(player, gym.id)) return "Complete the gym's puzzle/trial first.";
        }
        var eventGate = eventGate(gym.id); if (!eventGate.isBlank()) return eventGate;
        if (progress(player).run != null) return "Finish or abandon your active trainer gauntlet before starting another gym.";
        return "";
    }

    /**
     * Each enabled exclusive event tied to the gym must have a runtime entry that is ACTIVE and
     * not past its end. If several events target one gym, any one failing blocks it.
     */
    private String eventGate(String gymId) {
        for (var entry : config.events.entrySet()) if (entry.getValue().enabled && entry.getValue().exclusiveGym && entry.getValue().gym.equals(gymId)) {
            var event = data.events.get(entry.getKey());
            if (event == null || !event.status.equals("ACTIVE") || System.currentTimeMillis() >= event.end) return "This traveling gym is not currently available.";
        }
        return "";
    }

    /**
     * Checks run in this order: enabled, event, tier, badge, thresholds, no active run, cooldown.
     * The cooldown is only checked here; specialResult stamps it on a win.
     */
    public Encounter rematch(ServerPlayer player, String gym, String tier) {
        enabled(player); require(eventGate(gym).isBlank(), eventGate(gym));
        var g = config.gyms.get(gym); if (g == null) throw new IllegalArgumentException("No rematches at this gym");
        var t = g.rematches.stream().filter(v -> v.id.equals(tier)).findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown tier"));
        var record = GymService.player(player); var p = progress(player); String key = gym + ":" + tier;
        require(record.conqueredGyms.contains(gym), "Earn this gym's badge first");
        // Both the qualifying badge count and the League completion count must meet the tier's
        // minimums.
        require(GymService.qualifyingBadgeCount(record) >= t.requiredBadges && record.eliteFourCompletions >= t.requiredChampionCompletions, "This rematch requires more badges or League completions");
        require(p.run == null, "Finish your gauntlet first");
        // The cooldown key takes the form "tier:boulder:gold", matching the stamp written in
        // specialResult.
        cooldown(p, "tier:" + key, t.cooldownSeconds); tell(player, t.dialogue);
        return new Encounter("REMATCH", gym, tier, gym, t.team, t.maximumLevel, false, false, revision);
    }

    /**
     * Allowed only when the current trial step is a TRAINER step. The battle uses step.gym, which
     * can differ from the trial's gym, and the encounter key is step.id so specialResult advances
     * only if that step is still current.
     */
    public Encounter trialTrainer(ServerPlayer player, String gym) {
        require(progress(player).run == null, "Finish your trainer gauntlet first");
        enabled(player); var g = config.gyms.get(gym); require(g != null && g.trial.enabled, "No trial configured");
        // trial() may first reset the step to 0 when the revision changed or the window expired.
        var p = trial(player, gym); require(p.step < g.trial.steps.size(), "Trial already complete");
        var step = g.trial.steps.get(p.step); require(step.kind.equals("TRAINER"), "Current trial step is not a trainer");
        require(nearGym(player, gym, 64), "Visit the gym to complete its trial");
        return new Encounter("TRIAL", gym, step.id, step.gym, step.team, step.maximumLevel, false, false, revision);
    }

    /**
     * Handles QUIZ and KEY steps only; SWITCH and TRAINER steps are refused with a hint. Success
     * advances one step and commits.
     */
    public void answer(ServerPlayer player, String gym, String answer) {
        enabled(player); var g = config.gyms.get(gym); require(g != null && g.trial.enabled, "No trial");
        var p = trial(player, gym); require(p.step < g.trial.steps.size(), "Trial complete");
        var step = g.trial.steps.get(p.step); require(nearGym(player, gym, 64), "Visit the gym to answer its trial");
        if (step.kind.equals("QUIZ")) {
            // Compares SHA-256 hex digests with MessageDigest.isEqual; the match is exact and
            // case-sensitive.
            if (!constantEquals(answer, step.answer)) {
                // Commits before throwing so a reset caused by a mistake is persisted.
                if (g.trial.resetOnMistake) p.step = 0; commit();
                throw new IllegalArgumentException("Incorrect answer. " + (g.trial.resetOnMistake ? "The trial was reset." : "Try again."));
            }
        } else if (step.kind.equals("KEY")) {
            // An id that resolves to air is rejected before any counting.
            var item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(step.item)); require(item != Items.AIR, "Missing key item");
            int found = 0;
            // Counts matching stacks across the main inventory list only.
            for (var stack : player.getInventory().items) if (stack.is(item)) found += stack.getCount();
            require(found >= step.count, "You do not have the required key items");
            if (step.consumeKey) {
                // Removes exactly step.count across stacks in order. With count 5 and stacks of 3
                // and 4, it takes 3 and then 2, leaving 2.
                int remaining = step.count;
                for (var stack : player.getInventory().items) {
                    if (!stack.is(item)) continue;
                    int take = Math.min(remaining, stack.getCount()); stack.shrink(take); remaining -= take;
                    if (remaining == 0) break;
                }
                player.getInventory().setChanged();
            }
        } else throw new IllegalArgumentException("Interact with the marked switch or defeat its trainer");
        p.step++; commit(); tell(player, p.step == g.trial.steps.size() ? "Trial complete. The gym leader is unlocked!" : "Trial advanced.");
    }

    /**
     * Ignored while disabled, without profile access, or during an active challenge. The first
     * SWITCH step matching the block decides and ends the scan: the current step advances, any
     * other step resets progress when resetOnMistake is set, and otherwise nothing changes.
     */
    public void interact(ServerPlayer player, BlockPos pos) {
        if (!config.enabled || !access(player).isBlank() || GymService.challenges().hasActive(player.getUUID())) return;
        for (var entry : config.gyms.entrySet()) {
            var gym = entry.getKey(); var g = entry.getValue(); if (!g.trial.enabled || g.trial.steps.isEmpty()) continue;
            // trial() is called for every gym with steps, so expired progress is reset here too.
            var p = trial(player, gym); if (p.step >= g.trial.steps.size()) continue;
            for (int i = 0; i < g.trial.steps.size(); i++) {
                var s = g.trial.steps.get(i);
                if (!s.kind.equals("SWITCH") || !world.matchesSwitch(player, gym, s, pos)) continue;
                if (i == p.step) { p.step++; commit(); tell(player, p.step == g.trial.steps.size() ? "The gym trial is complete!" : "Switch activated: " + p.step + "/" + g.trial.steps.size()); }
                else if (g.trial.resetOnMistake) { p.step = 0; commit(); tell(player, "Wrong switch. Trial reset."); }
                return;
            }
        }
    }

    public boolean trialComplete(ServerPlayer player, String gym) {
        // A trial with no steps counts as complete, since 0 >= 0.
        var g = config.gyms.get(gym); return g == null || !g.trial.enabled || trial(player, gym).step >= g.trial.steps.size();
    }

    /**
     * Creates progress on demand and resets it when the revision differs or the window has lapsed.
     * The window is set only at reset: validMinutes=15 gives now+900,000 ms, and advancing steps
     * does not extend it. The gym must exist in config.gyms, because a reset reads its trial
     * settings.
     */
    public AdventurePlayer.TrialProgress trial(ServerPlayer player, String gym) {
        var p = progress(player).trials.computeIfAbsent(gym, k -> new AdventurePlayer.TrialProgress());
        if (!revision.equals(p.revision) || p.expiresAt < System.currentTimeMillis()) {
            p.step = 0; p.revision = revision; p.expiresAt = System.currentTimeMillis() + config.gyms.get(gym).trial.validMinutes * 60_000L;
        }
        return p;
    }

    /**
     * The cooldown must pass before the run is created. The run starts at g.start, is stamped with
     * the current revision, and snapshots the party as the baseline for healing checks.
     */
    public void startGauntlet(ServerPlayer player, String id) {
        enabled(player); var g = gauntlet(id); require(g.enabled, "Gauntlet disabled");
        var p = progress(player); require(p.run == null, "An adventure run is already active");
        require(!GymService.challenges().hasActive(player.getUUID()), "Finish your battle first");
        cooldown(p, "gauntlet:" + id, g.cooldownSeconds);
        var run = new AdventurePlayer.Run(); run.id = id; run.node = g.start; run.startedAt = System.currentTimeMillis(); run.revision = revision;
        rememberParty(player, run); p.run = run; commit();
    }

    /**
     * Clears the run without stamping a cooldown.
     */
    public void abandon(ServerPlayer player) { enabled(player); require(!GymService.challenges().hasActive(player.getUUID()), "Finish the active battle first"); progress(player).run = null; commit(); }

    public void choose(ServerPlayer player, String next) {
        enabled(player); var run = progress(player).run; require(run != null && run.awaitingChoice, "No route choice is pending");
        // The chosen node must be listed in the current node's next list.
        var g = gauntlet(run.id); require(g.nodes.get(run.node).next.contains(next), "That branch is not available");
        run.node = next; run.awaitingChoice = false; commit();
    }

    /**
     * Refuses runs from an older revision, changed parties when lockParty is set, and external
     * healing. Recorded health 40 against current 55 fails. A Pokémon with no record uses
     * Integer.MAX_VALUE and passes. Nodes with healBefore skip these checks.
     */
    public Encounter gauntletBattle(ServerPlayer player) {
        enabled(player); var run = progress(player).run; require(run != null && !run.awaitingChoice, "Start a run or choose your next route");
        var g = gauntlet(run.id); require(g.enabled && revision.equals(run.revision), "Gauntlet configuration changed; abandon and start again");
        var party = StorageProxy.getPartyNow(player); var ids = party.getTeam().stream().map(p->p.getUUID().toString()).toList();
        require(!g.lockParty || ids.equals(run.teamIds), "Party substitutions are disabled for this run");
        var node = g.nodes.get(run.node);
        if (!g.allowExternalHealing && !node.healBefore) for (var pokemon : party.getTeam()) {
            var id = pokemon.getUUID().toString(); require(pokemon.getHealth() <= run.health.getOrDefault(id, Integer.MAX_VALUE), "External healing is disabled for this route");
            var pp = run.pp.get(id);
            // PP is checked slot by slot over the shorter of the recorded and current movesets,
            // and empty slots are skipped.
            if (pp != null) for (int i=0;i<Math.min(pp.size(), pokemon.getMoveset().size());i++) if (pokemon.getMoveset().get(i)!=null) require(pokemon.getMoveset().get(i).getPP() <= pp.get(i), "External PP recovery is disabled for this route");
        }
        return new Encounter("GAUNTLET", run.id, run.node, node.gym, node.team, node.maximumLevel, node.healBefore, false, revision);
    }

    /**
     * Records team order, health and per-slot PP, with empty slots stored as 0. It is called at
     * run start, after each win and after a checkpoint heal.
     */
    private void rememberParty(ServerPlayer player, AdventurePlayer.Run run) {
        var party = StorageProxy.getPartyNow(player); run.teamIds = party.getTeam().stream().map(pokemon -> pokemon.getUUID().toString()).toList(); run.health.clear(); run.pp.clear();
        for (var p : party.getTeam()) { run.health.put(p.getUUID().toString(), p.getHealth()); run.pp.put(p.getUUID().toString(), p.getMoveset().stream().map(a->a==null?0:a.getPP()).toList()); }
    }

    /**
     * A win needs a VICTORY result and a normal ending. Results are dropped without analytics or
     * commit when access, the enabled flag or the revision no longer match the encounter.
     */
    public void specialResult(ChallengeSession session, ServerPlayer player, BattleResults result, boolean abnormal) {
        var encounter = session.adventure; boolean win = !abnormal && result == BattleResults.VICTORY;
        if (!access(player).isBlank() || !config.enabled || !revision.equals(encounter.revision())) { tell(player, "Adventure result was not awarded because its profile or configuration changed."); return; }
        var p = progress(player); turns(session);
        if (encounter.kind().equals("REMATCH")) {
            // A matching revision means the config is unchanged, so the tier still exists.
            var t = config.gyms.get(encounter.id()).rematches.stream().filter(v -> v.id.equals(encounter.key())).findFirst().orElseThrow(); String key = encounter.id()+":"+t.id;
            if (win) {
                boolean first = p.completedTiers.add(key); p.cooldowns.put("tier:"+key, System.currentTimeMillis());
                // With rewardOnce the key ends in "once", so award's fixed receipt id blocks
                // repeats; otherwise the session id makes each win distinct.
                if (first || !t.rewardOnce) award(player, "tier:"+key+":"+(t.rewardOnce?"once":session.id), encounter.gym(), "champion_rematch", t.reward);
                medals(session, player, true);
            }
        } else if (encounter.kind().equals("TRIAL")) {
            var progress = trial(player, encounter.id()); var steps = config.gyms.get(encounter.id()).trial.steps;
            // Advances only on a win and only if the battled step is still the current one; the
            // change is saved by the commit below.
            if (win && progress.step < steps.size() && steps.get(progress.step).id.equals(encounter.key())) progress.step++;
        } else if (encounter.kind().equals("GAUNTLET")) {
            // A result for another run or node returns early, without analytics or commit.
            var run = p.run; if (run==null || !run.id.equals(encounter.id()) || !run.node.equals(encounter.key())) return;
            var g = gauntlet(run.id); var node = g.nodes.get(run.node);
            if (win) {
                // The key includes startedAt, so each new run can earn node rewards again, but
                // only once per node per run.
                if (run.cleared.add(run.node)) award(player, "route-node:"+run.id+":"+run.startedAt+":"+run.node, node.gym, "gauntlet_node", node.reward);
                // Re-snapshots the party so damage taken in this battle becomes the new healing
                // baseline.
                rememberParty(player, run); if (node.checkpoint) run.checkpoint = run.node;
                // A node with no next entries ends the gauntlet, stamps its cooldown and clears
                // the run.
                if (node.next.isEmpty()) {
                    boolean first = p.completedGauntlets.add(run.id); if (first || !g.rewardOnce) award(player, "route:"+run.id+":"+(g.rewardOnce?"once":run.startedAt), node.gym, "gauntlet_complete", g.reward);
                    p.cooldowns.put("gauntlet:"+run.id, System.currentTimeMillis()); p.run = null; tell(player, "Gauntlet complete!");
                } else { run.awaitingChoice = true; tell(player, "Trainer defeated. Choose your next route in the adventure menu."); }
            } else if (!g.resetOnLoss && !run.checkpoint.isBlank()) { run.node = run.checkpoint; run.awaitingChoice = true; StorageProxy.getPartyNow(player).heal(); rememberParty(player, run); tell(player, "Returned to your last checkpoint. Choose a route when ready."); }
            else { p.run = null; tell(player, "Your trainer gauntlet run ended."); }
        }
        // Records analytics and commits, then calls GymService.claim.
        analytics(session, player, win); commit(); GymService.claim(player, false);
        if (!win) tell(player, abnormal ? "Adventure battle interrupted; no victory rewards were issued." : "Adventure battle ended without a victory.");
    }

    /**
     * Analytics are recorded even while adventure is disabled. The method ends with save() of
     * runtime data rather than commit().
     */
    public void normalResult(ChallengeSession session, ServerPlayer player, BattleResults result) {
        boolean win = result == BattleResults.VICTORY; analytics(session, player, win);
        if (!config.enabled) return;
        var p = progress(player); p.discovered.add(session.gymId);
        if (win) {
            // A badge record is created only for a first clear: no stored badge and the gym not
            // yet conquered.
            if (!p.badges.containsKey(session.gymId) && !GymService.player(player).conqueredGyms.contains(session.gymId)) {
                var gym = requireGym(session.gymId); var badge = new AdventurePlayer.Badge(); badge.at = System.currentTimeMillis();
                badge.leader = GymService.runtime(gym.id).map(r->r.defender.ownerName).orElse(""); badge.badge = gym.fixed.badgeName; badge.item = gym.badgeItem;
                // Snapshots the team as it entered the battle, with the first field left empty.
                badge.team = session.enteringTeam.pokemon.stream().map(s -> new PokemonSnapshot("", s.dex, s.species, s.form, s.level, s.shiny, s.legendary, s.heldItem)).toList();
                p.badges.put(gym.id, badge);
            }
            medals(session, player, false);
        }
        scoreSeason(session, player, win); save();
    }

    /**
     * Uses the adventure id for special battles and the session gym otherwise. FLAWLESS means the
     * number of able Pokémon now is at least the entering team size. A medal already earned is
     * skipped, so each is awarded once.
     */
    private void medals(ChallengeSession session, ServerPlayer player, boolean rematch) {
        String gym = session.adventure == null ? session.gymId : session.adventure.id();
        var definition = config.gyms.get(gym); if (definition == null) return;
        boolean flawless = StorageProxy.getPartyNow(player).countAblePokemon() >= session.enteringTeam.pokemon.size();
        for (var medal : definition.mastery) {
            String key = gym+":"+medal.id; if (progress(player).medals.contains(key)) continue;
            boolean matched = switch (medal.kind) {
                case "FLAWLESS" -> flawless;
                // Sessions without a controller report 0 turns and never qualify.
                case "TURN_LIMIT" -> turns(session)>0 && turns(session)<=medal.turnLimit;
                case "REMATCH" -> rematch;
                case "MONOTYPE" -> {
                    var party = PixelmonBridge.restore(session.enteringTeam, server.registryAccess(), false);
                    // Intersects each party member's type keys. Types {A,B} and {A,C} leave {A}.
                    // An empty party leaves common null, which fails.
                    Set<String> common = null; for (var mon : party) { Set<String> types = new HashSet<>(); mon.getTypes().forEach(t -> types.add(t.unwrapKey().map(k -> k.location().toString()).orElse(""))); if (common == null) common = types; else common.retainAll(types); }
                    // A blank medal type accepts any shared type.
                    yield common != null && !common.isEmpty() && (medal.type.isBlank() || common.contains(medal.type));
                }
                default -> false;
            };
            if (matched) { progress(player).medals.add(key); award(player, "medal:"+key, gym, "mastery_medal", medal.reward); tell(player, "Mastery medal earned: " + medal.name); }
        }
    }

    private void analytics(ChallengeSession s, ServerPlayer p, boolean win) {
        // Counters are kept per session gym id.
        var a = data.analytics.computeIfAbsent(s.gymId, k -> new AdventureData.Analytics()); a.battles++; if (win) a.wins++; else a.losses++;
        // Negative elapsed time is clamped to 0.
        a.totalTurns += turns(s); a.totalMillis += Math.max(0, System.currentTimeMillis()-s.startedAt);
        // Species counts are capped at 1024 distinct keys; species already present keep counting.
        s.enteringTeam.pokemon.forEach(mon -> { if (a.species.size()<1024 || a.species.containsKey(mon.species)) a.species.merge(mon.species, 1L, Long::sum); });
        a.badgeBands.merge(String.valueOf(GymService.qualifyingBadgeCount(GymService.player(p))), 1L, Long::sum);
    }

    /**
     * Only enabled seasons count, and only when the session started inside the season, ends before
     * endsAt and lasted at least minimumSeconds. Losses always count. Wins are capped per gym per
     * UTC day through keys like "D:boulder", where D is days since the epoch.
     */
    private void scoreSeason(ChallengeSession session, ServerPlayer player, boolean win) {
        long now = System.currentTimeMillis();
        for (var e : config.seasons.entrySet()) {
            var s = e.getValue(); if (!s.enabled || session.startedAt < s.startsAt || now >= s.endsAt || now-session.startedAt < s.minimumSeconds*1000L) continue;
            var score = progress(player).seasons.computeIfAbsent(e.getKey(), k -> new AdventurePlayer.SeasonScore());
            if (!win) { score.losses++; continue; }
            String key = (now/86_400_000L)+":"+session.gymId; int count=score.daily.getOrDefault(key,0);
            if (count >= s.maximumScoringWinsPerGymPerDay) continue;
            // Drops every key not from the current day, so the map holds one day at a time.
            score.daily.put(key, count+1); score.daily.keySet().removeIf(k->!k.startsWith((now/86_400_000L)+":"));
            score.wins++; score.points += s.pointsPerWin; score.turns += turns(session);
        }
    }

    /**
     * Archives each ended season once. The definition is deep-copied through JSON so later config
     * edits do not change the archive. Standings are computed before the archive exists, so they
     * come from live data, and the network may replace the archive.
     */
    private void closeSeasons() {
        for (var entry : config.seasons.entrySet()) {
            var s = entry.getValue(); if (!s.enabled || System.currentTimeMillis()<s.endsAt || data.archives.containsKey(entry.getKey())) continue;
            var archive = new AdventureData.Archive(); archive.closedAt=s.endsAt; archive.definition = ConfigManager.GSON.fromJson(ConfigManager.GSON.toJson(s), AdventureConfig.Season.class); archive.standings = standings(entry.getKey());
            if (network.enabled()) archive = network.freezeSeason(entry.getKey(), archive);
            data.archives.put(entry.getKey(), archive);
        }
    }

    public List<AdventureData.Standing> standings(String id) {
        // Prefers archived standings, then network standings, then a scan of locally loaded
        // players.
        var old=data.archives.get(id); if (old!=null) return old.standings; if (network.enabled()) return network.standings(id);
        var list=new ArrayList<AdventureData.Standing>();
        for (var p:GymService.state().players.values()){var score=progress(p).seasons.get(id); if(score==null)continue; var s=new AdventureData.Standing(); s.uuid=p.uuid; s.name=p.lastName; s.points=score.points; s.wins=score.wins; s.losses=score.losses; list.add(s);}
        return rank(list);
    }

    public static List<AdventureData.Standing> rank(List<AdventureData.Standing> list) {
        // Sorts by points descending, then wins descending, then uuid. With A (10 points, 3 wins)
        // and B (10 points, 5 wins), B ranks 1. Ties still get distinct ranks.
        list.sort(Comparator.comparingLong((AdventureData.Standing s) -> s.points).reversed().thenComparing(Comparator.comparingLong((AdventureData.Standing s)->s.wins).reversed()).thenComparing(s->s.uuid));
        for(int i=0;i<list.size();i++) list.get(i).rank=i+1; return list;
    }

    public void claimSeason(ServerPlayer player, String id) {
        // Closes seasons first so a season that has just ended can be claimed right away.
        enabled(player); closeSeasons(); var s=season(id); require(s!=null && data.archives.containsKey(id), "Season has not ended");
        var standing=standings(id).stream().filter(v->v.uuid.equals(player.getUUID().toString())).findFirst().orElseThrow(() -> new IllegalArgumentException("No score in this season"));
        // Prizes are keyed by index. maximumRank 0 means no rank limit, and the claimed-set add
        // makes each prize claimable once.
        for (int i=0;i<s.prizes.size();i++) { var prize=s.prizes.get(i); String key=id+":"+i; if(standing.points>=prize.minimumScore && (prize.maximumRank==0 || standing.rank<=prize.maximumRank) && progress(player).claimedSeasonPrizes.add(key)) award(player,"season:"+key,"season","season_prize",prize.reward);}
        commit(); GymService.claim(player,false);
    }

    public void award(ServerPlayer player, String key, String gym, String reason, RewardBundle reward) {
        // Empty bundles are skipped. The receipt id is a name-based UUID of the player uuid plus
        // key, so the same key always yields the same id and a duplicate is not queued twice.
        if (reward.isEmpty()) return; var receipt=new RewardReceipt(gym, reason, reward); receipt.id=UUID.nameUUIDFromBytes((player.getUUID()+":"+key).getBytes(StandardCharsets.UTF_8)).toString();
        if (GymService.player(player).pendingRewards.stream().noneMatch(r->r.id.equals(receipt.id))) GymService.player(player).pendingRewards.add(receipt);
    }

    /**
     * An archived definition wins over the live config, so ended seasons keep their terms.
     */
    public AdventureConfig.Season season(String id) { var archive=data.archives.get(id); return archive == null || archive.definition == null ? config.seasons.get(id) : archive.definition; }

    public Set<String> seasonIds() {
        // Live season ids come first in config order, followed by archive-only ids, without
        // duplicates.
        var ids=new java.util.LinkedHashSet<>(config.seasons.keySet()); ids.addAll(data.archives.keySet()); return ids;
    }

    public void delivery(ServerPlayer player, RewardReceipt receipt, String status) {
        // Updates the entry for this receipt id or appends a new one.
        var entry=data.deliveries.stream().filter(d->d.receipt.equals(receipt.id)).findFirst().orElseGet(() -> { var d=new AdventureData.Delivery(); d.receipt=receipt.id; data.deliveries.add(d); return d; });
        entry.uuid=player.getUUID().toString(); entry.gym=receipt.gymId; entry.reason=receipt.reason; entry.reward=ConfigManager.GSON.toJson(receipt.reward); entry.status=status; entry.at=System.currentTimeMillis();
        // Keeps at most 10,000 entries by dropping the oldest, and saves on every call.
        if (data.deliveries.size()>10_000) data.deliveries.removeFirst(); save();
    }

    /**
     * A missing stamp reads as 0 and passes. With 300 seconds, at least 300,000 ms must have
     * passed since the stamp.
     */
    private void cooldown(AdventurePlayer p, String key, int seconds) { require(System.currentTimeMillis()-p.cooldowns.getOrDefault(key, 0L) >= seconds*1000L, "This encounter is on cooldown"); }
    private void enabled(ServerPlayer player) { require(config.enabled, "Adventure features are disabled by this server"); require(access(player).isBlank(), access(player)); }
    private AdventureConfig.Gauntlet gauntlet(String id) { var g=config.gauntlets.get(id); if (g==null) throw new IllegalArgumentException("Unknown gauntlet"); return g; }
    public boolean nearGym(ServerPlayer player, String id, int radius) { requireGym(id); return world.near(player, id, radius); }
    public static GymConfig requireGym(String id) { return ConfigManager.gym(id).orElseThrow(() -> new IllegalArgumentException("Unknown gym " + id)); }
    /**
     * Returns 0 without a controller and at least 1 with one.
     */
    public static int turns(ChallengeSession session) { return session.controller == null ? 0 : Math.max(1, session.controller.battleTurn()); }
    /**
     * Returns 64 lowercase hex characters.
     */
    public static String digest(String value) { try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))); } catch (Exception e) { throw new IllegalStateException(e); } }
    private static boolean constantEquals(String a, String b) { return MessageDigest.isEqual(digest(a).getBytes(StandardCharsets.UTF_8), digest(b).getBytes(StandardCharsets.UTF_8)); }
    public static void tell(ServerPlayer p, String text) { p.sendSystemMessage(Component.literal("[TalnoLin] " + text)); }

    private void writeExamples() throws Exception {
        // Written once when absent; it is sample content and is never loaded as config.
        var example=root.resolve("examples.json"); if(Files.exists(example)) return; var c=new AdventureConfig();
        c.regions.put("kanto", new AdventureConfig.Region()); c.regions.get("kanto").name="Kanto";
        var gym = new AdventureConfig.Gym(); gym.region="kanto"; gym.rematches.add(new AdventureConfig.Tier()); gym.rematches.getFirst().team = List.of("onix lvl:75","golem lvl:77"); gym.mastery.add(new AdventureConfig.Medal());
        var switchStep=new AdventureConfig.Step(); switchStep.x=1; switchStep.y=1; switchStep.z=1; switchStep.relative=true; gym.trial.steps.add(switchStep); c.gyms.put("boulder", gym);
        var route=new AdventureConfig.Gauntlet(); route.nodes.put("entry", new AdventureConfig.Node()); route.nodes.get("entry").next.addAll(List.of("rest","summit")); route.nodes.put("rest", new AdventureConfig.Node()); route.nodes.get("rest").healBefore=true; route.nodes.get("rest").next.add("summit"); route.nodes.put("summit", new AdventureConfig.Node()); route.nodes.get("summit").team=List.of("onix lvl:30"); c.gauntlets.put("rocky_road", route);
        var season=new AdventureConfig.Season(); season.startsAt=System.currentTimeMillis(); season.endsAt=season.startsAt+30L*86_400_000L; c.seasons.put("season_one", season);
        var event=new AdventureConfig.TravelingEvent(); event.startsAt=season.startsAt; event.locations.add(new int[]{100,64,100}); c.events.put("wandering_leader", event);
        ConfigManager.atomicWrite(example, ConfigManager.GSON.toJson(c));
    }

    /**
     * The kind is REMATCH, TRIAL or GAUNTLET. The id is the gym or gauntlet, the key is the tier,
     * step or node id, gym is the battle's gym, and cap is the maximum level. The revision is
     * checked again when the result arrives.
     */
    public record Encounter(String kind, String id, String key, String gym, List<String> specs, int cap, boolean healBefore, boolean healAfter, String revision) {}
}
