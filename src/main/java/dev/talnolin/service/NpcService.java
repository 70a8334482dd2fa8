/*
 * Keeps one persistent Pixelmon NPC per enabled gym at the configured dimension and position, and
 * also builds short-lived invisible NPCs that act as battle opponents. A gym NPC's UUID comes from
 * the config or is derived from the gym id, so the in-memory cache, the level's entity lookup and
 * Pixelmon's NPC tracker all resolve the same entity, and a new NPC is built only when all three
 * miss. Every persistent NPC found or created is tagged in its persistent data with the gym id,
 * and those tags drive the area searches in remove, nearby and duplicate cleanup. tick re-runs
 * spawning on a timer without loading chunks, so a missing NPC returns once its chunk is loaded.
 */
package dev.talnolin.service;

import com.pixelmonmod.pixelmon.api.behaviour.impl.LookAtNearbyBehaviourProvider;
import com.pixelmonmod.pixelmon.api.entity.npc.NPCTracker;
import com.pixelmonmod.pixelmon.api.entity.npc.StoredEntity;
import com.pixelmonmod.pixelmon.api.model.RenderingHandler;
import com.pixelmonmod.pixelmon.api.npc.entity.EntityProperties;
import com.pixelmonmod.pixelmon.api.texture.TextureProvider;
import com.pixelmonmod.pixelmon.entities.npcs.NPC;

import dev.talnolin.TalnoLin;
import dev.talnolin.config.ConfigManager;
import dev.talnolin.config.GymConfig;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class NpcService {
    public static final String GYM_TAG = "TalnoLinGym";
    public static final String MANAGED_TAG = "TalnoLinManaged";
    private static final String LEGACY_DEFAULT_SKIN =
            "pixelmon:textures/entity/npcs/shopkeeper/default.png";
    private static final ResourceLocation DEFAULT_SKIN =
            ResourceLocation.parse("pixelmon:textures/steve/pokemaniac1.png");

    private final MinecraftServer server;
    /**
     * Cache of gym NPCs keyed by their UUID; an entry is re-checked before each use and dropped
     * when it no longer points at a live entity in the right level.
     */
    private final Map<UUID, NPC> managed = new HashMap<>();
    /**
     * Wall-clock milliseconds before which tick does nothing; the constructor sets the first pass
     * 10 seconds after startup.
     */
    private long nextReconcile;

    public NpcService(MinecraftServer server) {
        this.server = server;
        this.nextReconcile = System.currentTimeMillis() + 10_000L;
    }

    public void tick() {
        long now = System.currentTimeMillis();
        if (now < nextReconcile) {
            return;
        }

        // The next pass is scheduled before any work is done, so a slow or failing pass still
        // waits a full interval; for example, npcReconcileSeconds 30 gives 30,000 ms.
        nextReconcile = now + ConfigManager.global().npcReconcileSeconds * 1_000L;
        ConfigManager.gyms()
                .values()
                .stream()
                .filter(gym -> gym.enabled && gym.npc.enabled)
                .forEach(
                        gym -> {
                            // forceChunk is false here, so a gym whose chunk is not loaded gets
                            // null and is skipped, and a failure for one gym is logged without
                            // stopping the others.
                            try {
                                spawn(gym, false);
                            } catch (RuntimeException exception) {
                                TalnoLin.LOGGER.warn(
                                        "Could not reconcile NPC for gym {}",
                                        gym.id,
                                        exception);
                            }
                        });
    }

    /**
     * The public variants differ only in cleanup: spawn also discards nearby duplicates of the
     * kept NPC, while spawnInstance leaves them.
     */
    public NPC spawn(GymConfig gym, boolean forceChunk) {
        return spawn(gym, forceChunk, true);
    }

    public NPC spawnInstance(GymConfig gym) {
        return spawn(gym, false, false);
    }

    /**
     * Returns null when the chunk is not loaded and not forced, or when the tracker knows the NPC
     * but it is not live here; throws for an unknown dimension, a UUID held by a non-NPC entity,
     * or a failed add.
     */
    private NPC spawn(GymConfig gym, boolean forceChunk, boolean cleanDuplicates) {
        ServerLevel level =
                level(gym)
                        .orElseThrow(
                                () ->
                                        new IllegalArgumentException(
                                                "Unknown NPC dimension " + gym.npc.dimension));
        BlockPos pos = BlockPos.containing(gym.npc.x, gym.npc.y, gym.npc.z);
        if (forceChunk) {
            level.getChunk(pos);
        } else if (!level.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
            return null;
        }

        UUID id = npcUuid(gym);
        NPC remembered = managed.get(id);
        // The cached NPC is reused only if it is still in this level, added, alive and not
        // removed; otherwise the entry is dropped and the lookups below run.
        if (remembered != null
                && remembered.level() == level
                && remembered.isAddedToLevel()
                && remembered.isAlive()
                && !remembered.isRemoved()) {
            tag(remembered, gym.id);
            if (cleanDuplicates) {
                cleanupLocalDuplicates(level, gym, remembered);
            }
            return remembered;
        }
        managed.remove(id);

        // Finds a loaded entity with this UUID; an NPC is adopted and re-tagged, but any other
        // entity type makes the UUID unusable and the call throws.
        Entity existing = level.getEntity(id);
        if (existing instanceof NPC npc) {
            tag(npc, gym.id);
            managed.put(id, npc);
            if (cleanDuplicates) {
                cleanupLocalDuplicates(level, gym, npc);
            }
            return npc;
        }
        if (existing != null) {
            throw new IllegalStateException("Configured NPC UUID belongs to another entity");
        }
        // The tracker can know the NPC while it is not loaded; returning null then avoids building
        // a second NPC with the same UUID, and when forcing in the same dimension it loads the
        // chunk at the last known position so a later call can find it.
        StoredEntity<NPC> stored = NPCTracker.find(id);
        if (stored != null) {
            NPC tracked = stored.findEntity(level);
            if (tracked == null || !tracked.isAlive() || tracked.isRemoved()) {
                if (forceChunk && level.dimension().equals(stored.world())) {
                    level.getChunk(stored.lastPosition());
                }
                return null;
            }
            tag(tracked, gym.id);
            managed.put(id, tracked);
            if (cleanDuplicates) {
                cleanupLocalDuplicates(level, gym, tracked);
            }
            return tracked;
        }

        TextureProvider texture = texture(gym.npc.skin);
        RenderingHandler renderer = RenderingHandler.player(gym.npc.slimModel, texture);

        NPC created =
                NPC.builder()
                        .uuid(id)
                        .name(Component.literal(gym.npc.name))
                        .renderingHandler(renderer)
                        .noInteractions()
                        .properties(
                                EntityProperties.builder()
                                        .invulnerable()
                                        .immovable()
                                        .notPushable()
                                        .nameplate()
                                        .title(Component.literal(gym.npc.title))
                                        .build())
                        .position(gym.npc.x, gym.npc.y, gym.npc.z)
                        .aiProvider(new LookAtNearbyBehaviourProvider(8.0F, false, 0.0F))
                        .track()
                        .build(level);
        if (!level.addFreshEntity(created)) {
            throw new IllegalStateException(
                    "Minecraft rejected the gym NPC entity; check the configured UUID and location");
        }
        created.track();
        // Rotation is applied after the entity has been added to the level rather than through the
        // builder.
        created.setYRot(gym.npc.yaw);
        created.setXRot(gym.npc.pitch);
        tag(created, gym.id);
        // A created NPC that did not attach is discarded and not cached, so no half-added entity
        // is left behind.
        if (!created.isAddedToLevel() || !created.isAlive()) {
            // The flags are read before remove, which would otherwise change what the message
            // reports.
            String diagnostic =
                    " (added="
                            + created.isAddedToLevel()
                            + ", alive="
                            + created.isAlive()
                            + ", removed="
                            + created.isRemoved()
                            + ")";
            created.remove(Entity.RemovalReason.DISCARDED);
            throw new IllegalStateException(
                    "The gym NPC did not attach to the target world" + diagnostic);
        }
        managed.put(id, created);
        if (cleanDuplicates) {
            cleanupLocalDuplicates(level, gym, created);
        }
        return created;
    }

    /**
     * Builds an untracked, invisible, gravity-free NPC 3 blocks along +X from the player, named
     * with the given name or the gym display name when that is null or blank; it is not cached or
     * gym-tagged, only flagged as a transient opponent.
     */
    public NPC transientOpponent(ServerPlayer player, GymConfig gym, String name) {
        ServerLevel level = (ServerLevel) player.level();
        NPC npc =
                NPC.builder()
                        .name(
                                Component.literal(
                                        name == null || name.isBlank() ? gym.displayName : name))
                        .renderingHandler(
                                RenderingHandler.player(gym.npc.slimModel, texture(gym.npc.skin)))
                        .noInteractions()
                        .properties(
                                EntityProperties.builder()
                                        .invulnerable()
                                        .immovable()
                                        .notPushable()
                                        .noNameplate()
                                        .title(Component.empty())
                                        .build())
                        .position(player.getX() + 3.0D, player.getY(), player.getZ())
                        .noTracking()
                        .build(level);
        npc.setInvisible(true);
        npc.setNoGravity(true);
        npc.getPersistentData().putBoolean("TalnoLinTransientOpponent", true);
        if (!level.addFreshEntity(npc)) {
            throw new IllegalStateException("Could not add transient Pixelmon battle NPC");
        }
        return npc;
    }

    /**
     * Returns false when the dimension is unknown or no NPC is found, and removes at most one
     * entity; the cache entry is dropped first either way.
     */
    public boolean remove(GymConfig gym) {
        Optional<ServerLevel> level = level(gym);
        if (level.isEmpty()) {
            return false;
        }
        ServerLevel world = level.get();
        UUID id = npcUuid(gym);
        NPC remembered = managed.remove(id);
        if (remembered != null && remembered.isAlive() && !remembered.isRemoved()) {
            remembered.remove(Entity.RemovalReason.DISCARDED);
            return true;
        }
        // Loads the chunk at the configured position so the UUID lookup and the area search below
        // can see the NPC.
        world.getChunk(BlockPos.containing(gym.npc.x, gym.npc.y, gym.npc.z));
        Entity entity = world.getEntity(id);
        if (entity == null) {
            // Falls back to the first NPC tagged with this gym within 4 blocks of the configured
            // position, covering NPCs whose UUID differs from the computed one.
            AABB area = new AABB(BlockPos.containing(gym.npc.x, gym.npc.y, gym.npc.z)).inflate(4.0D);
            entity =
                    world
                            .getEntitiesOfClass(
                                    NPC.class, area, npc -> gym.id.equals(gymId(npc)))
                            .stream()
                            .findFirst()
                            .orElse(null);
        }
        if (entity == null) {
            return false;
        }
        entity.remove(Entity.RemovalReason.DISCARDED);
        return true;
    }

    /**
     * The UUID lookup runs only when the player is in the configured dimension; squared distances
     * avoid a root, so a challenge distance of 5 accepts any squared distance up to 25.
     */
    public Optional<NPC> nearby(ServerPlayer player, GymConfig gym) {
        Entity entity =
                player.level().dimension().location().toString().equals(gym.npc.dimension)
                        ? ((ServerLevel) player.level()).getEntity(npcUuid(gym))
                        : null;
        if (entity instanceof NPC npc
                && npc.distanceToSqr(player)
                        <= gym.access.npcChallengeDistance * gym.access.npcChallengeDistance) {
            return Optional.of(npc);
        }
        // The fallback box is a cube around the player's bounding box, so its corners reach
        // further than the challenge distance.
        AABB box = player.getBoundingBox().inflate(gym.access.npcChallengeDistance);
        return ((ServerLevel) player.level())
                .getEntitiesOfClass(NPC.class, box, found -> gym.id.equals(gymId(found)))
                .stream()
                .findFirst();
    }

    public static String gymId(Entity entity) {
        return entity.getPersistentData().getString(GYM_TAG);
    }

    /**
     * Writes both the gym id and the managed flag; every path in spawn that returns a persistent
     * NPC calls this.
     */
    public static void tag(Entity entity, String gymId) {
        entity.getPersistentData().putString(GYM_TAG, gymId);
        entity.getPersistentData().putBoolean(MANAGED_TAG, true);
    }

    /**
     * Removes other NPCs tagged with {@code gym} near the kept one, leaving
     * structure-placed NPCs alone.
     */
    private static void cleanupLocalDuplicates(ServerLevel level, GymConfig gym, NPC keep) {
        // Only looks within 4 blocks of the kept NPC. NPCs carrying a non-blank
        // "TalnoLinStructure" value are never removed here.
        AABB area = keep.getBoundingBox().inflate(4.0D);
        for (NPC candidate :
                level.getEntitiesOfClass(
                        NPC.class,
                        area,
                        npc ->
                                npc != keep
                                        && gym.id.equals(gymId(npc))
                                        && npc.getPersistentData()
                                                .getString("TalnoLinStructure")
                                                .isBlank())) {
            candidate.remove(Entity.RemovalReason.DISCARDED);
            TalnoLin.LOGGER.warn(
                    "Removed duplicate managed NPC for gym {} at {}",
                    gym.id,
                    candidate.blockPosition());
        }
    }

    /**
     * An empty result means the dimension id parsed but no such level is loaded; a malformed id
     * throws from ResourceLocation.parse instead.
     */
    private Optional<ServerLevel> level(GymConfig gym) {
        ResourceKey<Level> key =
                ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(gym.npc.dimension));
        return Optional.ofNullable(server.getLevel(key));
    }

    /**
     * A non-blank, parsable configured UUID wins; a blank or malformed one falls back to a
     * name-based UUID from "talnolin:npc:" plus the gym id, which stays the same across restarts.
     */
    private static UUID npcUuid(GymConfig gym) {
        if (!gym.npc.uuid.isBlank()) {
            try {
                return UUID.fromString(gym.npc.uuid);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return UUID.nameUUIDFromBytes(("talnolin:npc:" + gym.id).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Null, blank or the legacy default path map to the default skin; http and https values become
     * URL textures with the default as fallback; anything else is parsed as a resource location,
     * and a parse failure also gives the default.
     */
    private static TextureProvider texture(String skin) {
        String configured = skin == null ? "" : skin.trim();
        if (configured.isBlank() || LEGACY_DEFAULT_SKIN.equals(configured)) {
            configured = DEFAULT_SKIN.toString();
        }
        if (configured.startsWith("https://") || configured.startsWith("http://")) {
            return TextureProvider.url(configured, DEFAULT_SKIN);
        }
        try {
            return TextureProvider.resource(ResourceLocation.parse(configured));
        } catch (RuntimeException ignored) {
            return TextureProvider.resource(DEFAULT_SKIN);
        }
    }
}
