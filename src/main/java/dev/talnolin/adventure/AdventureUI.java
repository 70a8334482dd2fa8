/*
 * Builds the data for a paged adventure menu and carries out the actions that its buttons send
 * back. `build` turns a view name, target, kind, page and search text into a `View`: a title, a
 * list of `Row` objects, view-level `Action` buttons and stats, all drawn from `GymService`, the
 * adventure service and the config. Each `Action` holds an op name and JSON arguments. When a
 * button is pressed, those are handed to `act`, which checks browse permission and then sends each
 * op to the matching service call. Rows are filtered by search, then split into pages of
 * `PAGE_SIZE`, then cut to an editor size budget, in that order. `simulate` is a separate, seeded
 * dry run of a loot table used by the rewards view.
 */
package dev.talnolin.adventure;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.talnolin.config.ConfigManager;
import dev.talnolin.config.GymConfig;
import dev.talnolin.config.RewardBundle;
import dev.talnolin.model.GymRuntimeState;
import dev.talnolin.model.PlayerRecord;
import dev.talnolin.permission.GymPermissions;
import dev.talnolin.service.GymService;
import dev.talnolin.service.WarpService;
import dev.talnolin.world.LootTables;
import dev.talnolin.world.StructureDefinition;
import dev.talnolin.world.StructureWorldState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Static-only helper; the private constructor blocks instances.
 */
public final class AdventureUI {
    public static final int PAGE_SIZE = 12;
    /**
     * Position in this list matters: the overview loop reads indices 1 to 14 and treats index 9
     * and above as admin entries, so inserting a view before "network" shifts labels and the admin
     * cut-off.
     */
    public static final List<String> VIEWS = List.of("overview", "map", "rematches", "trials", "gauntlets", "mastery", "seasons",
            "events", "badges", "studio", "builder", "planner", "balance", "rewards", "network", "review", "dossier");

    /**
     * Mutable result of `build`; fields start at the defaults seen by an unknown or empty view.
     */
    public static final class View {
        public String view = "overview", target = "", kind = "";
            public String title = "STELLAR ADVENTURES", subtitle = "", theme = "cosmic_forge", message = "";
            public boolean admin, sounds, animations;
        public int page, pages = 1, total;
        public List<Row> rows = new ArrayList<>();
        public List<Action> actions = new ArrayList<>();
        public Map<String, Object> stats = new LinkedHashMap<>();
                /**
                 * Set only by the "review" view, and left null when no review is pending.
                 */
                public AdventureAdmin.Review review;
    }
    /**
     * One list or map entry. `metric`, `x`/`y` and `deadline` carry view-specific numbers such as
     * progress ratios, map coordinates and epoch-millisecond deadlines.
     */
    public static final class Row {
        public String id, title, subtitle = "", body = "", icon = "minecraft:compass";
        public double x, y, metric;
            public boolean unlocked = true, earned = false;
        public long deadline;
        public List<Action> actions = new ArrayList<>();
        public Map<String, Object> data = new LinkedHashMap<>();
        public Row(String id, String title, String subtitle, String body) {
            this.id = id; this.title = title; this.subtitle = subtitle;
            // The body is cut to 2048 characters only here; text appended later with `body +=` is
            // not cut again.
            this.body = body.length() > 2048 ? body.substring(0, 2048) : body;
        }
    }
    /**
     * An empty `inputKey` means the button needs no typed value; otherwise `initial` and `prompt`
     * seed an input box whose value is sent under that key.
     */
    public record Action(String label, String op, JsonObject args, String inputKey, String initial, String prompt, boolean closeAfter) {}

    private AdventureUI() {}

    /**
     * Never throws for an unknown view name, which falls back to "overview". Many branches do
     * throw through the `require` helpers when a target, gym or permission is missing.
     */
    public static View build(ServerPlayer player, String view, String target, String kind, int page, String search) {
        AdventureService service = GymService.adventure();
        View out = new View();
        // `target` and `kind` are stored as given even when the view name is replaced by the
        // fallback.
        out.view = VIEWS.contains(view) ? view : "overview"; out.target = target; out.kind = kind;
        out.admin = GymPermissions.has(player, GymPermissions.ADMIN);
        out.theme = ConfigManager.global().mainMenuTheme; out.sounds = ConfigManager.global().clientSounds; out.animations = ConfigManager.global().clientAnimations;
        out.subtitle = service.config().enabled ? "SERVER-AUTHORED ADVENTURES // OPTIONAL SYSTEMS" : "ADVENTURE CONTENT IS DISABLED // STAFF CAN CONFIGURE IT IN STUDIO";
        AdventurePlayer progress = service.progress(player);
        PlayerRecord record = GymService.player(player);
        List<Row> rows = new ArrayList<>();
        switch (out.view) {
            case "overview" -> {
                // Holds 14 labels that match `VIEWS` indices 1 to 14; "review" and "dossier" have
                // no overview entry and are reached only through actions.
                String[] labels = {"REGIONAL ADVENTURE MAP","CHAMPION REMATCHES","GYM PUZZLES & TRIALS","BRANCHING TRAINER GAUNTLETS","GYM MASTERY MEDALS","SEASONAL LEAGUES","TRAVELING GYM EVENTS","BADGE ALBUM & DISPLAY CASES","GYM CREATION STUDIO","VISUAL STRUCTURE BUILDER","GENERATION PLANNER","GYM BALANCE ANALYTICS","REWARD TESTING & RECOVERY","NETWORK PROGRESSION"};
                for (int i = 1; i < 15; i++) {
                    // Index 9 ("studio") and every later entry are shown only to players with the
                    // admin permission.
                    String id = VIEWS.get(i); if (i >= 9 && !out.admin) continue;
                    Row r = new Row(id, labels[i - 1], i >= 9 ? "ADMINISTRATION" : "ADVENTURE", "Open " + labels[i - 1].toLowerCase(Locale.ROOT) + ".");
                    r.actions.add(action("OPEN", "view", Map.of("view", id))); rows.add(r);
                }
                out.stats.put("badges", record.conqueredGyms.size()); out.stats.put("discoveries", progress.discovered.size());
                out.stats.put("medals", progress.medals.size()); out.stats.put("championships", record.eliteFourCompletions);
            }
            case "map" -> {
                out.title = "REGIONAL ADVENTURE MAP";
                // With no target, lists every configured region; the button reopens this view with
                // that region as the target.
                if (target.isBlank()) service.config().regions.forEach((id, region) -> { Row r = new Row(id, region.name, "REGIONAL ROUTE BOOK", region.description); r.actions.add(action("EXPLORE REGION", "view", Map.of("view", "map", "target", id))); rows.add(r); });
                else {
                    AdventureConfig.Region region = service.config().regions.get(target); AdventureConfig.require(region != null, "Unknown region");
                    out.title = region.name.toUpperCase(Locale.ROOT); out.stats.put("routes", region.routes);
                    service.config().gyms.forEach((gymId, def) -> {
                        if (!def.region.equals(target)) return;
                        // A gym counts as discovered when it is in the player's discovered set or
                        // already conquered, so earning a badge always reveals it.
                        boolean discovered = progress.discovered.contains(gymId) || record.conqueredGyms.contains(gymId);
                        // Undiscovered HIDDEN gyms are left out entirely. Undiscovered HINT gyms
                        // show a placeholder name, the hint text and a locked map icon. VISIBLE
                        // gyms show their real name even before discovery.
                        if (def.visibility.equals("HIDDEN") && !discovered) return;
                        GymConfig gym = AdventureService.requireGym(gymId);
                        Row r = new Row(gymId, discovered || def.visibility.equals("VISIBLE") ? gym.displayName : "UNDISCOVERED GYM", discovered ? "DISCOVERED" : def.visibility.equals("HINT") ? "EXPLORATION CLUE" : "VISIBLE", discovered ? gym.description : def.hint);
                        r.x = def.mapX; r.y = def.mapY; r.earned = record.conqueredGyms.contains(gymId); r.unlocked = discovered || def.visibility.equals("VISIBLE"); r.icon = discovered ? gym.badgeItem : "minecraft:filled_map";
                        // Detail and warp buttons only appear on unlocked pins; the warp button
                        // closes the screen.
                        if (r.unlocked) { r.actions.add(action("GYM DETAILS", "gym", Map.of("gym", gymId))); if (gym.warp.enabled) r.actions.add(new Action("WARP", "warp", json(Map.of("gym", gymId)), "", "", "", true)); }
                        rows.add(r);
                    });
                }
            }
            case "rematches" -> { out.title = "CHAMPION REMATCHES";
                // `&&` binds tighter than `||`: a gym is skipped when a target is given and does
                // not match, or whenever the gym is not visible to the player.
                service.config().gyms.forEach((gymId, def) -> { if (!target.isBlank() && !gymId.equals(target) || !service.visible(player, gymId)) return;
                    for (AdventureConfig.Tier tier : def.rematches) { Row r = new Row(gymId + ":" + tier.id, AdventureService.requireGym(gymId).displayName + " / " + tier.name, "LEVEL CAP " + tier.maximumLevel + " // CHAMPION TIER", tier.dialogue + "\nRequires " + tier.requiredBadges + " badges and " + tier.requiredChampionCompletions + " League completions.\nTeam: " + String.join(", ", tier.team) + "\nReward: " + reward(tier.reward));
                        // Unlocking needs three things at once: the base gym is conquered, the
                        // qualifying badge count is reached, and the League completions are
                        // reached.
                        r.earned = progress.completedTiers.contains(gymId + ":" + tier.id); r.unlocked = record.conqueredGyms.contains(gymId) && GymService.qualifyingBadgeCount(record) >= tier.requiredBadges && record.eliteFourCompletions >= tier.requiredChampionCompletions;
                        // The deadline is the stored last-use time plus the cooldown. For example,
                        // a last use at T with a 3600-second cooldown gives T + 3,600,000 ms. A
                        // tier never used reads as 0 plus the cooldown.
                        r.deadline = progress.cooldowns.getOrDefault("tier:" + gymId + ":" + tier.id, 0L) + tier.cooldownSeconds * 1000L;
                        r.actions.add(new Action("CHALLENGE REMATCH", "rematch", json(Map.of("gym", gymId, "tier", tier.id)), "", "", "", true)); rows.add(r);
                    }
                });
            }
            case "trials" -> { out.title = "GYM PUZZLES & TRIALS";
                // A trial is done once `step` reaches the step count, so a trial with no steps is
                // done at once and shows metric 1. The step label is capped at the count, so a
                // finished 3-step trial reads "STEP 3 / 3".
                service.config().gyms.forEach((gymId, def) -> { if (!def.trial.enabled || !service.visible(player, gymId)) return; AdventurePlayer.TrialProgress trial = service.trial(player, gymId); boolean done = trial.step >= def.trial.steps.size(); Row r = new Row(gymId, AdventureService.requireGym(gymId).displayName, "STEP " + Math.min(trial.step + 1, def.trial.steps.size()) + " / " + def.trial.steps.size(), done ? "Trial complete. Challenge the gym leader." : def.trial.steps.get(trial.step).prompt); r.earned = done; r.metric = def.trial.steps.isEmpty() ? 1 : (double) trial.step / def.trial.steps.size(); r.deadline = trial.expiresAt;
                    // The buttons depend on the current step's kind: QUIZ gets one button per
                    // answer, KEY sends an empty answer, and TRAINER starts a battle. Any other
                    // kind gets no button.
                    if (!done) { AdventureConfig.Step step = def.trial.steps.get(trial.step); if (step.kind.equals("QUIZ")) for (String answer : step.answers) r.actions.add(action(answer, "answer", Map.of("gym", gymId, "answer", answer))); if (step.kind.equals("KEY")) r.actions.add(action("PRESENT REQUIRED KEY", "answer", Map.of("gym", gymId, "answer", ""))); if (step.kind.equals("TRAINER")) r.actions.add(new Action("BATTLE TRIAL TRAINER", "trial_battle", json(Map.of("gym", gymId)), "", "", "", true)); } else r.actions.add(action("GYM DETAILS", "gym", Map.of("gym", gymId)));
                    rows.add(r);
                });
            }
            // An active run takes the place of the gauntlet list. If its gauntlet id is no longer
            // configured, the view stays empty.
            case "gauntlets" -> { out.title = "BRANCHING TRAINER GAUNTLETS"; if (progress.run != null) { AdventurePlayer.Run run = progress.run; AdventureConfig.Gauntlet g = service.config().gauntlets.get(run.id); if (g != null) { out.subtitle = g.name + " // " + (run.awaitingChoice ? "CHOOSE YOUR NEXT ROUTE" : "READY TO BATTLE"); out.stats.put("run", run.id); out.stats.put("node", run.node); out.stats.put("cleared", run.cleared); out.actions.add(action("ABANDON RUN", "abandon", Map.of()));
                        // Nodes are laid out in map order, 90 units apart. Cleared nodes sit
                        // higher (y 70) than the rest (y 150). When a choice is pending, only the
                        // current node's `next` nodes can be picked; otherwise only the current
                        // node can be battled.
                        int i = 0; for (Map.Entry<String, AdventureConfig.Node> e : g.nodes.entrySet()) { AdventureConfig.Node n = e.getValue(); Row r = new Row(e.getKey(), n.name, n.healBefore ? "HEALING STOP" : "TRAINER ENCOUNTER", "Team: " + String.join(", ", n.team) + "\n" + (n.checkpoint ? "Checkpoint\n" : "") + "Reward: " + reward(n.reward)); r.x = i++ * 90; r.y = run.cleared.contains(e.getKey()) ? 70 : 150; r.earned = run.cleared.contains(e.getKey()); r.unlocked = e.getKey().equals(run.node) || run.awaitingChoice && g.nodes.get(run.node).next.contains(e.getKey()); r.data.put("next", n.next); if (run.awaitingChoice && g.nodes.get(run.node).next.contains(e.getKey())) r.actions.add(action("CHOOSE THIS ROUTE", "choose", Map.of("node", e.getKey()))); else if (e.getKey().equals(run.node) && !run.awaitingChoice) r.actions.add(new Action("BATTLE TRAINER", "gauntlet_battle", json(Map.of()), "", "", "", true)); rows.add(r); }
                    } } else service.config().gauntlets.forEach((id, g) -> { if (!g.enabled) return; Row r = new Row(id, g.name, "BRANCHING ROUTE // " + g.nodes.size() + " TRAINERS", g.description + "\nParty lock: " + g.lockParty + " | External healing: " + g.allowExternalHealing + "\nCompletion reward: " + reward(g.reward)); r.earned = progress.completedGauntlets.contains(id); r.actions.add(action("START RUN", "gauntlet_start", Map.of("id", id))); rows.add(r); }); }
            case "mastery" -> { out.title = "GYM MASTERY MEDALS";
                // Medal keys are "gym:medal" and must match the keys stored in `progress.medals`.
                // Extra text is added for TURN_LIMIT and MONOTYPE medals, and a blank type reads
                // as any shared type.
                service.config().gyms.forEach((gymId, def) -> { if (!service.visible(player, gymId)) return; for (AdventureConfig.Medal m : def.mastery) { String key = gymId + ":" + m.id; Row r = new Row(key, m.name, AdventureService.requireGym(gymId).displayName, m.kind + (m.kind.equals("TURN_LIMIT") ? " / " + m.turnLimit + " turns" : "") + (m.kind.equals("MONOTYPE") ? " / " + (m.type.isBlank() ? "any shared type" : m.type) : "") + "\nReward: " + reward(m.reward)); r.earned = progress.medals.contains(key); r.icon = r.earned ? "minecraft:gold_ingot" : "minecraft:iron_nugget"; rows.add(r); } });
            }
            // A season is archived once the current time reaches `endsAt`, and from then on its
            // row gets a claim button. Disabled seasons and ids without a season definition are
            // skipped.
            case "seasons" -> { out.title = "SEASONAL LEAGUES"; if (target.isBlank()) { service.seasonIds().forEach(id -> { AdventureConfig.Season s = service.season(id); if (s == null) return; if (!s.enabled) return; AdventurePlayer.SeasonScore score = progress.seasons.get(id); Row r = new Row(id, s.name, System.currentTimeMillis() >= s.endsAt ? "ARCHIVED SEASON" : "SEASONAL COMPETITION", "Your score: " + (score == null ? 0 : score.points) + "\nEach scoring win: " + s.pointsPerWin + " points. Daily cap per gym: " + s.maximumScoringWinsPerGymPerDay); r.deadline = s.endsAt; r.actions.add(action("STANDINGS & TROPHIES", "view", Map.of("view", "seasons", "target", id))); if (System.currentTimeMillis() >= s.endsAt) r.actions.add(action("CLAIM ELIGIBLE PRIZES", "season_claim", Map.of("id", id))); rows.add(r); }); }
                else { AdventureConfig.Season s = service.season(target); AdventureConfig.require(s != null, "Unknown season"); out.subtitle = s.name;
                    // The claim and trophy buttons on the standings page depend on an archive
                    // entry existing, not on the end time.
                    if (service.data().archives.containsKey(target)) { out.actions.add(action("CLAIM SEASON PRIZES", "season_claim", Map.of("id", target))); out.actions.add(action("DISPLAY SEASON TROPHY", "trophy_case", Map.of("id", target))); }
                    // Standings rows are ranked by the service; ranks 1 to 3 are marked as earned.
                    for (AdventureData.Standing st : service.standings(target)) { Row r = new Row(st.uuid, "#" + st.rank + " " + st.name, st.points + " POINTS", st.wins + " scoring wins // " + st.losses + " losses"); r.metric = st.points; r.earned = st.rank <= 3; r.data.put("rank", st.rank); rows.add(r); } } }
            case "events" -> { out.title = "TRAVELING GYM EVENTS";
                // An unscheduled event shows its configured start as the deadline. A scheduled one
                // shows its end, and it is unlocked only while ACTIVE and before that end.
                service.config().events.forEach((id, def) -> { if (!def.enabled) return; AdventureData.EventState state = service.data().events.get(id); Row r = new Row(id, def.name, state == null ? "AWAITING SCHEDULE" : state.status, def.clue); r.deadline = state == null ? def.startsAt : state.end; r.unlocked = state != null && state.status.equals("ACTIVE") && System.currentTimeMillis() < state.end; if (r.unlocked && service.visible(player, def.gym)) r.actions.add(action("GYM DETAILS", "gym", Map.of("gym", def.gym))); rows.add(r); });
            }
            case "badges" -> { out.title = "MY BADGE ALBUM";
                // Gyms removed from config are skipped. Badges won before details were stored show
                // a fixed legacy note instead.
                for (String id : record.conqueredGyms) { GymConfig gym = ConfigManager.gym(id).orElse(null); if (gym == null) continue; AdventurePlayer.Badge b = progress.badges.get(id); String details = b == null ? "Legacy badge: original acquisition details were not recorded." : "Earned: " + new Date(b.at) + "\nDefeated leader: " + b.leader + "\nWinning team: " + String.join(", ", b.team.stream().map(p -> p.species + " Lv." + p.level).toList()); Row r = new Row(id, gym.fixed.badgeName, gym.displayName, details); r.earned = true; r.icon = gym.badgeItem; r.actions.add(action("BIND TO TARGETED GLASS CASE", "badge_case", Map.of("gym", id))); rows.add(r); }
                // Display cases are matched by comparing the owner string with the player's UUID
                // text.
                for (AdventureData.DisplayCase c : service.data().displays) if (c.owner.equals(player.getUUID().toString())) { Row r = new Row(c.id, "DISPLAY CASE", c.gym, c.dimension + " @ " + c.x + ", " + c.y + ", " + c.z); r.actions.add(action("REMOVE MY DISPLAY", "remove_case", Map.of("id", c.id))); rows.add(r); }
            }
            // The target must name a gym the player can see. An empty `gate` string means no lock,
            // and it decides both the unlocked flag and whether the challenge button appears.
            case "dossier" -> { GymConfig gym = AdventureService.requireGym(target); AdventureConfig.require(service.visible(player, target), "Discover this gym first"); out.title = gym.displayName.toUpperCase(Locale.ROOT); GymRuntimeState runtime = GymService.runtime(target).orElseThrow(); String gate = service.gate(player, gym); Row r = new Row(target, gym.displayName, gym.mode().name(), gym.description + "\nLeader: " + runtime.defender.ownerName + "\nTeam: " + runtime.defender.team.pokemon.stream().map(p -> p.species + " Lv." + p.level).toList() + "\nFirst-clear reward: " + reward(gym.rewards.initialWin) + "\nAccess: " + (gym.access.requireNpc || !gym.access.challengeFromAnywhere ? "Visit the gym NPC" : "Remote challenges enabled") + (gate.isBlank() ? "" : "\nLocked: " + gate)); r.icon = gym.badgeItem; r.earned = record.conqueredGyms.contains(target); r.unlocked = gate.isBlank(); if (gate.isBlank()) r.actions.add(new Action("CHALLENGE GYM", "challenge", json(Map.of("gym", target)), "", "", "", true)); if (gym.warp.enabled) r.actions.add(new Action("WARP TO GYM", "warp", json(Map.of("gym", target)), "", "", "", true)); r.actions.add(action("CHAMPION REMATCHES", "view", Map.of("view", "rematches", "target", target))); rows.add(r); }
            case "studio" -> { AdventureAdmin.require(player, GymPermissions.CREATE); out.title = "GYM CREATION STUDIO";
                // The gym list shows only with no target and a kind other than "adventure". Each
                // gym gets edit, team-capture and spec-team buttons, and the view gets one create
                // button per content kind.
                if (target.isBlank() && !kind.equals("adventure")) { ConfigManager.gyms().values().stream().sorted(Comparator.comparing(g -> g.id)).forEach(g -> { Row r = new Row(g.id, g.displayName, g.mode + " // " + (g.enabled ? "ENABLED" : "DISABLED"), "Team, rules, rewards, NPCs, progression, appearance, warps, and access."); r.actions.add(action("EDIT CONFIGURATION", "view", Map.of("view", "studio", "target", g.id, "kind", "gym"))); r.actions.add(action("REVIEW PARTY AS INITIAL TEAM", "capture_team", Map.of("gym", g.id))); r.actions.add(input("CONFIGURE TEAM FROM SPECS", "spec_team", Map.of("gym", g.id), "specs", "[\"onix lvl:30\"]", "Pokemon specs as a JSON array; replaces the defending team after confirmation")); rows.add(r); }); for (String type : List.of("gym", "region", "gym_adventure", "gauntlet", "season", "event", "loot")) out.actions.add(input("NEW " + type.toUpperCase(Locale.ROOT), "create", Map.of("kind", type), "id", "new_" + type, "Unique lowercase ID")); out.actions.add(action("EDIT ADVENTURE CONTENT", "view", Map.of("view", "studio", "kind", "adventure"))); }
                else { String editKind = kind.isBlank() ? "gym" : kind; out.kind = editKind; out.subtitle = "TYPED FIELDS // CHANGES REQUIRE REVIEW AND CONFIRMATION"; for (Map<String, String> f : service.admin.fields(player, editKind, target)) { if (!search.isBlank() && !f.get("path").toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) continue; Row r = new Row(f.get("path"), f.get("path"), f.get("type"), f.get("value")); r.data.put("fieldType", f.get("type")); if (f.get("value").length() <= 24000 && !Set.of("id", "schemaVersion").contains(f.get("path"))) r.actions.add(input("EDIT FIELD", "stage_field", Map.of("kind", editKind, "target", target, "path", f.get("path")), "value", f.get("value"), "Enter a JSON " + f.get("type") + " value")); else r.body += "\nRead-only here: edit smaller child fields, or edit the server JSON and reload."; rows.add(r); } } }
            case "builder" -> { AdventureAdmin.require(player, GymPermissions.STRUCTURE); out.title = "VISUAL STRUCTURE BUILDER"; out.stats.put("selection", service.world.selection(player)); out.actions.add(action("GET SELECTION WAND", "wand", Map.of())); out.actions.add(input("SAVE SELECTION", "builder_op", Map.of("operation", "capture"), "form", "{\"target\":\"my_hall\",\"gym\":\"boulder\"}", "Template ID and gym ID")); out.actions.add(action("PLACEMENT HISTORY", "view", Map.of("view", "builder", "target", "placements")));
                // Placements are listed from the end of the list backward. Undo is offered only
                // for COMPLETE or ERROR placements.
                if (target.equals("placements")) { List<StructureWorldState.Placement> list = GymService.structures().placements(); for (int i = list.size() - 1; i >= 0; i--) { StructureWorldState.Placement p = list.get(i); Row r = new Row(p.id, p.template, p.status, p.dimension + " @ " + p.x + ", " + p.y + ", " + p.z + "\nPlacement UUID: " + p.id); if (p.status.equals("COMPLETE") || p.status.equals("ERROR")) r.actions.add(action("REVIEW UNDO", "builder_op", Map.of("operation", "undo", "target", p.id))); rows.add(r); } }
                else GymService.structures().ids().forEach(id -> { StructureDefinition d = GymService.structures().require(id); Row r = new Row(id, d.displayName, d.width + " × " + d.height + " × " + d.depth + " // " + (d.enabled ? "NATURAL GENERATION ON" : "MANUAL ONLY"), "Gym: " + d.gymId + "\nLeader marker: " + d.leaderEnabled + " | Loot markers: " + d.loot.size()); r.actions.add(action("EDIT TEMPLATE RULES", "view", Map.of("view", "studio", "kind", "structure", "target", id))); r.actions.add(action("REVIEW LEADER POSITION", "builder_op", Map.of("operation", "leader", "target", id))); r.actions.add(action("REVIEW EDITING ORIGIN", "builder_op", Map.of("operation", "origin", "target", id))); r.actions.add(input("MARK TARGETED CONTAINER", "builder_op", Map.of("operation", "lootmark", "target", id), "table", "rewards", "Loot table ID")); r.actions.add(input("PREVIEW ROTATED PLACEMENT", "preview", Map.of("target", id), "rotation", "0", "Rotation 0, 1, 2, or 3")); r.actions.add(input("REVIEW MANUAL PLACEMENT", "builder_op", Map.of("operation", "place", "target", id), "rotation", "0", "Rotation 0, 1, 2, or 3")); r.actions.add(action("GENERATION PLANNER", "view", Map.of("view", "planner", "target", id))); rows.add(r); }); }
            case "planner" -> { AdventureAdmin.require(player, GymPermissions.STRUCTURE); out.title = "GENERATION PLANNER"; out.subtitle = "READ ONLY // NO CHUNK GENERATION OR WORLD CHANGES";
                // With no target, lists one inspector row per structure id. With a target, each
                // planner cell puts its x and z world coordinates into the row's x and y, giving a
                // top-down map.
                if (target.isBlank()) GymService.structures().ids().forEach(id -> { Row r = new Row(id, id, "STRUCTURE POLICY INSPECTOR", "Inspect deterministic candidate cells around your current position."); r.actions.add(action("INSPECT NEARBY CELLS", "view", Map.of("view", "planner", "target", id))); rows.add(r); });
                else for (Map<String, Object> p : service.world.planner(player, target, 1)) { Row r = new Row(p.get("id").toString(), p.get("x") + ", " + p.get("y") + ", " + p.get("z"), p.get("eligible").equals(true) ? "ELIGIBLE" : "REJECTED", p.get("reason").toString()); r.unlocked = p.get("eligible").equals(true); r.x = ((Number) p.get("x")).doubleValue(); r.y = ((Number) p.get("z")).doubleValue(); r.data.putAll(p); rows.add(r); } }
            case "balance" -> { AdventureAdmin.require(player, GymPermissions.CREATE); out.title = "GYM BALANCE ANALYTICS"; out.subtitle = "OBSERVATION ONLY // TEAMS AND REWARDS ARE NEVER AUTO-CHANGED";
                // Empty stats give a win rate of 0, never a division by zero. A gym is flagged
                // after at least 20 battles with a rate above 0.9 or below 0.1. For example, 19
                // wins in 20 battles gives 0.95, which reads as "easy". Species are shown as the
                // top 8 by count.
                service.data().analytics.forEach((id, a) -> { double winRate = a.battles == 0 ? 0 : (double) a.wins / a.battles; Row r = new Row(id, ConfigManager.gym(id).map(g -> g.displayName).orElse(id), a.battles + " BATTLES // " + String.format(Locale.ROOT, "%.1f%%", winRate * 100) + " WIN RATE", "Average turns: " + (a.battles == 0 ? 0 : (double) a.totalTurns / a.battles) + "\nAverage seconds: " + (a.battles == 0 ? 0 : a.totalMillis / (1000.0 * a.battles)) + "\nPopular Pokemon: " + a.species.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed()).limit(8).toList() + "\nBadge bands: " + a.badgeBands); r.metric = winRate; r.data.put("battles", a.battles); r.data.put("wins", a.wins); r.data.put("losses", a.losses); if (a.battles >= 20 && (winRate > 0.9 || winRate < 0.1)) r.body += "\nREVIEW SUGGESTED: unusually " + (winRate > 0.9 ? "easy" : "difficult") + " after at least 20 battles."; rows.add(r); }); }
            case "rewards" -> { AdventureAdmin.require(player, GymPermissions.REWARD); out.title = "REWARD TESTING & RECOVERY"; out.subtitle = "PREVIEWS DO NOT GRANT ITEMS, MONEY, EXPERIENCE, OR COMMANDS"; out.actions.add(action("DELIVERY HISTORY", "view", Map.of("view", "rewards", "target", "deliveries"))); out.actions.add(action("LOOT SIMULATOR", "view", Map.of("view", "rewards", "target", "loot"))); out.actions.add(action("GYM PAYOUT PREVIEWS", "view", Map.of("view", "rewards", "target", "payouts")));
                // A "simulation:<id>" target runs 1,000 opens with seed 42 and shows each item's
                // total and its average per container. Because the seed is fixed, repeated visits
                // show the same numbers.
                if (target.startsWith("simulation:")) { AdventureAdmin.require(player, GymPermissions.LOOT); String id = target.substring("simulation:".length()); out.title = "LOOT SIMULATION / " + id; out.subtitle = "1,000 OPENS // SEED 42 // NO REAL ITEMS OR REWARDS GRANTED"; for (Map.Entry<String, Long> e : simulate(id, 1000, 42).entrySet()) rows.add(new Row(e.getKey(), e.getKey(), e.getValue() + " TOTAL ITEMS", "Average per simulated container: " + String.format(Locale.ROOT, "%.3f", e.getValue() / 1000.0))); }
                else if (target.equals("loot")) { AdventureAdmin.require(player, GymPermissions.LOOT); GymService.structures().loot.ids().forEach(id -> { Row r = new Row(id, id, "CUSTOM LOOT TABLE", "Weighted rolls, item counts, and independent chance checks."); r.actions.add(action("READ-ONLY INVENTORY PREVIEW", "loot_preview", Map.of("id", id))); r.actions.add(action("SIMULATE 1,000 OPENS", "simulate_loot", Map.of("id", id))); r.actions.add(action("EDIT LOOT TABLE", "view", Map.of("view", "studio", "kind", "loot", "target", id))); rows.add(r); }); }
                else if (target.equals("payouts")) ConfigManager.gyms().values().forEach(g -> { GymRuntimeState runtime = GymService.runtime(g.id).orElse(null); Row r = new Row(g.id, g.displayName, "CONFIGURED REWARD PREVIEW", "First clear: " + reward(g.rewards.initialWin) + "\nRepeat: " + reward(g.fixed.repeatWin) + "\nConquest: " + reward(g.rewards.conquestBase) + "\nCurrent bounty: " + (runtime == null ? "none" : reward(runtime.defender.accumulatedBounty))); rows.add(r); });
                else for (int i = service.data().deliveries.size() - 1; i >= 0; i--) { AdventureData.Delivery d = service.data().deliveries.get(i); Row r = new Row(d.receipt, d.reason, d.status, "Player: " + d.uuid + "\nGym: " + d.gym + "\nReceipt: " + d.receipt + "\n" + new Date(d.at) + "\n" + d.reward); var live = GymService.server().getPlayerList().getPlayer(UUID.fromString(d.uuid)); if (live != null && GymService.player(live).pendingRewards.stream().anyMatch(v -> v.id.equals(d.receipt))) r.actions.add(action("REVIEW RETRY OF PENDING RECEIPTS", "retry", Map.of("uuid", d.uuid))); if (d.status.equals("STARTED")) r.body += "\nINDETERMINATE: inspect the audit log/external provider. This screen will not recreate a consumed receipt."; rows.add(r); } }
            case "network" -> { AdventureAdmin.require(player, GymPermissions.ADMIN); out.title = "NETWORK PROGRESSION"; rows.add(new Row("network", "SHARED PROFILE OWNERSHIP", service.network.status(), "Badge, League, adventure, and season progress travel with the shared profile. SQL leases and revision fencing block concurrent gym actions.\nDatabase settings and password environment-variable names are configured in adventure/network.json and require a restart. Credentials are never sent to clients.\nLocal succession teams, buildings, NPCs, and analytics remain server-specific.")); }
            // When no review is pending, the view shows a message and no rows; the empty-rows
            // message below then leaves that message as it is.
            case "review" -> { AdventureAdmin.require(player, GymPermissions.ADMIN); out.title = "REVIEW BEFORE PUBLISHING"; out.review = service.admin.review(player); if (out.review != null) { rows.add(new Row("before", "BEFORE", "CURRENT CONFIGURATION", out.review.before())); rows.add(new Row("after", "AFTER", "SERVER-VALIDATED PROPOSAL", out.review.after())); out.subtitle = out.review.summary(); out.actions.add(action("CONFIRM PUBLICATION", "confirm", Map.of("token", out.review.token()))); out.actions.add(action("CANCEL REVIEW", "cancel", Map.of())); } else out.message = "No pending review. It may have expired or already been consumed."; }
        }
        // The general search matches the title, subtitle and id without regard to case. Studio is
        // left out because it already filtered by path.
        if (!search.isBlank() && !out.view.equals("studio")) { String q = search.toLowerCase(Locale.ROOT); rows.removeIf(r -> !(r.title + " " + r.subtitle + " " + r.id).toLowerCase(Locale.ROOT).contains(q)); }
        // Pages are computed with ceiling division and at least one page is kept. For example, 25
        // rows give (25+11)/12 = 3 pages, a requested page 7 is clamped to 2, and that page holds
        // only row 24.
        out.total = rows.size(); out.pages = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE); out.page = Math.max(0, Math.min(out.pages - 1, page)); out.rows = List.copyOf(rows.subList(out.page * PAGE_SIZE, Math.min(rows.size(), (out.page + 1) * PAGE_SIZE)));
        // Caps the total size of editor initial values sent on one page; actions past the budget are dropped.
        int editorBudget = 60_000; for (Row r : out.rows) { var i = r.actions.iterator(); while (i.hasNext()) { Action a = i.next(); if (a.initial.length() > editorBudget) { i.remove(); r.body += "\nOpen a smaller child field or edit the server JSON for this large value."; } else editorBudget -= a.initial.length(); } }
        if (out.rows.isEmpty() && out.message.isEmpty()) out.message = "No entries are configured for this view yet. Adventure content is optional; admins can add it in Studio or adventure/content.json.";
        return out;
    }

    /**
     * Every op first requires browse permission. Unknown ops throw `IllegalArgumentException`, and
     * errors from the called services reach the caller unchanged.
     */
    public static void act(ServerPlayer player, String op, JsonObject input) throws Exception {
        AdventureService service = GymService.adventure();
        AdventureConfig.require(GymPermissions.has(player, GymPermissions.OPEN), "Gym browsing permission required");
        switch (op) {
            // Navigation is handled by `build`, so this op has no server effect.
            case "view" -> {}
            // Rematch, trial and gauntlet battles are built by the adventure service and then
            // started through the special challenge path.
            case "rematch" -> GymService.challenges().special(player, service.rematch(player, s(input, "gym"), s(input, "tier")));
            case "trial_battle" -> GymService.challenges().special(player, service.trialTrainer(player, s(input, "gym")));
            case "answer" -> service.answer(player, s(input, "gym"), s(input, "answer"));
            case "gauntlet_start" -> service.startGauntlet(player, s(input, "id"));
            case "gauntlet_battle" -> GymService.challenges().special(player, service.gauntletBattle(player));
            case "choose" -> service.choose(player, s(input, "node"));
            case "abandon" -> service.abandon(player);
            case "season_claim" -> service.claimSeason(player, s(input, "id"));
            case "badge_case" -> service.world.badgeCase(player, s(input, "gym"));
            case "remove_case" -> service.world.removeCase(player, s(input, "id"));
            // Only checks visibility, throwing if the gym is hidden; the detail view itself comes
            // from `build`.
            case "gym" -> AdventureConfig.require(service.visible(player, s(input, "gym")), "Discover this gym first");
            case "challenge" -> GymService.challenges().challenge(player, s(input, "gym"), false);
            case "trophy_case" -> service.world.trophyCase(player, s(input, "id"));
            case "spec_team" -> service.admin.specTeam(player, s(input, "gym"), input.getAsJsonArray("specs"));
            case "warp" -> WarpService.warp(player, s(input, "gym"));
            case "stage_field" -> service.admin.stageField(player, s(input, "kind"), s(input, "target"), s(input, "path"), input.get("value"));
            case "capture_team" -> service.admin.captureTeam(player, s(input, "gym"));
            case "create" -> service.admin.create(player, s(input, "kind"), s(input, "id"));
            case "confirm" -> { service.admin.confirm(player, s(input, "token")); }
            case "cancel" -> service.admin.cancel(player);
            case "retry" -> service.admin.retry(player, s(input, "uuid"));
            case "wand" -> service.world.wand(player);
            // Works on a deep copy so `input` keeps its original shape. Keys from the nested
            // "form" object are copied to the top level and replace any top-level key of the same
            // name, so the SAVE SELECTION form's target and gym reach `operation` as plain
            // arguments.
            case "builder_op" -> { JsonObject args = input.deepCopy(); if (args.has("form")) { JsonObject form = args.getAsJsonObject("form"); for (Map.Entry<String, JsonElement> e : form.entrySet()) args.add(e.getKey(), e.getValue()); } service.admin.operation(player, s(input, "operation"), args); }
            // The rotation defaults to 0 when the input omits it.
            case "preview" -> { AdventureAdmin.require(player, GymPermissions.STRUCTURE); service.world.preview(player, s(input, "target"), input.has("rotation") ? input.get("rotation").getAsInt() : 0); }
            case "loot_preview" -> { AdventureAdmin.require(player, GymPermissions.LOOT); GymService.structures().loot.preview(player, s(input, "id")); }
            case "simulate_loot" -> { AdventureAdmin.require(player, GymPermissions.REWARD); AdventureAdmin.require(player, GymPermissions.LOOT); }
            default -> throw new IllegalArgumentException("Unknown adventure action");
        }
    }

    /**
     * Opens a loot table `opens` times without granting anything and returns the total count per
     * item, sorted by item id. The same seed always gives the same map.
     */
    public static Map<String, Long> simulate(String id, int opens, long seed) {
        // Accepts only 1 to 5,000 opens.
        AdventureConfig.require(opens >= 1 && opens <= 5_000, "Simulation allows 1-5000 opens");
        LootTables.Table table = GymService.structures().loot.require(id); Random random = new Random(seed); Map<String, Long> counts = new TreeMap<>();
        // A table whose weights add up to zero or less returns an empty map.
        int total = table.entries.stream().mapToInt(e -> e.weight).sum(); if (total <= 0) return counts;
        // The number of rolls per open is uniform between the minimum and maximum, inclusive. Each
        // roll picks an entry by subtracting weights from a random value below the total. For
        // example, weights 3 and 1 give a total of 4: values 0 to 2 pick the first entry and 3
        // picks the second. The entry then passes its percent chance before adding a count between
        // its minimum and maximum.
        for (int i = 0; i < opens; i++) { int rolls = table.minimumRolls + random.nextInt(table.maximumRolls - table.minimumRolls + 1); for (int roll = 0; roll < rolls; roll++) { int value = random.nextInt(total); for (LootTables.Entry e : table.entries) { value -= e.weight; if (value < 0) { if (random.nextDouble() * 100.0 < e.chancePercent) counts.merge(e.item, (long) e.minimumCount + random.nextInt(e.maximumCount - e.minimumCount + 1), Long::sum); break; } } } }
        return counts;
    }

    /**
     * Plain button: no input and keeps the screen open.
     */
    public static Action action(String label, String op, Map<String, ?> args) { return new Action(label, op, ConfigManager.GSON.toJsonTree(args).getAsJsonObject(), "", "", "", false); }
    /**
     * Input button; it closes the screen only for the "preview" op.
     */
    public static Action input(String label, String op, Map<String, ?> args, String key, String initial, String prompt) { return new Action(label, op, ConfigManager.GSON.toJsonTree(args).getAsJsonObject(), key, initial, prompt, op.equals("preview")); }
    public static JsonObject json(Map<String, ?> values) { return ConfigManager.GSON.toJsonTree(values).getAsJsonObject(); }
    private static String s(JsonObject input, String key) { return AdventureAdmin.string(input, key); }
    /**
     * A one-line reward summary that counts item and command entries instead of listing them;
     * currencies are shown only when present.
     */
    private static String reward(RewardBundle r) { return r.money + " money / " + r.experience + " XP / " + r.items.size() + " item entries / " + r.commands.size() + " commands" + (r.currencies.isEmpty() ? "" : " / " + r.currencies); }
}
