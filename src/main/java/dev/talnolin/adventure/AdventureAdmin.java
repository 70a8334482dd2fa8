/*
 * Stages administrative edits as one pending draft per player and runs each only when the same
 * player confirms it. Every public staging method checks permissions, validates the proposed
 * change up front, and passes stage() a summary, before/after preview text, a fingerprint and a
 * deferred action. stage() stores the draft under the player's UUID with a random token and a
 * 60-second expiry, replacing any earlier draft. confirm() removes the draft, checks the token and
 * expiry, then runs the action, which repeats the permission checks and compares live state
 * against what was reviewed before writing anything. Staging and successful commits are both
 * written to the audit log.
 */
package dev.talnolin.adventure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pixelmonmod.pixelmon.api.storage.StorageProxy;

import dev.talnolin.config.ConfigManager;
import dev.talnolin.config.GymConfig;
import dev.talnolin.integration.PixelmonBridge;
import dev.talnolin.model.TeamSnapshot;
import dev.talnolin.permission.GymPermissions;
import dev.talnolin.service.GymService;
import dev.talnolin.storage.AuditLog;
import dev.talnolin.world.LootTables;
import dev.talnolin.world.StructureDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

/** Staleness-protected administrative preview/commit manager. */
public final class AdventureAdmin {
    /**
     * What the admin is shown; before and after are already cut to 12,000 characters by bound, and
     * expiresAt is epoch milliseconds.
     */
    public record Review(String token, String summary, String before,
                         String after, long expiresAt) {}
    /**
     * The fingerprint is only written to the commit audit entry here; each action does its own
     * staleness check with values it captured itself.
     */
    private record Draft(Review review, String fingerprint, Checked action) {}
    /**
     * Lets deferred actions throw checked exceptions; confirm turns those into
     * IllegalArgumentException.
     */
    @FunctionalInterface private interface Checked { void run() throws Exception; }

    private final AdventureService service;
    /**
     * Keyed by player UUID, so a player holds at most one draft; staging anything new silently
     * replaces the previous one.
     */
    private final Map<UUID, Draft> drafts = new HashMap<>();

    AdventureAdmin(AdventureService service) {
        this.service = service;
    }

    /**
     * Drops the player's pending draft and also clears per-player state held by service.world.
     */
    public void forget(UUID id) {
        drafts.remove(id);
        service.world.forget(id);
    }
    /**
     * Only cleanup: confirm checks expiry itself, so a draft that outlives its time between ticks
     * still cannot be committed.
     */
    public void tick() {
        drafts.values().removeIf(d -> d.review.expiresAt() < System.currentTimeMillis());
    }
    /**
     * Returns null when the player has nothing staged.
     */
    public Review review(ServerPlayer player) {
        Draft d = drafts.get(player.getUUID());
        return d == null ? null : d.review;
    }

    /**
     * Both the general ADMIN node and the specific node are needed; missing either rejects with
     * the same message.
     */
    public static void require(ServerPlayer player, PermissionNode<Boolean> node) {
        AdventureConfig.require(GymPermissions.has(player, GymPermissions.ADMIN)
                && GymPermissions.has(player, node), "Missing administrative permission");
    }
    /**
     * Serializes the live object through the shared GSON into a tree. gym and adventure resolve to
     * CREATE in permission(), so an unknown kind passes that check and is then rejected by the
     * default branch.
     */
    public JsonObject object(ServerPlayer player, String kind, String target) {
        require(player, permission(kind));
        return switch (kind) {
            case "gym" -> ConfigManager.GSON.toJsonTree(
                    AdventureService.requireGym(target)).getAsJsonObject();
            case "adventure" -> ConfigManager.GSON.toJsonTree(service.config()).getAsJsonObject();
            case "structure" -> ConfigManager.GSON.toJsonTree(
                    GymService.structures().require(target)).getAsJsonObject();
            case "loot" -> ConfigManager.GSON.toJsonTree(
                    GymService.structures().loot.require(target)).getAsJsonObject();
            default -> throw new IllegalArgumentException("Unknown editor kind");
        };
    }

    /**
     * Produces one row per nested field path for an editor, using the same permission check as
     * object.
     */
    public List<Map<String, String>> fields(ServerPlayer player, String kind, String target) {
        List<Map<String, String>> fields = new ArrayList<>();
        flatten("", object(player, kind, target), fields);
        return fields;
    }

    /**
     * Recurses into objects only; an array becomes a single row holding its whole JSON, and the
     * root itself is not emitted. Example: {"a":{"b":1}} gives rows ("a", object, {"b":1}) and
     * ("a.b", number, 1). Primitives that are neither boolean nor number are typed "string".
     */
    private static void flatten(String path, JsonElement value,
                                List<Map<String, String>> output) {
        if (!path.isEmpty()) output.add(Map.of("path", path,
                "type", value.isJsonObject() ? "object" : value.isJsonArray() ? "array"
                        : value.isJsonNull() ? "null" : value.getAsJsonPrimitive()
                        .isBoolean() ? "boolean" : value.getAsJsonPrimitive()
                        .isNumber() ? "number" : "string",
                "value", value.toString()));
        if (value.isJsonObject()) value.getAsJsonObject().entrySet().forEach(entry ->
                flatten(path.isEmpty() ? entry.getKey() : path + "." + entry.getKey(),
                        entry.getValue(), output));
    }

    /**
     * Applies one field change to a copy of the live JSON, round-trips it through the typed class
     * so the preview shows the normalized result, and stages it. The fingerprint is a digest of
     * the JSON as read now; the commit recomputes it to detect any change in between.
     */
    public Review stageField(ServerPlayer player, String kind, String target,
                             String path, JsonElement value) {
        require(player, permission(kind));
        // Every adventure-config edit also needs REWARD, whatever the path.
        if (kind.equals("adventure")) require(player, GymPermissions.REWARD);
        if (kind.equals("gym")) {
            // Exact key or dotted prefix, e.g. "rewards.money" needs REWARD. The fixed.repeatWin
            // test is a plain text prefix, so any path beginning with those characters matches.
            if (path.equals("rewards") || path.startsWith("rewards.")
                    || path.equals("fixed") || path.startsWith("fixed.repeatWin")) {
                require(player, GymPermissions.REWARD);
            }
            if (path.equals("npc") || path.startsWith("npc.")) {
                require(player, GymPermissions.NPC);
            }
            if (path.equals("warp") || path.startsWith("warp.")) {
                require(player, GymPermissions.WARP_ADMIN);
            }
        }
        // after is a deep copy, so set() below never alters before, which is what the digest and
        // the preview's before side are built from.
        JsonObject before = object(player, kind, target);
        JsonObject after = before.deepCopy();
        // Only the exact top-level paths are blocked; a nested key such as "x.id" is not matched
        // here.
        AdventureConfig.require(!path.equals("id") && !path.equals("schemaVersion"),
                "Identity/schema fields are read-only");
        // Dimensions of a structure come from a captured template and cannot be typed in.
        if (kind.equals("structure"))
            AdventureConfig.require(!Set.of("width","height","depth").contains(path),
                    "Capture a new template to change its dimensions");
        set(after, path, value);
        // Each kind is rebuilt from JSON into its typed class, normalized or validated, then
        // serialized again, so unknown or malformed values fail at staging rather than on commit.
        if (kind.equals("gym")) {
            AdventureConfig.require(!path.equals("id") && !path.equals("schemaVersion"),
                    "Identity/schema are not editable");
            GymConfig gym = ConfigManager.GSON.fromJson(after, GymConfig.class).normalize(target);
            // required=false: a gym may have no initial specs, but any it has must parse through
            // fromSpecs.
            validateTeam(gym.initialTeamSpecs, false);
            after = ConfigManager.GSON.toJsonTree(gym).getAsJsonObject();
        } else if (kind.equals("adventure")) {
            AdventureConfig.require(!path.equals("schemaVersion"), "Schema is not editable");
            // Besides validate(), cross-references are checked and only encounter teams that
            // differ from the live config are parsed.
            AdventureConfig config = ConfigManager.GSON.fromJson(after,
                    AdventureConfig.class).validate();
            service.validateReferences(config);
            validateEncounters(config);
            after = ConfigManager.GSON.toJsonTree(config).getAsJsonObject();
        } else if (kind.equals("structure")) {
            StructureDefinition def = ConfigManager.GSON.fromJson(after,
                    StructureDefinition.class).normalize(target);
            after = ConfigManager.GSON.toJsonTree(def).getAsJsonObject();
        } else if (kind.equals("loot")) {
            LootTables.Table table =
                    ConfigManager.GSON.fromJson(after, LootTables.Table.class);
            table.normalize(target);
            after = ConfigManager.GSON.toJsonTree(table).getAsJsonObject();
        }
        // after is reassigned above, so a lambda cannot capture it; this copy is what the commit
        // saves.
        JsonObject committed = after;
        String expected = AdventureService.digest(before.toString());
        // Summary reads like "gym example / rewards.money".
        return stage(player, kind + " " + target + " / " + path,
                before.toString(), committed.toString(), expected, () -> {
                    // Permissions are checked again because they may have been revoked during the
                    // 60-second window.
                    require(player, permission(kind));
                    if (kind.equals("adventure")) require(player, GymPermissions.REWARD);
                    if (kind.equals("gym")) {
                        if (path.equals("rewards") || path.startsWith("rewards.")
                                || path.equals("fixed") || path.startsWith("fixed.repeatWin"))
                            require(player, GymPermissions.REWARD);
                        if (path.equals("npc")
                                || path.startsWith("npc.")) require(player, GymPermissions.NPC);
                        if (path.equals("warp")
                                || path.startsWith("warp.")) require(player, GymPermissions.WARP_ADMIN);
                    }
                    // Re-serializes the live object and compares digests; any edit made since
                    // staging, by anyone, rejects the commit and forces a new preview.
                    AdventureConfig.require(AdventureService.digest(object(player, kind, target)
                            .toString()).equals(expected), "Configuration changed after preview; review it again");
                    // Blocks publishing while any gym battle is running anywhere on the server,
                    // not just for this target.
                    AdventureConfig.require(GymService.challenges().activeTotal() == 0,
                            "Wait for active gym battles to finish before publishing configuration");
                    // The committed JSON is parsed again into the typed object at save time; a gym
                    // save is followed by GymService.reload so the change takes effect.
                    switch (kind) {
                        case "gym" -> {
                            ConfigManager.saveGym(ConfigManager.GSON.fromJson(committed,
                                    GymConfig.class));
                            GymService.reload();
                        }
                        case "adventure" -> service.publish(ConfigManager.GSON.fromJson(
                                committed, AdventureConfig.class));
                        case "structure" -> GymService.structures().saveDefinition(
                                ConfigManager.GSON.fromJson(committed, StructureDefinition.class));
                        case "loot" -> GymService.structures().loot.save(
                                ConfigManager.GSON.fromJson(committed, LootTables.Table.class));
                        default -> throw new IllegalArgumentException("Unknown kind");
                    }
                });
    }

    /**
     * Stages creation of a new gym, loot table or adventure-config entry; the creation kind picks
     * the branch and its permission.
     */
    public Review create(ServerPlayer player, String kind, String id) {
        require(player, permission(kind));
        AdventureConfig.id(id);
        // Existence is checked at staging; the fingerprint is just the id. The gym is created
        // disabled and needs a captured team before it is enabled.
        if (kind.equals("gym")) { AdventureConfig.require(ConfigManager.gym(id).isEmpty(), "Gym already exists");
            return stage(player, "Create traditional gym " + id, "absent",
                    "New disabled gym; capture its team before enabling it", id, () -> {
                        require(player, GymPermissions.CREATE);
                        GymConfig gym = ConfigManager.create(id, id, GymConfig.Mode.TRADITIONAL, 1, "Gym Leader");
                        gym.enabled = false; ConfigManager.saveGym(gym); GymService.reload();
                    }); }
        // Loot tables are gated by LOOT through permission(), and the commit rechecks LOOT rather
        // than CREATE.
        if (kind.equals("loot")) return stage(player, "Create loot table " + id, "absent", "Empty loot table",
                id, () -> { require(player, GymPermissions.LOOT); GymService.structures().loot.create(id); });
        require(player, GymPermissions.CREATE);
        // Serializing and parsing back yields an independent copy, so the edits below never touch
        // the live config before publish.
        AdventureConfig content = ConfigManager.GSON.fromJson(
                ConfigManager.GSON.toJson(service.config()), AdventureConfig.class);
        switch (kind) {
            case "region" -> { AdventureConfig.require(!content.regions.containsKey(id), "Region exists");
                content.regions.put(id, new AdventureConfig.Region()); }
            case "gym_adventure" -> { AdventureService.requireGym(id); AdventureConfig.require(!content.gyms.containsKey(id), "Adventure gym exists");
                content.gyms.put(id, new AdventureConfig.Gym()); }
            case "gauntlet" -> { AdventureConfig.require(!content.gauntlets.containsKey(id), "Gauntlet exists");
                AdventureConfig.Gauntlet gauntlet = new AdventureConfig.Gauntlet();
                AdventureConfig.Node node = new AdventureConfig.Node();
                // Seeds the first node with whichever gym key the map yields first; orElseThrow
                // fails if no gyms exist.
                node.gym = ConfigManager.gyms().keySet().stream().findFirst().orElseThrow();
                gauntlet.nodes.put(gauntlet.start, node); content.gauntlets.put(id, gauntlet); }
            case "season" -> { AdventureConfig.require(!content.seasons.containsKey(id), "Season exists");
                AdventureConfig.Season season = new AdventureConfig.Season();
                season.startsAt = System.currentTimeMillis();
                // 30 days in milliseconds: 30 × 86,400,000 = 2,592,000,000, which exceeds the int
                // maximum of 2,147,483,647, so the L forces long arithmetic.
                season.endsAt = season.startsAt + 30L * 86_400_000;
                content.seasons.put(id, season); }
            case "event" -> { AdventureConfig.require(!content.events.containsKey(id), "Event exists");
                AdventureConfig.TravelingEvent event = new AdventureConfig.TravelingEvent();
                event.gym = ConfigManager.gyms().keySet().stream().findFirst().orElseThrow();
                event.startsAt = System.currentTimeMillis();
                content.events.put(id, event); }
            default -> throw new IllegalArgumentException("Unknown creation kind");
        }
        // The current revision is both the fingerprint and the commit guard: any other publish in
        // between changes it and the staged content is rejected.
        content.validate(); String current = service.revision();
        // The preview after side is the whole resulting config, truncated for display by bound.
        return stage(player, "Create " + kind + " " + id, "absent",
                ConfigManager.GSON.toJson(content), current, () -> {
                    require(player, GymPermissions.CREATE);
                    AdventureConfig.require(service.revision().equals(current),
                            "Content changed; start a new review");
                    service.publish(content);
                });
    }

    /**
     * Snapshots the admin's own current party as a gym's initial defending team, after checking it
     * against that gym's rules and the global NBT size limit.
     */
    public Review captureTeam(ServerPlayer player, String gym) {
        require(player, GymPermissions.CREATE); GymConfig definition = AdventureService.requireGym(gym);
        var party = StorageProxy.getPartyNow(player);
        List<String> failures = PixelmonBridge.validateDefenderTeam(party, definition.rules);
        AdventureConfig.require(failures.isEmpty(), String.join(" ", failures));
        TeamSnapshot snapshot = PixelmonBridge.snapshot(party,
                GymService.server().registryAccess(), ConfigManager.global().maxPokemonNbtBytes);
        // Preview lists each Pokemon as "species Lv.level"; the snapshot itself is captured now,
        // so later party changes do not alter what gets committed.
        return stage(player, "Replace initial team for " + gym, "Current defending team",
                ConfigManager.GSON.toJson(snapshot.pokemon.stream().map(p -> p.species + " Lv." +
                        p.level).toList()), snapshot.fingerprint, () -> {
                    require(player, GymPermissions.CREATE);
                    // Only battles at this gym block the replacement, unlike field edits which
                    // wait for all battles.
                    AdventureConfig.require(GymService.challenges().activeCount(gym) == 0, "Gym has active battles");
                    GymService.setInitialSnapshot(gym, snapshot, player.getUUID().toString());
                });
    }

    /**
     * Builds a defending team from 1 to 6 text specs; getAsString fails on any non-primitive
     * element.
     */
    public Review specTeam(ServerPlayer player, String gym, JsonArray specs) {
        require(player, GymPermissions.CREATE);
        AdventureConfig.require(specs != null && specs.size() >= 1 && specs.size() <= 6, "Enter 1-6 Pokemon specs");
        List<String> lines = new ArrayList<>();
        for (JsonElement element : specs) { String value = element.getAsString();
            AdventureConfig.require(value.length() <= 2048, "Pokemon spec too long"); lines.add(value); }
        TeamSnapshot snapshot = PixelmonBridge.fromSpecs(lines, GymService.server().registryAccess(),
                ConfigManager.global().maxPokemonNbtBytes);
        // The snapshot is restored into Pokemon copies so the gym's rules are checked on real
        // objects rather than on the spec text.
        List<String> failures = PixelmonBridge.validateDefenderCopies(PixelmonBridge.restore(
                snapshot, GymService.server().registryAccess(), true),
                AdventureService.requireGym(gym).rules);
        AdventureConfig.require(failures.isEmpty(), String.join(" ", failures));
        return stage(player, "Replace defending team from specs for " + gym,
                "Existing initial and defending team", ConfigManager.GSON.toJson(lines),
                snapshot.fingerprint, () -> {
                    require(player, GymPermissions.CREATE);
                    AdventureConfig.require(GymService.challenges()
                            .activeCount(gym) == 0, "Wait for this gym's active battles to finish");
                    GymService.setInitialSnapshot(gym, snapshot, player.getUUID().toString());
                });
    }

    /**
     * Stages a world-building action; anything the action depends on (position, facing, dimension,
     * target block, selection) is captured now and, where it matters, rechecked on commit.
     */
    public Review operation(ServerPlayer player, String op, JsonObject input) {
        require(player, GymPermissions.STRUCTURE);
        String target = string(input, "target"); Checked action; String description;
        // Where the player stood at review time; position-dependent operations
        // are rejected on commit if the player has moved, turned or changed dimension.
        Vec3 reviewedPosition = player.position();
        String reviewedDimension = player.level().dimension().location().toString();
        float reviewedYaw = player.getYRot();
        // For every op except capture and undo the target template must already exist, and its
        // JSON digest is kept for the commit; those two get an empty fingerprint, which the commit
        // skips via isBlank.
        String templateFingerprint = Set.of("capture", "undo").contains(op) ? "" :
                AdventureService.digest(ConfigManager.GSON.toJson(
                        GymService.structures().require(target)));
        switch (op) {
            // The selection map is captured now and compared by equals on commit, so moving either
            // corner in between rejects the capture.
            case "capture" -> { String gym = string(input, "gym");
                Map<String, Object> selection = GymService.structures().selectionSnapshot(player);
                AdventureConfig.require(selection.containsKey("pos1") && selection.containsKey("pos2"),
                        "Select both corners first");
                description = "Save selection " + selection + " as " + target + " for " + gym;
                action = () -> { AdventureConfig.require(selection.equals(
                        GymService.structures().selectionSnapshot(player)),
                        "Selection changed after review; preview again");
                    GymService.structures().capture(player, target, gym); }; }
            // leader and origin read the player's location when they run, which is why the commit
            // checks the player has not moved.
            case "leader" -> { description = "Save current feet/facing as leader for " + target;
                action = () -> GymService.structures().leader(player, target); }
            case "origin" -> { description = "Set editing origin to current feet for " + target;
                action = () -> GymService.structures().origin(player, target); }
            // pick looks up to 6 blocks along the view with fluids ignored; the hit block is fixed
            // now, so the commit only checks the dimension.
            case "lootmark" -> { require(player, GymPermissions.LOOT); String table = string(input, "table");
                HitResult hit = player.pick(6.0, 0.0F, false);
                AdventureConfig.require(hit instanceof BlockHitResult, "Look at a container");
                BlockPos pos = ((BlockHitResult) hit).getBlockPos();
                description = "Bind " + table + " to targeted structure container";
                action = () -> { require(player, GymPermissions.LOOT);
                    AdventureConfig.require(player.level().dimension().location().toString()
                            .equals(reviewedDimension), "Your dimension changed after review");
                    GymService.structures().markLoot(player, target, pos, table); }; }
            // Rotation defaults to 0 and must be 0 to 3; the level and the block under the
            // player's feet are fixed now, while the random seed is drawn at commit time.
            case "place" -> { int rotation = input.has("rotation") ? input.get("rotation").getAsInt() : 0;
                AdventureConfig.require(rotation >= 0 && rotation <= 3, "Rotation must be 0-3");
                ServerLevel level = player.serverLevel(); BlockPos pos = player.blockPosition().below();
                description = "Place " + target + " at " + pos.toShortString() + " rotation " + rotation;
                action = () -> GymService.structures().place(level, target, pos, rotation,
                        player.getRandom().nextLong()); }
            case "undo" -> { description = "Undo recorded placement " + target + " if unedited";
                action = () -> GymService.structures().undo(target); }
            default -> throw new IllegalArgumentException("Unknown builder operation");
        }
        // The fingerprint here is only the op name joined to the target, used as a label in the
        // audit log.
        return stage(player, description, "World operation pending", "Only the reviewed operation will run",
                op + target, () -> { require(player, GymPermissions.STRUCTURE);
                    if (!templateFingerprint.isBlank())
                        AdventureConfig.require(templateFingerprint.equals(AdventureService.digest(
                                ConfigManager.GSON.toJson(GymService.structures().require(target)))),
                                "Template changed after review; preview again");
                    // Squared distance under 0.0001 means within 0.01 blocks; yaw must match
                    // within 0.01 degrees.
                    if (op.equals("leader") || op.equals("origin"))
                        AdventureConfig.require(player.position().distanceToSqr(reviewedPosition) < 0.0001
                                        && player.level().dimension().location().toString().equals(reviewedDimension)
                                        && Math.abs(player.getYRot() - reviewedYaw) < 0.01,
                                "Your position or facing changed after review; preview again");
                    action.run(); });
    }

    /**
     * Stages a re-run of reward claiming for an online player whose profile this server owns; the
     * count shown is the one at staging time.
     */
    public Review retry(ServerPlayer player, String uuid) {
        require(player, GymPermissions.REWARD);
        ServerPlayer target = GymService.server().getPlayerList().getPlayer(UUID.fromString(uuid));
        AdventureConfig.require(target != null, "Player must be online on this server");
        // A blank access result is what counts as owned by this server.
        AdventureConfig.require(service.access(target).isBlank(), "Player profile is not owned by this server");
        int count = GymService.player(target).pendingRewards.size();
        AdventureConfig.require(count > 0, "There are no durable pending receipts to retry");
        return stage(player, "Retry " + count + " pending rewards for " +
                target.getGameProfile().getName(), "Pending receipts only",
                "Consumed or ambiguous receipts are never recreated", uuid,
                () -> { require(player, GymPermissions.REWARD); GymService.claim(target, true); });
    }

    /**
     * The draft is removed before the checks run, so a wrong token, an expired draft or a failing
     * action all discard it and the admin must stage again.
     */
    public void confirm(ServerPlayer player, String token) {
        Draft d = drafts.remove(player.getUUID());
        AdventureConfig.require(d != null && d.review.token().equals(token)
                && d.review.expiresAt() > System.currentTimeMillis(), "Review expired or token is invalid");
        try {
            // The audit entry and message follow only if the action finishes without throwing.
            d.action.run();
            AuditLog.write("adventure_admin_commit", Map.of("actor", player.getUUID(),
                    "review", token, "summary", d.review.summary(), "fingerprint", d.fingerprint));
            AdventureService.tell(player, "Published: " + d.review.summary());
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged; only checked ones are wrapped below.
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Discards any pending draft without running it.
     */
    public void cancel(ServerPlayer player) { drafts.remove(player.getUUID()); }

    /**
     * Tokens are random UUIDs and drafts expire 60,000 ms (one minute) after staging; the review
     * audit entry records the title but not the fingerprint.
     */
    private Review stage(ServerPlayer p, String title, String before, String after,
                         String fingerprint, Checked action) {
        String token = UUID.randomUUID().toString();
        Review review = new Review(token, title, bound(before), bound(after),
                System.currentTimeMillis() + 60_000L);
        drafts.put(p.getUUID(), new Draft(review, fingerprint, action));
        AuditLog.write("adventure_admin_review", Map.of("actor", p.getUUID(),
                "review", token, "summary", title));
        return review;
    }
    /**
     * Example: a 15,000-character JSON preview keeps its first 12,000 characters plus the note;
     * the stored action still works on the full value.
     */
    private static String bound(String text) {
        return text.length() > 12_000 ? text.substring(0, 12_000) +
                "\n[Preview truncated; validation covers the full value]" : text;
    }
    /**
     * Structure and loot have their own nodes; every other kind maps to CREATE.
     */
    private static PermissionNode<Boolean> permission(String kind) {
        return switch (kind) { case "structure" -> GymPermissions.STRUCTURE;
            case "loot" -> GymPermissions.LOOT; default -> GymPermissions.CREATE; };
    }
    /**
     * With required=true an empty or null list is rejected; a non-empty list must parse through
     * fromSpecs under the NBT size limit.
     */
    private void validateTeam(List<String> specs, boolean required) {
        if (specs == null || specs.isEmpty()) AdventureConfig.require(!required, "Encounter team is empty");
        else PixelmonBridge.fromSpecs(specs, GymService.server().registryAccess(),
                ConfigManager.global().maxPokemonNbtBytes);
    }
    /**
     * Only teams absent from the live config are parsed, compared by list content. Example: an
     * edit that changes nothing yields an empty set and parses no teams; more than 128 new teams
     * are refused.
     */
    private void validateEncounters(AdventureConfig config) {
        Set<List<String>> old = teams(service.config()), changed = teams(config);
        changed.removeAll(old);
        AdventureConfig.require(changed.size() <= 128,
                "Validate at most 128 changed encounter teams per review; split a bulk import into smaller edits");
        for (List<String> specs : changed) validateTeam(specs, true);
    }
    /**
     * Gathers rematch teams, TRAINER trial steps and every gauntlet node team; identical teams
     * collapse into one set entry.
     */
    private static Set<List<String>> teams(AdventureConfig config) {
        Set<List<String>> teams = new HashSet<>();
        for (AdventureConfig.Gym g : config.gyms.values()) {
            g.rematches.forEach(t -> teams.add(t.team));
            g.trial.steps.stream().filter(s -> s.kind.equals("TRAINER")).forEach(s -> teams.add(s.team));
        }
        for (AdventureConfig.Gauntlet g : config.gauntlets.values()) g.nodes.values().forEach(n -> teams.add(n.team));
        return teams;
    }
    /**
     * Walks a dotted path through existing objects and replaces only an existing leaf. Arrays must
     * replace arrays and objects objects; primitives must agree on being boolean and being number,
     * so 5 cannot become "5" but one string can replace another. The value is deep-copied so the
     * caller's element is not shared.
     */
    private static void set(JsonObject root, String path, JsonElement value) {
        AdventureConfig.require(path != null && path.length() <= 256 && !path.isBlank(), "Missing field path");
        String[] pieces = path.split("\\."); JsonObject parent = root;
        for (int i = 0; i < pieces.length - 1; i++) {
            AdventureConfig.require(parent.has(pieces[i]) && parent.get(pieces[i]).isJsonObject(), "Unknown field path");
            parent = parent.getAsJsonObject(pieces[i]);
        }
        String field = pieces[pieces.length - 1]; AdventureConfig.require(parent.has(field), "Unknown field");
        JsonElement old = parent.get(field); AdventureConfig.require(!value.isJsonNull(), "Null values are not accepted");
        boolean same = old.isJsonArray() ? value.isJsonArray() : old.isJsonObject() ? value.isJsonObject() :
                old.isJsonPrimitive() && value.isJsonPrimitive() && old.getAsJsonPrimitive().isBoolean() ==
                        value.getAsJsonPrimitive().isBoolean() && old.getAsJsonPrimitive().isNumber() ==
                        value.getAsJsonPrimitive().isNumber();
        AdventureConfig.require(same, "Value has the wrong JSON type");
        parent.add(field, value.deepCopy());
    }

    /**
     * Reads a required primitive argument of at most 256 characters; numbers and booleans come
     * back as their text form.
     */
    public static String string(JsonObject object, String key) {
        AdventureConfig.require(object.has(key) && object.get(key).isJsonPrimitive(), "Missing " + key);
        String value = object.get(key).getAsString();
        AdventureConfig.require(value.length() <= 256, "Argument too long");
        return value;
    }
}
