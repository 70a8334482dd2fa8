/*
 * Captures a selected box of world blocks into a compressed NBT template with a JSON definition,
 * and builds those templates back into the world, either by admin command or automatically when
 * new chunks load. tick() is the driver: each call advances at most one capture slice, one
 * preflight slice and one placement slice, then spawns a few leaders and processes due generation
 * candidates. Each slice is bounded by blocksPerTick and millisecondsPerTick. Placements move
 * through the status strings PREPARING, PLACING, COMPLETE, UNDOING, UNDONE, CANCELLED and ERROR in
 * StructureWorldState. Before any block changes, a per-placement journal records both the placed
 * blocks and the originals, so restarts can resume work and undo can restore the world.
 */
package dev.talnolin.world;

import com.pixelmonmod.pixelmon.entities.npcs.NPC;

import dev.talnolin.TalnoLin;
import dev.talnolin.config.ConfigManager;
import dev.talnolin.config.GymConfig;
import dev.talnolin.service.GymService;
import dev.talnolin.storage.AuditLog;

import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CommandBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.capabilities.Capabilities;

public final class GymStructures {
    /**
     * pos is relative to the template's minimum corner inside templates and Preparation.locals,
     * and absolute inside jobs and journals. data is block-entity NBT, or null when there is no
     * block entity.
     */
    private record Block(BlockPos pos, BlockState state, CompoundTag data) {}
    private record Selection(String dimension, BlockPos pos1, BlockPos pos2) {}
    private record Origin(String dimension, BlockPos pos) {}
    /**
     * Immutable progress record: blocks is the shared, growing list. captureTick replaces the
     * record with a new cursor and metadataBytes after each slice.
     */
    private record Capture(UUID player, ServerLevel level, BlockPos origin, StructureDefinition definition, List<Block> blocks, int cursor, long metadataBytes) {}
    /**
     * at is the first tick on which the candidate may run. expires limits re-queuing when the
     * footprint is not yet loaded. key is "dimension:packedChunk" and mirrors the entry in queued.
     */
    private record Candidate(String dimension, ChunkPos pos, long at, String key, long expires) {}
    /**
     * blocks and originals are parallel by index: originals.get(i) is what was at
     * blocks.get(i).pos before writing. Undo builds a Job with the two lists swapped.
     */
    private record Job(StructureWorldState.Placement placement, List<Block> blocks, List<Block> originals,
                       StructureDefinition definition) {}
    /**
     * Mutable preflight state: cursor indexes locals (template-relative). Every accepted local
     * appends one entry to blocks and one to originals, keeping them index-aligned.
     */
    private static final class Preparation {
        final StructureWorldState.Placement p; final StructureDefinition def; final List<Block> locals;
        final List<Block> blocks = new ArrayList<>(); final List<Block> originals = new ArrayList<>();
        int cursor;

        Preparation(StructureWorldState.Placement p, StructureDefinition def, List<Block> locals) {
            this.p = p; this.def = def; this.locals = locals;
        }
    }

    /**
     * Deserialised from settings.json by Gson; the defaults only apply to fields missing from the
     * file.
     */
    public static final class Settings {
        public boolean enabled = true; public int blocksPerTick = 512; public int millisecondsPerTick = 4;
        public int candidatesPerTick = 1; public int maximumQueuedChunks = 2048; public int maximumPendingPlacements = 8;

        /**
         * Clamps every limit into a fixed range. For example, blocksPerTick 10000 becomes 4096, 0
         * becomes 32, and a millisecondsPerTick of 40 becomes 15.
         */
        void normalize() {
            blocksPerTick = Math.max(32, Math.min(4096, blocksPerTick));
            millisecondsPerTick = Math.max(1, Math.min(15, millisecondsPerTick));
            candidatesPerTick = Math.max(1, Math.min(4, candidatesPerTick));
            maximumQueuedChunks = Math.max(64, Math.min(8192, maximumQueuedChunks));
            maximumPendingPlacements = Math.max(1, Math.min(32, maximumPendingPlacements));
        }
    }

    private final MinecraftServer server;
    private final Path root = ConfigManager.root().resolve("structures");
    /**
     * Journal directory lives inside the world save, not the config root, so journals stay with
     * the world they describe.
     */
    private final Path journal;
    /**
     * TreeMap keeps definitions sorted by id, so generate() tries templates in a stable order for
     * every candidate.
     */
    private final Map<String, StructureDefinition> definitions = new TreeMap<>();
    /**
     * Access-ordered LinkedHashMap used as a small cache: each get moves an entry to the end, and
     * a put beyond 16 entries evicts the least recently used template.
     */
    private final Map<String, List<Block>> templates =
            new LinkedHashMap<>(32, .75F, true) { protected boolean removeEldestEntry(Map.Entry<String, List<Block>> e) { return size() > 16; } };
    private final Map<UUID, Selection> selections = new HashMap<>();
    /**
     * Keyed "playerUuid:cleanedId"; forget() relies on that prefix format to drop a player's
     * entries.
     */
    private final Map<String, Origin> editOrigins = new HashMap<>();
    private final ArrayDeque<Candidate> candidates = new ArrayDeque<>();
    private final ArrayDeque<Capture> captures = new ArrayDeque<>(); private final ArrayDeque<Job> jobs = new ArrayDeque<>();
    private final ArrayDeque<Preparation> preparations = new ArrayDeque<>();
    /**
     * Keys of candidates currently in the deque; add() returning false stops the same chunk from
     * being queued twice.
     */
    private final Set<String> queued = new HashSet<>();
    /**
     * Definition copy taken at planning time, per placement id, so leader spawning keeps using the
     * shape the placement was built from.
     */
    private final Map<String, StructureDefinition> frozenDefinitions = new HashMap<>();
    /**
     * Maps "dimension:packedLeaderChunk" to every placement whose leader stands in that chunk;
     * chunkLoaded uses it to re-queue leader spawns.
     */
    private final Map<String, List<StructureWorldState.Placement>> leaderChunks = new HashMap<>();
    /**
     * Insertion-ordered set: a placement queued from both chunkLoaded and reconcileLeaders is held
     * once, and tick() drains it from the front.
     */
    private final LinkedHashSet<StructureWorldState.Placement> leaderQueue = new LinkedHashSet<>();
    /**
     * Round-robin index into state.placements; it only grows, and reconcileLeaders wraps it with
     * floorMod.
     */
    private int reconcileCursor;
    private final StructureWorldState state;
    /**
     * ticks counts tick() calls and is the clock for candidate delays, expiry and periodic
     * persist/reconcile.
     */
    private Settings settings = new Settings(); private long ticks; public final LootTables loot = new LootTables();

    /**
     * Loads definitions and settings first, because resuming jobs and indexing leaders below read
     * the persisted state.
     */
    public GymStructures(MinecraftServer server) {
        this.server = server; journal = server.getWorldPath(LevelResource.ROOT).resolve("data/talnolin_structures");
        // The world state object is shared through the overworld's data storage, whatever
        // dimension a placement is in.
        state = server.overworld().getDataStorage().computeIfAbsent(StructureWorldState.FACTORY, "talnolin_structures");
        load();
        // Preparation progress is held only in memory, so a placement still PREPARING at startup
        // cannot continue and is cancelled.
        for (var placement : state.placements) if (placement.status.equals("PREPARING")) { placement.status = "CANCELLED"; state.setDirty(); }
        for (var placement : state.placements) if (placement.status.equals("PLACING") || placement.status.equals("UNDOING")) {
            // Resume restarts from cursor 0. jobTick accepts a position that already holds the
            // target block, so blocks written before the restart are stepped over rather than
            // rejected.
            try { placement.cursor = 0; jobs.add(loadJob(placement)); }
            catch (Exception error) { placement.status = "ERROR"; state.setDirty(); TalnoLin.LOGGER.error("Could not resume gym structure {}", placement.id, error); }
        }
        // Rebuilds the in-memory leader index for every persisted placement; indexLeader ignores
        // placements without a leader.
        for (var p : state.placements) indexLeader(p);
    }

    // Definitions and persistent placements
    public void load() {
        // Any I/O or parse failure outside a single definition file becomes an
        // IllegalStateException, so a broken settings file stops the whole load.
        try {
            Files.createDirectories(root.resolve("templates")); Files.createDirectories(journal);
            Path config = root.resolve("settings.json");
            // Gson returns null for an empty file; the next line falls back to defaults in that
            // case.
            if (Files.exists(config)) settings = ConfigManager.GSON.fromJson(Files.readString(config), Settings.class);
            if (settings == null) settings = new Settings(); settings.normalize();
            // Writes the clamped settings back, so the file always shows the values actually in
            // effect.
            ConfigManager.atomicWrite(config, ConfigManager.GSON.toJson(settings));
            // Clearing templates forces cached block lists to be re-read and re-validated against
            // the reloaded definitions.
            definitions.clear(); templates.clear();
            try (Stream<Path> paths = Files.list(root)) {
                // Takes every .json in the root except settings.json. Each file's name minus the
                // five-character ".json" suffix is passed to normalize.
                paths.filter(p -> p.getFileName().toString().endsWith(".json") && !p.getFileName().toString().equals("settings.json"))
                     .sorted().forEach(path -> {
                         try {
                             String name = path.getFileName().toString();
                             var def = ConfigManager.GSON.fromJson(Files.readString(path), StructureDefinition.class)
                                     .normalize(name.substring(0, name.length() - 5));
                             // If two files normalize to the same id, the one later in sorted path
                             // order overwrites the earlier entry.
                             definitions.put(def.id, def);
                         } catch (Exception error) { TalnoLin.LOGGER.error("Skipping invalid structure definition {}", path, error); }
                     });
            }
            loot.load();
        } catch (Exception error) { throw new IllegalStateException("Unable to load gym structures", error); }
    }
    public Set<String> ids() { return Collections.unmodifiableSet(definitions.keySet()); }
    /**
     * Returns a deep copy made by a Gson round trip. Callers such as leader and markLoot can
     * change it freely; the map is only updated through saveDefinition.
     */
    public StructureDefinition require(String id) {
        var def = definitions.get(GymConfig.cleanId(id));
        if (def == null) throw new IllegalArgumentException("Unknown structure " + id);
        return ConfigManager.GSON.fromJson(ConfigManager.GSON.toJson(def), StructureDefinition.class);
    }
    public List<StructureWorldState.Placement> placements() { return List.copyOf(state.placements); }
    /**
     * Normalizes, writes the JSON atomically, then replaces the in-memory entry. If the write
     * throws, the map keeps the old definition.
     */
    public void saveDefinition(StructureDefinition def) throws Exception {
        def.normalize(def.id);
        ConfigManager.atomicWrite(root.resolve(def.id + ".json"), ConfigManager.GSON.toJson(def));
        definitions.put(def.id, def);
    }

    // Capture and decorating
    public void select(ServerPlayer player, int corner, BlockPos pos) {
        var selection = selections.computeIfAbsent(player.getUUID(), k -> new Selection(
                player.level().dimension().location().toString(), null, null));
        String dimension = player.level().dimension().location().toString();
        if (!dimension.equals(selection.dimension)) selection = new Selection(dimension, null, null);
        selection = corner == 1 ? new Selection(selection.dimension, pos.immutable(), selection.pos2)
                : new Selection(selection.dimension, selection.pos1, pos.immutable());
        selections.put(player.getUUID(), selection);
    }
    /**
     * Returns an empty map when the player has never selected; otherwise only the corners that are
     * set, as [x, y, z] lists.
     */
    public Map<String, Object> selectionSnapshot(ServerPlayer player) {
        Selection selected = selections.get(player.getUUID());
        if (selected == null) return Map.of();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("dimension", selected.dimension);
        if (selected.pos1 != null) result.put("pos1", List.of(selected.pos1.getX(), selected.pos1.getY(), selected.pos1.getZ()));
        if (selected.pos2 != null) result.put("pos2", List.of(selected.pos2.getX(), selected.pos2.getY(), selected.pos2.getZ()));
        return Map.copyOf(result);
    }
    public void origin(ServerPlayer player, String id) {
        // Called for its exception: an unknown id throws before any origin is stored.
        require(id);
        editOrigins.put(player.getUUID() + ":" + GymConfig.cleanId(id), new Origin(player.serverLevel().dimension().location().toString(), player.blockPosition()));
    }
    /**
     * Only validates and queues the capture; captureTick later reads the blocks and writes the
     * files over several ticks.
     */
    public void capture(ServerPlayer player, String rawId, String gymId) throws Exception {
        String id = GymConfig.cleanId(rawId); if (id.equals("invalid")) throw new IllegalArgumentException("Invalid structure ID");
        // Ids of captures still in the queue also count as taken, so two queued captures cannot
        // write the same template file.
        if (definitions.containsKey(id) || captures.stream().anyMatch(c -> c.definition.id.equals(id))) throw new IllegalArgumentException("Structure exists; use a new ID to preserve existing templates");
        if (captures.size() >= 4) throw new IllegalArgumentException("Capture queue is full");
        GymConfig gym = ConfigManager.gym(gymId).orElseThrow(() -> new IllegalArgumentException("Unknown gym"));
        Selection s = selections.get(player.getUUID());
        if (s == null || s.pos1 == null || s.pos2 == null) throw new IllegalArgumentException("Select pos1 and pos2 first");
        if (!s.dimension.equals(player.level().dimension().location().toString())) throw new IllegalArgumentException("Selection is in another dimension");
        // The minimum corner becomes the template origin. Sizes are inclusive: pos1.x 10 and
        // pos2.x 4 give min x 4 and width 7.
        BlockPos min = new BlockPos(Math.min(s.pos1.getX(), s.pos2.getX()), Math.min(s.pos1.getY(), s.pos2.getY()), Math.min(s.pos1.getZ(), s.pos2.getZ()));
        var def = new StructureDefinition(); def.id = id; def.gymId = gym.id; def.displayName = gym.displayName;
        def.width = Math.abs(s.pos1.getX() - s.pos2.getX()) + 1; def.height = Math.abs(s.pos1.getY() - s.pos2.getY()) + 1;
        def.depth = Math.abs(s.pos1.getZ() - s.pos2.getZ()) + 1; def.normalize(id);
        var bounds = new BoundingBox(min.getX(), min.getY(), min.getZ(), min.getX() + def.width - 1, min.getY() + def.height - 1, min.getZ() + def.depth - 1);
        if (!loaded(player.serverLevel(), bounds)) throw new IllegalArgumentException("All selected chunks must be loaded");
        captures.add(new Capture(player.getUUID(), player.serverLevel(), min, def, new ArrayList<>(), 0, 0L));
        // Sets the edit origin to the captured corner so leader and markLoot work right after a
        // capture without a separate origin command.
        editOrigins.put(player.getUUID() + ":" + id, new Origin(s.dimension, min));
    }
    /**
     * Stores the player's offset from the edit origin as doubles. A player at x 105.5 with origin
     * x 100 gives leaderX 5.5.
     */
    public void leader(ServerPlayer player, String id) throws Exception {
        var def = require(id); var origin = editOrigin(player, id);
        def.leaderX = player.getX() - origin.pos.getX(); def.leaderY = player.getY() - origin.pos.getY();
        def.leaderZ = player.getZ() - origin.pos.getZ(); def.leaderYaw = player.getYRot(); def.leaderEnabled = true; saveDefinition(def);
    }
    /**
     * Binds the loot table to the real container now, then stores a relative marker. Any earlier
     * marker at the same relative position is replaced.
     */
    public void markLoot(ServerPlayer player, String id, BlockPos pos, String table) throws Exception {
        var def = require(id); var origin = editOrigin(player, id); var rel = pos.subtract(origin.pos);
        if (!def.inside(rel.getX(), rel.getY(), rel.getZ())) throw new IllegalArgumentException("Container is outside the saved structure");
        loot.bind(player.serverLevel(), pos, table, player.getRandom().nextLong());
        def.loot.removeIf(m -> m.x == rel.getX() && m.y == rel.getY() && m.z == rel.getZ());
        def.loot.add(new StructureDefinition.LootMarker(rel.getX(), rel.getY(), rel.getZ(), table)); saveDefinition(def);
    }
    private Origin editOrigin(ServerPlayer player, String id) {
        var value = editOrigins.get(player.getUUID() + ":" + GymConfig.cleanId(id));
        if (value == null) throw new IllegalArgumentException("Stand at the build's lower northwest corner and run /gyms admin structure origin " + id);
        if (!value.dimension.equals(player.level().dimension().location().toString())) throw new IllegalArgumentException("Build origin is in another dimension");
        return value;
    }

    // Placement and rollback
    public String place(ServerPlayer player, String id, int rotation) throws Exception {
        // The build origin is the block under the player's feet.
        return place(player.serverLevel(), id, player.blockPosition().below(), rotation, player.getRandom().nextLong());
    }
    public String place(ServerLevel level, String id, BlockPos origin, int rotation, long seed) throws Exception {
        return plan(level, require(id), origin, rotation, seed, false);
    }
    /**
     * Only COMPLETE or ERROR placements qualify, and the whole footprint must be loaded. The
     * journal is reloaded so undo works after a restart.
     */
    public void undo(String id) throws Exception {
        var placement = state.placements.stream().filter(p -> p.id.equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown placement UUID"));
        if (!placement.status.equals("COMPLETE") && !placement.status.equals("ERROR"))
            throw new IllegalArgumentException("Only completed/error placements can be undone");
        ServerLevel level = level(placement.dimension);
        if (!loaded(level, bounds(placement))) throw new IllegalArgumentException("Load the complete structure area before undo");
        Job old = loadJob(placement);
        // Every journaled block must still match what was placed. For an ERROR placement it may
        // instead still match the original, which covers the positions never reached before the
        // failure.
        for (int i = 0; i < old.blocks.size(); i++) {
            Block b = old.blocks.get(i); Block current = readBlock(level, b.pos);
            if (!same(current, b) && !(placement.status.equals("ERROR") && same(current, old.originals.get(i))))
                throw new IllegalArgumentException("Structure has been edited; automatic undo would overwrite newer changes");
        }
        // The NPC is discarded before work starts; removeLeader does nothing if the entity is not
        // found.
        placement.status = "UNDOING"; placement.cursor = 0; removeLeader(placement);
        // Swapping the lists makes jobTick write the originals and check against the placed
        // blocks.
        jobs.add(new Job(placement, old.originals, old.blocks, old.definition)); persist();
    }

    // Chunk hooks and ticking
    public void chunkLoaded(ServerLevel level, LevelChunk chunk, boolean fresh) {
        String leaderKey = level.dimension().location() + ":" + chunk.getPos().toLong();
        leaderQueue.addAll(leaderChunks.getOrDefault(leaderKey, List.of()));
        if (!fresh || !settings.enabled || !ConfigManager.global().enabled) return;
        if (definitions.values().stream().noneMatch(def -> candidateChunk(level, chunk.getPos(), def))) return;
        String key = level.dimension().location() + ":" + chunk.getPos().toLong();
        // Candidates wait 40 ticks before running and may re-queue themselves until 1240 ticks
        // after being queued. Once the deque is at maximumQueuedChunks, new chunks are dropped.
        if (candidates.size() < settings.maximumQueuedChunks && queued.add(key))
            candidates.add(new Candidate(level.dimension().location().toString(), chunk.getPos(), ticks + 40L, key, ticks + 1240L));
    }
    /**
     * Order matters only for sharing the tick: capture, preflight and placement each process at
     * most one item before leaders and candidates run.
     */
    public void tick() {
        ticks++; captureTick();
        prepareTick();
        jobTick();
        // Up to four leader spawns per tick, taken from the front of the insertion-ordered set.
        for (int i = 0; i < 4 && !leaderQueue.isEmpty(); i++) {
            var iterator = leaderQueue.iterator(); var entry = iterator.next(); iterator.remove();
            // Non-complete placements are simply dropped; reconcileLeaders will re-add them if
            // they later become COMPLETE with a loaded leader chunk.
            if (!entry.status.equals("COMPLETE")) continue;
            try { spawnLeader(entry, loadDefinition(entry)); }
            catch (Exception error) { TalnoLin.LOGGER.warn("Could not spawn structure leader {}", entry.id, error); }
        }
        // Every candidate is added with at = ticks + 40, so the deque is ordered by at. The first
        // entry not yet due goes back to the front and ends the loop.
        for (int i = 0; i < settings.candidatesPerTick && !candidates.isEmpty(); i++) {
            Candidate candidate = candidates.remove();
            if (candidate.at > ticks) { candidates.addFirst(candidate); break; }
            // The key is freed before generate runs, so generate can re-queue the same chunk when
            // its footprint is not yet loaded.
            queued.remove(candidate.key);
            try { generate(candidate); }
            catch (Exception error) {
                TalnoLin.LOGGER.warn("Gym generation candidate failed in {} at {}", candidate.dimension, candidate.pos, error);
            }
        }
        // Every 200 ticks a bounded batch of placements is checked for leaders that need spawning.
        if (ticks % 200L == 0L) reconcileLeaders();
    }
    public void stop() { persist(); selections.clear(); editOrigins.clear(); }
    /**
     * Drops the player's selection and every edit origin whose key starts with "uuid:".
     */
    public void forget(UUID id) { selections.remove(id); editOrigins.keySet().removeIf(key -> key.startsWith(id + ":")); }
    public String status() {
        return definitions.size() + " templates, " + state.placements.size() + " placements, " +
               (jobs.size() + preparations.size()) + " work jobs, " + candidates.size() + " queued chunks";
    }

    /**
     * Serves one capture per tick. The cursor runs x fastest, then z, then y: with width 3 and
     * depth 2, cursor 7 gives x 1, z 0, y 1.
     */
    private void captureTick() {
        if (captures.isEmpty()) return; Capture c = captures.remove();
        try {
            int cursor = c.cursor, total = c.definition.width * c.definition.height * c.definition.depth;
            long metadataBytes = c.metadataBytes;
            long deadline = System.nanoTime() + settings.millisecondsPerTick * 1_000_000L;
            for (int n = 0; n < settings.blocksPerTick && cursor < total && System.nanoTime() < deadline; n++, cursor++) {
                int x = cursor % c.definition.width, z = cursor / c.definition.width % c.definition.depth,
                        y = cursor / (c.definition.width * c.definition.depth);
                BlockPos pos = c.origin.offset(x, y, z);
                // Each block's chunk is checked; if any chunk unloads mid-capture, the whole
                // capture is abandoned rather than saved partially.
                if (!c.level.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4))
                    throw new IllegalArgumentException("Capture chunk unloaded; save again after loading the build");
                BlockState block = c.level.getBlockState(pos);
                if (forbidden(block)) throw new IllegalArgumentException("Command/structure/jigsaw/portal blocks cannot be captured");
                BlockEntity entity = c.level.getBlockEntity(pos);
                CompoundTag data = entity == null ? null : entity.saveWithFullMetadata(c.level.registryAccess());
                // For containers or blocks exposing an item handler, the captured NBT comes from a
                // newly created block entity of the same type, so inventory contents are never
                // stored.
                if (entity != null && (entity instanceof Container || c.level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null) != null)) {
                    BlockEntity empty = entity.getType().create(pos, block);
                    if (empty == null) throw new IllegalArgumentException("Cannot safely capture inventory at " + pos.toShortString());
                    data = empty.saveWithFullMetadata(c.level.registryAccess());
                }
                if (data != null) {
                    // Item and loot keys plus the Forge/NeoForge extra-data compounds are stripped
                    // from every captured block entity.
                    data.remove("Items"); data.remove("LootTable"); data.remove("LootTableSeed");
                    data.remove("ForgeData"); data.remove("NeoForgeData");
                    int bytes = data.sizeInBytes();
                    // A single block over 64 KiB throws at once; otherwise its size is added to
                    // the running total, which may not exceed 8 MiB.
                    if (bytes > 64 * 1024 || (metadataBytes += bytes) > 8 * 1024 * 1024L)
                        throw new IllegalArgumentException("Block-entity metadata exceeds the capture safety limit (64 KiB per block / 8 MiB total)");
                }
                // Stored position is relative to the capture origin, so the template can be placed
                // anywhere.
                c.blocks.add(new Block(new BlockPos(x, y, z), block, data));
            }
            // The unfinished capture goes back to the front, so it keeps priority over captures
            // queued after it.
            if (cursor < total) { captures.addFirst(new Capture(c.player, c.level, c.origin, c.definition, c.blocks, cursor, metadataBytes)); return; }
            // The template file is written before the definition, so the definition only appears
            // once its template exists. The NBT also embeds the definition JSON.
            writeBlocks(root.resolve("templates").resolve(c.definition.id + ".nbt"), c.blocks, c.definition);
            saveDefinition(c.definition);
            tell(c.player, "Saved structure " + c.definition.id + " (" + total +
                    " blocks). Mark its leader and loot, then enable generation when ready.");
            AuditLog.write("structure_capture", Map.of("structure", c.definition.id, "actor", c.player, "blocks", total));
        } catch (Exception error) { tell(c.player, "Structure capture failed: " + error.getMessage()); TalnoLin.LOGGER.warn("Gym structure capture failed", error); }
    }

    /**
     * Validates and registers a placement as PREPARING without touching blocks; prepareTick and
     * jobTick do the work.
     */
    private String plan(ServerLevel level, StructureDefinition def, BlockPos origin, int rotation,
                        long seed, boolean automatic) throws Exception {
        if (jobs.size() + preparations.size() >= settings.maximumPendingPlacements) throw new IllegalArgumentException("Placement queue is full");
        if (!def.gymId.isBlank() && ConfigManager.gym(def.gymId).isEmpty()) throw new IllegalArgumentException("Template gym no longer exists");
        for (var marker : def.loot) loot.validateReference(level, marker.table);
        // floorMod maps any rotation into 0..3, so -1 becomes 3. Odd turns swap width and depth: a
        // 10 by 6 template at turn 1 covers 6 by 10.
        int turn = Math.floorMod(rotation, 4), width = turn % 2 == 0 ? def.width : def.depth, depth = turn % 2 == 0 ? def.depth : def.width;
        var box = new BoundingBox(origin.getX(), origin.getY(), origin.getZ(), origin.getX()+width-1, origin.getY()+def.height-1, origin.getZ()+depth-1);
        if (!loaded(level, box)) throw new IllegalArgumentException("The whole build footprint must be loaded; no chunks are force-generated");
        if (origin.getY() < level.getMinBuildHeight() || box.maxY() >= level.getMaxBuildHeight()) throw new IllegalArgumentException("Build extends outside world height");
        if (!level.getWorldBorder().isWithinBounds(origin) || !level.getWorldBorder().isWithinBounds(new BlockPos(box.maxX(), box.maxY(), box.maxZ())))
            throw new IllegalArgumentException("Build extends outside world border");
        // Overlap is checked against every placement in this dimension except UNDONE and CANCELLED
        // ones, including those still preparing or placing.
        if (state.placements.stream()
                .filter(other -> !other.status.equals("UNDONE") && !other.status.equals("CANCELLED") && other.dimension.equals(level.dimension().location().toString()))
                .anyMatch(other -> bounds(other).intersects(box))) throw new IllegalArgumentException("Build overlaps a recorded gym structure");
        List<Block> locals = template(def, level);
        var p = new StructureWorldState.Placement();
        p.id = UUID.randomUUID().toString(); p.template = def.id; p.gymId = def.gymId; p.dimension = level.dimension().location().toString();
        p.x = origin.getX(); p.y = origin.getY(); p.z = origin.getZ(); p.width = width; p.height = def.height; p.depth = depth;
        // The NPC UUID is fixed here so spawnLeader and removeLeader later address the same
        // entity.
        p.rotation = turn; p.seed = seed; p.createdAt = System.currentTimeMillis(); p.automatic = automatic; p.npcUuid = UUID.randomUUID().toString();
        // The leader offset is rotated into footprint space, floored, and shifted into a chunk
        // coordinate. p.x 100 with a rotated offset of 5.5 gives block 105 and chunk 6.
        var marker = StructureMath.rotate(def.leaderX, def.leaderY, def.leaderZ, def.width, def.depth, turn);
        p.leaderChunkX = (p.x + (int) Math.floor(marker[0])) >> 4; p.leaderChunkZ = (p.z + (int) Math.floor(marker[2])) >> 4; p.hasLeader = def.leaderEnabled;
        // Frozen copy used by preflight, placement and leader spawning, so later definition edits
        // do not alter this placement.
        var frozen = ConfigManager.GSON.fromJson(ConfigManager.GSON.toJson(def), StructureDefinition.class);
        p.status = "PREPARING"; state.placements.add(p); state.setDirty();
        preparations.add(new Preparation(p, frozen, locals)); frozenDefinitions.put(p.id, frozen); indexLeader(p);
        AuditLog.write("structure_placement_queued", Map.of("placement", p.id, "template", p.template, "automatic", automatic, "dimension", p.dimension));
        return p.id;
    }

    /**
     * Serves one preparation per tick. It rotates each template block into world space, checks the
     * target may be overwritten, and records the target block and the original.
     */
    private void prepareTick() {
        if (preparations.isEmpty()) return; var prep = preparations.remove(); var p = prep.p; var def = prep.def;
        ServerLevel level = level(p.dimension);
        try {
            // A missing level or any unloaded footprint chunk cancels the preparation instead of
            // waiting.
            if (level == null || !loaded(level, bounds(p))) throw new IllegalArgumentException("Placement area unloaded during preflight");
            int limit = Math.min(prep.locals.size(), prep.cursor + settings.blocksPerTick); long deadline = System.nanoTime() + settings.millisecondsPerTick * 1_000_000L;
            while (prep.cursor < limit && System.nanoTime() < deadline) {
                // The cursor advances even for skipped air blocks; without includeAir, template
                // air leaves the world untouched.
                Block local = prep.locals.get(prep.cursor++); if (!def.includeAir && local.state.isAir()) continue;
                int[] xyz = StructureMath.rotate(local.pos.getX(), local.pos.getY(), local.pos.getZ(), def.width, def.depth, p.rotation);
                BlockPos target = new BlockPos(p.x + xyz[0], p.y + xyz[1], p.z + xyz[2]);
                // Rotation.values() is NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90, so
                // rotation n turns the block state n quarter turns clockwise.
                BlockState current = level.getBlockState(target), next = local.state.rotate(Rotation.values()[p.rotation]);
                // Any existing block entity rejects the target. Otherwise a target already equal
                // to the new state passes, and a different one must be replaceable terrain under
                // the template's policy.
                if (level.getBlockEntity(target) != null || !current.equals(next)
                        && !replaceable(level, target, current, def.generation.replacement, def.generation.allowFluids))
                    throw new IllegalArgumentException("Protected/non-terrain block at " + target.toShortString());
                prep.blocks.add(new Block(target, next, local.data)); prep.originals.add(readBlock(level, target));
            }
            // An unfinished preparation goes to the back, so several pending preparations share
            // ticks in turn.
            if (prep.cursor < prep.locals.size()) { preparations.add(prep); return; }
            // Automatic builds get a stone foundation under each footprint column. Filling stops
            // at the first non-air block, after foundationDepth blocks, or at the minimum build
            // height; depth 3 above two air blocks then grass adds 2 stone.
            if (p.automatic && def.generation.foundationDepth > 0) for (int x = 0; x < p.width; x++) for (int z = 0; z < p.depth; z++) {
                BlockPos base = new BlockPos(p.x + x, p.y - 1, p.z + z);
                for (int d = 0; d < def.generation.foundationDepth && base.getY() >= level.getMinBuildHeight()
                        && level.getBlockState(base).isAir(); d++, base = base.below()) {
                    prep.blocks.add(new Block(base, Blocks.STONE.defaultBlockState(), null)); prep.originals.add(readBlock(level, base));
                }
            }
            // The journal is written and state persisted before the job is queued, so the first
            // changed block already has its original recorded on disk.
            writeJournal(p, prep.blocks, prep.originals, def); p.status = "PLACING"; persist(); jobs.add(new Job(p, prep.blocks, prep.originals, def));
        } catch (Exception error) {
            // Manual placements stay recorded as CANCELLED. Automatic ones are removed entirely,
            // along with their frozen definition and leader index entries.
            p.status = "CANCELLED"; state.setDirty();
            if (p.automatic) { state.placements.remove(p); frozenDefinitions.remove(p.id); leaderQueue.remove(p); leaderChunks.values().forEach(entries -> entries.remove(p)); leaderChunks.entrySet().removeIf(entry -> entry.getValue().isEmpty()); }
            TalnoLin.LOGGER.debug("Gym structure {} preflight cancelled: {}", p.id, error.getMessage());
        }
    }

    /**
     * Serves one job per tick. A missing level or any player inside the footprint, as an AABB
     * widened by one to cover whole blocks, postpones the job.
     */
    private void jobTick() {
        if (jobs.isEmpty()) return; Job job = jobs.remove(); var p = job.placement; ServerLevel level = level(p.dimension);
        if (level == null) { jobs.add(job); return; }
        var area = bounds(p); if (!level.getEntitiesOfClass(net.minecraft.world.entity.player.Player.class, new net.minecraft.world.phys.AABB(
                area.minX(), area.minY(), area.minZ(), area.maxX() + 1, area.maxY() + 1, area.maxZ() + 1)).isEmpty()) { jobs.add(job); return; }
        int limit = Math.min(job.blocks.size(), p.cursor + settings.blocksPerTick); long deadline = System.nanoTime() + settings.millisecondsPerTick * 1_000_000L;
        try {
            while (p.cursor < limit && System.nanoTime() < deadline) {
                Block block = job.blocks.get(p.cursor);
                // An unloaded chunk postpones the job with its cursor kept, so the slice resumes
                // at the same block.
                if (!level.getChunkSource().hasChunk(block.pos.getX() >> 4, block.pos.getZ() >> 4)) { jobs.add(job); return; }
                Block current = readBlock(level, block.pos), before = job.originals.get(p.cursor);
                // A position may hold the original (not yet written) or the target (already
                // written, as after a resume); anything else means someone edited it.
                if (!same(current, before) && !same(current, block))
                    throw new IllegalArgumentException("World was edited after preflight at " + block.pos.toShortString());
                placeBlock(level, block); p.cursor++; state.setDirty();
            }
            // In-progress cursors are persisted only on ticks divisible by 100, so a restart may
            // replay blocks; resume handles that through the check above.
            if (p.cursor < job.blocks.size()) { jobs.add(job); if (ticks % 100L == 0L) persist(); return; }
            boolean undoing = p.status.equals("UNDOING");
            if (!undoing) {
                // Each marker's loot seed mixes the placement seed with its rotated relative
                // position, so a given placement always binds the same seeds.
                for (var marker : job.definition.loot) {
                    int[] xyz = StructureMath.rotate(marker.x, marker.y, marker.z, job.definition.width, job.definition.depth, p.rotation);
                    loot.bind(level, new BlockPos(p.x+xyz[0], p.y+xyz[1], p.z+xyz[2]), marker.table, StructureMath.mix(p.seed ^ BlockPos.asLong(xyz[0], xyz[1], xyz[2])));
                }
                // COMPLETE is set before spawning so the leader path and reconcileLeaders see the
                // finished state.
                p.status = "COMPLETE"; spawnLeader(p, job.definition);
            } else p.status = "UNDONE";
            persist(); AuditLog.write(undoing ? "structure_undo" : "structure_placed", Map.of("placement", p.id, "template", p.template, "dimension", p.dimension));
            TalnoLin.LOGGER.info("Gym structure {} {} at {},{},{}", p.id, p.status, p.x, p.y, p.z);
        } catch (Exception error) { p.status = "ERROR"; persist(); TalnoLin.LOGGER.error("Gym structure placement {} stopped; its rollback journal is preserved", p.id, error); }
    }

    /**
     * Tries definitions in id order and plans at most one structure per candidate chunk. Each
     * definition splits chunk coordinates into cells of spacingChunks and picks one chunk per cell
     * from a seed; with spacing 16, chunk 37 is cell 2 and qualifies only if the offset is 5.
     */
    private void generate(Candidate candidate) throws Exception {
        if (!settings.enabled || !ConfigManager.global().enabled) return; ServerLevel level = level(candidate.dimension);
        if (level == null || !level.getChunkSource().hasChunk(candidate.pos.x, candidate.pos.z)) return;
        for (var def : definitions.values()) {
            // Eligibility is checked again at processing time because definitions, gyms or global
            // switches may have changed while the candidate waited.
            var gen = def.generation; if (!candidateChunk(level, candidate.pos, def)) continue;
            int cellX = Math.floorDiv(candidate.pos.x, gen.spacingChunks), cellZ = Math.floorDiv(candidate.pos.z, gen.spacingChunks);
            long seed = StructureMath.cellSeed(level.getSeed(), def.id, cellX, cellZ);
            int offsetX = Math.floorMod(seed, gen.spacingChunks), offsetZ = Math.floorMod(seed >>> 32, gen.spacingChunks);
            if (candidate.pos.x != cellX * gen.spacingChunks + offsetX || candidate.pos.z != cellZ * gen.spacingChunks + offsetZ) continue;
            if (!StructureMath.chance(seed, gen.chancePercent)) continue;
            if (gen.maximumPerWorld > 0 && state.placements.stream().filter(p -> p.template.equals(def.id) && !p.status.equals("UNDONE") && !p.status.equals("CANCELLED")).count() >= gen.maximumPerWorld) continue;
            // Bits from 16 upward of the cell seed pick the rotation, so the same world seed
            // always gives the same rotation for a cell.
            int rotation = def.randomRotation ? Math.floorMod((int) (seed >>> 16), 4) : 0;
            int width = rotation % 2 == 0 ? def.width : def.depth, depth = rotation % 2 == 0 ? def.depth : def.width;
            // The footprint is centred on the chunk's middle block, using the rotated width and
            // depth.
            int x = candidate.pos.getMiddleBlockX() - width / 2, z = candidate.pos.getMiddleBlockZ() - depth / 2;
            // Full-height box used only for the loaded-chunk check; the real vertical extent is
            // set later from the heightmap.
            var footprint = new BoundingBox(x, level.getMinBuildHeight(), z, x+width-1, level.getMaxBuildHeight()-1, z+depth-1);
            if (!loaded(level, footprint)) {
                // If the footprint spans unloaded chunks, the candidate is re-queued until it
                // expires. The return also means later definitions are not tried for this chunk on
                // this pass.
                if (candidates.size() < settings.maximumQueuedChunks && ticks < candidate.expires && queued.add(candidate.key))
                    candidates.add(new Candidate(candidate.dimension, candidate.pos, ticks + 40L, candidate.key, candidate.expires));
                return;
            }
            // Slope is the range of top surface heights, ignoring leaves, under the footprint; the
            // build sits yOffset above the highest column.
            int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
            for (int xx=0; xx<width; xx++) for (int zz=0; zz<depth; zz++) {
                int height = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x+xx, z+zz); low=Math.min(low, height); high=Math.max(high, height);
            }
            if (high - low > gen.maximumSlope) continue;
            BlockPos origin = new BlockPos(x, high + gen.yOffset, z), center = origin.offset(width/2, 0, depth/2);
            if (origin.getY() < gen.minimumY || origin.getY() + def.height - 1 > gen.maximumY) continue;
            var biome = level.getBiome(center);
            if (!matchesBiome(biome, gen.biomes, true) || matchesBiome(biome, gen.excludedBiomes, false)) continue;
            if (gen.villagesOnly && !village(level, center, gen.villageTypes)) continue;
            // Distances are compared squared in long arithmetic, measured centre to centre, so
            // large block distances cannot overflow an int.
            long minDistance = (long) gen.minimumDistanceBlocks * gen.minimumDistanceBlocks;
            if (state.placements.stream().filter(p -> p.dimension.equals(candidate.dimension) && !p.status.equals("UNDONE") && !p.status.equals("CANCELLED"))
                    .anyMatch(p -> squared((long) p.x + p.width / 2 - center.getX(), (long) p.z + p.depth / 2 - center.getZ()) < minDistance)) continue;
            // A plan rejection moves on to the next definition; other exception types reach tick's
            // catch and end this candidate.
            try { plan(level, def, origin, rotation, seed, true); return; } catch (IllegalArgumentException ignored) {}
        }
    }
    /**
     * Cheap filter shared by chunkLoaded, generate and inspectCandidate. A definition whose gym is
     * missing or disabled never matches.
     */
    private static boolean candidateChunk(ServerLevel level, ChunkPos chunk, StructureDefinition def) {
        var gen = def.generation; String dimension = level.dimension().location().toString();
        if (!def.enabled || gen.chancePercent <= 0 || !(gen.dimensions.contains(dimension) || gen.dimensions.contains("any"))) return false;
        if (!def.gymId.isBlank() && ConfigManager.gym(def.gymId).map(gym -> gym.enabled).orElse(false) == false) return false;
        int cellX = Math.floorDiv(chunk.x, gen.spacingChunks), cellZ = Math.floorDiv(chunk.z, gen.spacingChunks);
        long seed = StructureMath.cellSeed(level.getSeed(), def.id, cellX, cellZ);
        return chunk.x == cellX * gen.spacingChunks + Math.floorMod(seed, gen.spacingChunks)
                && chunk.z == cellZ * gen.spacingChunks + Math.floorMod(seed >>> 32, gen.spacingChunks) && StructureMath.chance(seed, gen.chancePercent);
    }

    private static long squared(long x, long z) { return x * x + z * z; }

    /**
     * Returns the first failing rule code in a fixed order, or an empty string when all pass. It
     * uses the definition's width and depth as given, and skips the block-level preflight.
     */
    public String locationRule(ServerLevel level, StructureDefinition def, BlockPos origin) {
        var gen = def.generation; var box = new BoundingBox(origin.getX(), origin.getY(), origin.getZ(),
                origin.getX() + def.width - 1, origin.getY() + def.height - 1, origin.getZ() + def.depth - 1);
        if (!loaded(level, box)) return "UNLOADED_FOOTPRINT";
        if (box.minY() < level.getMinBuildHeight() || box.maxY() >= level.getMaxBuildHeight()
                || box.minY() < gen.minimumY || box.maxY() > gen.maximumY) return "HEIGHT_LIMIT";
        if (!level.getWorldBorder().isWithinBounds(origin) || !level.getWorldBorder()
                .isWithinBounds(new BlockPos(box.maxX(), box.maxY(), box.maxZ()))) return "WORLD_BORDER";
        if (!gen.dimensions.contains("any") && !gen.dimensions.contains(level.dimension().location().toString()))
            return "DIMENSION_FILTER";
        BlockPos center = origin.offset(def.width / 2, 0, def.depth / 2);
        var biome = level.getBiome(center);
        if (!matchesBiome(biome, gen.biomes, true) || matchesBiome(biome, gen.excludedBiomes, false))
            return "BIOME_FILTER";
        if (gen.villagesOnly && !village(level, center, gen.villageTypes)) return "VILLAGE_REQUIRED";
        int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
        for (int x = 0; x < def.width; x++) for (int z = 0; z < def.depth; z++) {
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, origin.getX() + x, origin.getZ() + z);
            low = Math.min(low, y); high = Math.max(high, y);
        }
        if (high - low > gen.maximumSlope) return "TERRAIN_SLOPE";
        long minimum = (long) gen.minimumDistanceBlocks * gen.minimumDistanceBlocks;
        if (state.placements.stream().anyMatch(p -> p.dimension.equals(level.dimension().location().toString())
                && !p.status.equals("UNDONE") && !p.status.equals("CANCELLED")
                && squared((long) p.x + p.width / 2 - center.getX(), (long) p.z + p.depth / 2 - center.getZ()) < minimum))
            return "GYM_SPACING";
        if (gen.maximumPerWorld > 0 && state.placements.stream().filter(p -> p.template.equals(def.id)
                && !p.status.equals("UNDONE") && !p.status.equals("CANCELLED")).count() >= gen.maximumPerWorld)
            return "PLACEMENT_CAP";
        return "";
    }
    /**
     * Read-only preview: it never loads chunks or places blocks. The swap below changes only the
     * copy returned by require.
     */
    public Map<String, Object> inspectCandidate(ServerLevel level, String id, int chunkX, int chunkZ) {
        var def = require(id); var chunk = new ChunkPos(chunkX, chunkZ); String reason = "";
        int rotation = 0, x = chunk.getMiddleBlockX() - def.width / 2, y = 0,
                z = chunk.getMiddleBlockZ() - def.depth / 2;
        if (!candidateChunk(level, chunk, def)) reason = "DISABLED_OR_CHANCE_FILTER";
        else if (!level.getChunkSource().hasChunk(chunkX, chunkZ)) reason = "UNLOADED — NOT GENERATED BY PREVIEW";
        else {
            int cellX = Math.floorDiv(chunkX, def.generation.spacingChunks);
            int cellZ = Math.floorDiv(chunkZ, def.generation.spacingChunks);
            long seed = StructureMath.cellSeed(level.getSeed(), def.id, cellX, cellZ);
            rotation = def.randomRotation ? Math.floorMod((int) (seed >>> 16), 4) : 0;
            // Swapping width and depth on the copy lets locationRule see the rotated footprint.
            if (rotation % 2 != 0) { int temp = def.width; def.width = def.depth; def.depth = temp; }
            x = chunk.getMiddleBlockX() - def.width / 2; z = chunk.getMiddleBlockZ() - def.depth / 2;
            var footprint = new BoundingBox(x, level.getMinBuildHeight(), z, x + def.width - 1,
                    level.getMaxBuildHeight() - 1, z + def.depth - 1);
            if (!loaded(level, footprint)) reason = "UNLOADED_FOOTPRINT";
            else {
                int high = Integer.MIN_VALUE;
                for (int xx = 0; xx < def.width; xx++) for (int zz = 0; zz < def.depth; zz++)
                    high = Math.max(high, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + xx, z + zz));
                // Same origin height rule as generate: highest surface plus yOffset.
                y = high + def.generation.yOffset; reason = locationRule(level, def, new BlockPos(x, y, z));
            }
        }
        // Default x and z are the unrotated centred origin, and y stays 0 when the chunk fails
        // before heights are read.
        return Map.of("id", chunkX + ":" + chunkZ, "x", x, "y", y, "z", z, "rotation", rotation,
                "eligible", reason.isEmpty(), "reason", reason.isEmpty()
                ? "ELIGIBLE — protected-block preflight still required" : reason);
    }
    /**
     * An empty list returns emptyAny, so an empty include list admits every biome and an empty
     * exclude list excludes none. Entries starting with "#" are biome tags.
     */
    private static boolean matchesBiome(net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome,
                                        List<String> ids, boolean emptyAny) {
        if (ids.isEmpty()) return emptyAny;
        for (String id : ids) {
            if (id.equals("any")) return true;
            if (id.startsWith("#")) {
                if (biome.is(net.minecraft.tags.TagKey.create(Registries.BIOME,
                        ResourceLocation.parse(id.substring(1))))) return true;
            } else if (biome.is(ResourceKey.create(Registries.BIOME,
                    ResourceLocation.parse(id)))) return true;
        }
        return false;
    }
    /**
     * With no types or "any", a structure counts if its path starts with "village_" or it is in
     * the minecraft:village tag. Otherwise it must match a listed tag or full id, and the
     * structure start at pos must be valid.
     */
    private static boolean village(ServerLevel level, BlockPos pos, List<String> types) {
        var registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        for (var entry : level.structureManager().getAllStructuresAt(pos).keySet()) {
            ResourceLocation id = registry.getKey(entry); if (id == null) continue;
            boolean allowed = types.isEmpty() || types.contains("any")
                    ? id.getPath().startsWith("village_") || registry.getHolderOrThrow(
                    ResourceKey.create(Registries.STRUCTURE, id))
                            .is(net.minecraft.tags.TagKey.create(Registries.STRUCTURE,
                                    ResourceLocation.withDefaultNamespace("village")))
                    : types.stream().anyMatch(type -> type.startsWith("#")
                    ? registry.getHolderOrThrow(ResourceKey.create(
                            Registries.STRUCTURE, id)).is(net.minecraft.tags.TagKey.create(
                            Registries.STRUCTURE, ResourceLocation.parse(type.substring(1))))
                    : type.equals(id.toString()));
            if (allowed && level.structureManager().getStructureAt(pos, entry).isValid()) return true;
        }
        return false;
    }
    /**
     * Checks at most 64 placements per call, continuing where the last call stopped. With no
     * placements the loop never runs, so floorMod never sees a zero divisor.
     */
    private void reconcileLeaders() {
        int count = state.placements.size();
        for (int checked = 0; checked < Math.min(count, 64); checked++) {
            var p = state.placements.get(Math.floorMod(reconcileCursor++, count));
            if (p.hasLeader && p.status.equals("COMPLETE")) {
                ServerLevel world = level(p.dimension);
                if (world != null && world.getChunkSource().hasChunk(p.leaderChunkX, p.leaderChunkZ)) leaderQueue.add(p);
            }
        }
    }
    /**
     * Same key format as chunkLoaded's leaderKey: dimension plus packed chunk position.
     */
    private void indexLeader(StructureWorldState.Placement p) {
        if (!p.hasLeader) return;
        leaderChunks.computeIfAbsent(p.dimension + ":" + ChunkPos.asLong(p.leaderChunkX, p.leaderChunkZ), k -> new ArrayList<>()).add(p);
    }
    /**
     * Spawns from a Gson copy of the gym config with the NPC's uuid, dimension, position and yaw
     * replaced. Yaw gains 90 degrees per quarter turn, matching the rotated position.
     */
    private void spawnLeader(StructureWorldState.Placement p, StructureDefinition def) {
        if (!def.leaderEnabled || def.gymId.isBlank()) return;
        GymConfig source = ConfigManager.gym(def.gymId).orElse(null);
        if (source == null || !source.enabled) return;
        GymConfig copy = ConfigManager.GSON.fromJson(ConfigManager.GSON.toJson(source), GymConfig.class);
        var location = StructureMath.rotate(def.leaderX, def.leaderY, def.leaderZ, def.width, def.depth, p.rotation);
        copy.npc.enabled = true; copy.npc.uuid = p.npcUuid; copy.npc.dimension = p.dimension;
        copy.npc.x = p.x + location[0]; copy.npc.y = p.y + location[1]; copy.npc.z = p.z + location[2];
        copy.npc.yaw = def.leaderYaw + p.rotation * 90; NPC npc = GymService.npcs().spawnInstance(copy);
        // Tags the spawned NPC with the placement id in its persistent data.
        if (npc != null) npc.getPersistentData().putString("TalnoLinStructure", p.id);
    }
    private void removeLeader(StructureWorldState.Placement p) {
        ServerLevel world = level(p.dimension); if (world == null) return;
        // An unparsable stored UUID is ignored; only an entity currently found in the level is
        // discarded.
        try { var entity = world.getEntity(UUID.fromString(p.npcUuid)); if (entity != null) entity.discard(); }
        catch (IllegalArgumentException ignored) {}
    }
    /**
     * Returns null when no loaded level has this dimension id.
     */
    private ServerLevel level(String dimension) {
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(dimension)));
    }
    /**
     * Inclusive box: a 10-wide placement at x 100 spans x 100 to 109.
     */
    private static BoundingBox bounds(StructureWorldState.Placement p) {
        return new BoundingBox(p.x, p.y, p.z, p.x+p.width-1, p.y+p.height-1, p.z+p.depth-1);
    }
    /**
     * >> 4 floors negative coordinates, so block -1 maps to chunk -1 and every chunk the box
     * touches is checked.
     */
    private static boolean loaded(ServerLevel level, BoundingBox box) {
        for (int x = box.minX() >> 4; x <= (box.maxX() >> 4); x++)
            for (int z = box.minZ() >> 4; z <= (box.maxZ() >> 4); z++)
                if (!level.getChunkSource().hasChunk(x, z)) return false;
        return true;
    }
    /**
     * Blocks that are never captured or overwritten.
     */
    private static boolean forbidden(BlockState state) {
        return state.getBlock() instanceof CommandBlock || state.is(Blocks.STRUCTURE_BLOCK) || state.is(Blocks.JIGSAW)
                || state.is(Blocks.NETHER_PORTAL) || state.is(Blocks.END_PORTAL) || state.is(Blocks.END_GATEWAY);
    }
    /**
     * Block entities and forbidden blocks are never replaceable, and fluids only when allowed. Air
     * always is, and policy AIR_ONLY stops there; other policies also accept replaceable plants
     * and common terrain.
     */
    private static boolean replaceable(ServerLevel level, BlockPos pos, BlockState state, String policy, boolean fluids) {
        if (level.getBlockEntity(pos) != null || forbidden(state)) return false;
        if (!fluids && !state.getFluidState().isEmpty()) return false;
        if (state.isAir()) return true; if (policy.equals("AIR_ONLY")) return false;
        // The final clause reads as fluids && non-empty fluid, since && binds tighter than ||.
        return state.canBeReplaced() || state.is(BlockTags.DIRT) || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.BASE_STONE_NETHER) || state.is(BlockTags.SAND) || state.is(BlockTags.LEAVES)
                || state.is(BlockTags.LOGS) || state.is(BlockTags.TERRACOTTA) || state.is(Blocks.GRAVEL)
                || state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.NETHERRACK)
                || state.is(Blocks.END_STONE) || fluids && !state.getFluidState().isEmpty();
    }
    private static Block readBlock(ServerLevel level, BlockPos pos) {
        BlockEntity entity = level.getBlockEntity(pos);
        return new Block(pos, level.getBlockState(pos), entity == null ? null : entity.saveWithFullMetadata(level.registryAccess()));
    }
    /**
     * Blocks match when states are equal and their block-entity data is equal after normalizing;
     * null data only equals null.
     */
    private static boolean same(Block a, Block b) {
        return a.state.equals(b.state) && Objects.equals(normalizedData(a.data), normalizedData(b.data));
    }
    /**
     * Removes coordinates, loot-table keys, an empty item list and this code's loot markers, so
     * moved positions or freshly bound loot do not count as edits.
     */
    private static CompoundTag normalizedData(CompoundTag raw) {
        if (raw == null) return null; var data = raw.copy();
        data.remove("x"); data.remove("y"); data.remove("z");
        data.remove("LootTable"); data.remove("LootTableSeed");
        if (data.getList("Items", Tag.TAG_COMPOUND).isEmpty()) data.remove("Items");
        for (String key : List.of("NeoForgeData", "ForgeData")) {
            // getCompound yields an empty compound when the key is absent, so the key is removed
            // (a no-op) rather than added.
            var extra = data.getCompound(key);
            extra.remove("TalnoLinLoot"); extra.remove("TalnoLinLootSeed");
            if (extra.isEmpty()) data.remove(key); else data.put(key, extra);
        }
        return data;
    }
    /**
     * The old container is emptied first, so replacing it does not spill its items. The flags
     * update clients and shapes but leave out neighbour updates.
     */
    private static void placeBlock(ServerLevel level, Block block) {
        BlockEntity previous = level.getBlockEntity(block.pos);
        if (previous instanceof Container container) container.clearContent();
        level.setBlock(block.pos, block.state, net.minecraft.world.level.block.Block.UPDATE_CLIENTS
                | net.minecraft.world.level.block.Block.UPDATE_KNOWN_SHAPE);
        var entity = level.getBlockEntity(block.pos);
        if (entity != null && block.data != null) {
            CompoundTag data = block.data.copy();
            // Template or journal data may carry other coordinates, so the target position is
            // written in before loading it into the new block entity.
            data.putInt("x", block.pos.getX()); data.putInt("y", block.pos.getY()); data.putInt("z", block.pos.getZ());
            entity.loadWithComponents(data, level.registryAccess()); entity.setChanged();
        }
        level.sendBlockUpdated(block.pos, block.state, block.state, net.minecraft.world.level.block.Block.UPDATE_CLIENTS);
    }
    /**
     * Returns the cached list when present; otherwise it reads the file and rejects templates over
     * 65536 blocks or with any block outside the definition or forbidden.
     */
    private List<Block> template(StructureDefinition def, ServerLevel level) throws Exception {
        var cached = templates.get(def.id); if (cached != null) return cached;
        var blocks = readBlocks(root.resolve("templates").resolve(def.id + ".nbt"), level);
        if (blocks.size() > 65536) throw new IllegalArgumentException("Template exceeds block limit");
        for (var b : blocks) if (!def.inside(b.pos.getX(), b.pos.getY(), b.pos.getZ()) || forbidden(b.state))
            throw new IllegalArgumentException("Invalid template block");
        templates.put(def.id, blocks); return blocks;
    }
    private static void writeBlocks(Path file, List<Block> blocks, StructureDefinition def) throws Exception {
        var tag = blockTag(blocks); tag.putString("definition", ConfigManager.GSON.toJson(def)); writeNbt(file, tag);
    }
    /**
     * Each block becomes a compound with a packed long position, the serialized state and an
     * optional copy of its data.
     */
    private static CompoundTag blockTag(List<Block> blocks) {
        var root = new CompoundTag(); var list = new ListTag();
        for (var b : blocks) {
            var tag = new CompoundTag(); tag.putLong("pos", b.pos.asLong());
            tag.put("state", NbtUtils.writeBlockState(b.state));
            if (b.data != null) tag.put("data", b.data.copy()); list.add(tag);
        }
        root.put("blocks", list); return root;
    }
    /**
     * Rejects tags over 56 MiB, writes to a .tmp sibling, then moves it over the target, using a
     * plain replace where atomic moves are unsupported.
     */
    private static void writeNbt(Path file, CompoundTag tag) throws Exception {
        if (tag.sizeInBytes() > 56 * 1024 * 1024)
            throw new IllegalArgumentException("Structure NBT exceeds the 56 MiB safety limit; use a smaller build");
        Files.createDirectories(file.getParent()); Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        NbtIo.writeCompressed(tag, temp);
        try { Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
        catch (AtomicMoveNotSupportedException error) { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING); }
    }
    /**
     * Reading is capped at 64 MiB, above the 56 MiB write limit, so anything this code wrote can
     * be read back.
     */
    private static CompoundTag readNbt(Path path) throws Exception {
        return NbtIo.readCompressed(path, NbtAccounter.create(64L * 1024 * 1024));
    }
    private static List<Block> readBlocks(Path path, ServerLevel level) throws Exception { return decodeBlocks(readNbt(path), level); }
    /**
     * A missing "blocks" list decodes to an empty list rather than failing.
     */
    private static List<Block> decodeBlocks(CompoundTag root, ServerLevel level) {
        List<Block> blocks = new ArrayList<>(); var list = root.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            var tag = list.getCompound(i); blocks.add(new Block(BlockPos.of(tag.getLong("pos")),
                    decodeState(level, tag.getCompound("state")), tag.contains("data") ? tag.getCompound("data") : null));
        }
        return blocks;
    }
    /**
     * The registry check makes a template that names an unregistered block throw here with the
     * block id in the message.
     */
    private static BlockState decodeState(ServerLevel level, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.parse(tag.getString("Name"));
        if (!net.minecraft.core.registries.BuiltInRegistries.BLOCK.containsKey(id))
            throw new IllegalArgumentException("Template requires missing block " + id);
        return NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), tag);
    }
    /**
     * One file per placement id holding placed blocks, originals and the frozen definition,
     * written with the same size limit and atomic move as templates.
     */
    private void writeJournal(StructureWorldState.Placement p, List<Block> blocks, List<Block> originals,
                              StructureDefinition def) throws Exception {
        var tag = new CompoundTag(); tag.put("placed", blockTag(blocks)); tag.put("original", blockTag(originals));
        tag.putString("definition", ConfigManager.GSON.toJson(def)); writeNbt(journal.resolve(p.id + ".nbt"), tag);
    }
    /**
     * Uses the in-memory frozen copy when present; after a restart it is read back from the
     * journal and cached.
     */
    private StructureDefinition loadDefinition(StructureWorldState.Placement p) throws Exception {
        var cached = frozenDefinitions.get(p.id); if (cached != null) return cached;
        var loaded = ConfigManager.GSON.fromJson(readNbt(journal.resolve(p.id + ".nbt")).getString("definition"), StructureDefinition.class);
        frozenDefinitions.put(p.id, loaded); return loaded;
    }
    /**
     * For an UNDOING placement the originals are the blocks to write and the placed blocks are the
     * expected current contents, mirroring undo().
     */
    private Job loadJob(StructureWorldState.Placement p) throws Exception {
        var tag = readNbt(journal.resolve(p.id + ".nbt")); ServerLevel level = level(p.dimension);
        if (level == null) throw new IllegalArgumentException("Unknown placement dimension");
        List<Block> originals = decodeBlocks(tag.getCompound("original"), level), placed = decodeBlocks(tag.getCompound("placed"), level);
        return new Job(p, p.status.equals("UNDOING") ? originals : placed,
                p.status.equals("UNDOING") ? placed : originals,
                ConfigManager.GSON.fromJson(tag.getString("definition"), StructureDefinition.class));
    }
    /**
     * Writes the whole placement state immediately to the file the data storage uses for this
     * name, tagged with the current data version, then marks the state clean.
     */
    private void persist() {
        try {
            var root = new CompoundTag(); root.put("data", state.save(new CompoundTag(), server.registryAccess()));
            root.putInt("DataVersion", SharedConstants.getCurrentVersion().getDataVersion().getVersion());
            writeNbt(server.getWorldPath(LevelResource.ROOT).resolve("data/talnolin_structures.dat"), root);
            state.setDirty(false);
        } catch (Exception error) { throw new IllegalStateException("Cannot persist the gym structure journal; placement stopped", error); }
    }
    private void tell(UUID uuid, String message) {
        // Players who are offline are skipped silently.
        ServerPlayer player = server.getPlayerList().getPlayer(uuid);
        if (player != null) player.sendSystemMessage(Component.literal("[TalnoLin] " + message));
    }
}
