// Stand-in for Minecraft's Level (host program, not rebuilt): a dimension's chunks, blocks, block entities and entities, kept in memory.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.BlockCapability;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;

    private final ResourceKey<Level> dimension;
    private final Map<Long, LevelChunk> chunks = new LinkedHashMap<>();
    protected final Map<java.util.UUID, Entity> entities = new LinkedHashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    public final RandomSource random;

    protected Level(ResourceKey<Level> dimension, long seed) {
        this.dimension = dimension;
        this.random = RandomSource.create(seed);
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public abstract MinecraftServer getServer();

    public abstract RegistryAccess registryAccess();

    public RandomSource getRandom() { return random; }

    /** The stand-in runs only the server side. */
    public boolean isClientSide() { return false; }

    public <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> key) {
        return registryAccess().<T>registryOrThrow(key).asLookup();
    }

    // Build limits and border

    public int getMinBuildHeight() { return MIN_Y; }

    public int getMaxBuildHeight() { return MAX_Y; }

    public boolean isOutsideBuildHeight(int y) { return y < MIN_Y || y >= MAX_Y; }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos.getY()) && pos.getX() >= -30000000 && pos.getZ() >= -30000000
                && pos.getX() < 30000000 && pos.getZ() < 30000000;
    }

    public WorldBorder getWorldBorder() { return worldBorder; }

    // Chunks

    public synchronized boolean hasChunk(int chunkX, int chunkZ) { return chunks.containsKey(ChunkPos.asLong(chunkX, chunkZ)); }

    /** Loads (generating the first time) the chunk; true when it was made by this call. */
    public boolean loadChunk(int chunkX, int chunkZ) {
        synchronized (this) {
            long key = ChunkPos.asLong(chunkX, chunkZ);
            if (chunks.containsKey(key)) return false;
            chunks.put(key, new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
            return true;
        }
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        loadChunk(chunkX, chunkZ);
        synchronized (this) {
            return chunks.get(ChunkPos.asLong(chunkX, chunkZ));
        }
    }

    public LevelChunk getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    // Blocks

    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return Blocks.VOID_AIR.defaultBlockState();
        return getChunk(pos).getBlockState(pos);
    }

    /** Sets a block (loading its chunk); replaces or creates the block entity as the block requires. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        pos = pos.immutable();
        LevelChunk chunk = getChunk(pos);
        BlockState previous = chunk.setBlockState(pos, state);
        if (previous == state) return false;
        BlockEntity existing = chunk.getBlockEntity(pos);
        if (existing != null) {
            if (previous.getBlock() != state.getBlock()) {
                existing.setRemoved();
                chunk.removeBlockEntity(pos);
                existing = null;
            } else {
                existing.setBlockState(state);
            }
        }
        if (existing == null && state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(pos, state);
            if (created != null) {
                created.setLevel(this);
                chunk.setBlockEntity(created);
            }
        }
        return true;
    }

    /** Tells clients about a changed block; the stand-in has no clients. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return null;
        return getChunk(pos).getBlockEntity(pos);
    }

    /** One above the highest block the heightmap counts; the bottom of the world for an unloaded chunk. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        if (!hasChunk(x >> 4, z >> 4)) return getMinBuildHeight();
        return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return registryAccess().<Biome>registryOrThrow(Registries.BIOME).getHolderOrThrow(Biomes.PLAINS);
    }

    /** NeoForge extension: the capability of the block at pos (e.g. the item handler of a container). */
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, context);
    }

    /** True when no block with collision overlaps the box. */
    public boolean noCollision(Entity entity, AABB box) {
        int minX = (int) Math.floor(box.minX), maxX = (int) Math.ceil(box.maxX) - 1;
        int minY = Math.max(MIN_Y, (int) Math.floor(box.minY)), maxY = Math.min(MAX_Y - 1, (int) Math.ceil(box.maxY) - 1);
        int minZ = (int) Math.floor(box.minZ), maxZ = (int) Math.ceil(box.maxZ) - 1;
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++)
                    if (getBlockState(new BlockPos(x, y, z)).blocksMotion()) return false;
        return true;
    }

    // Entities

    public synchronized boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.containsKey(entity.getUUID())) return false;
        entity.setLevel(this);
        entities.put(entity.getUUID(), entity);
        entity.onAddedToLevel();
        return true;
    }

    /** Takes the entity out of this level's entity list (removal, logout or a change of level). */
    public synchronized void removeEntity(Entity entity) {
        if (entities.get(entity.getUUID()) == entity) {
            entities.remove(entity.getUUID());
            entity.onRemovedFromLevel();
        }
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<Entity> all;
        synchronized (this) {
            all = new ArrayList<>(entities.values());
        }
        List<T> result = new ArrayList<>();
        for (Entity entity : all) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)) {
                T typed = type.cast(entity);
                if (filter.test(typed)) result.add(typed);
            }
        }
        return result;
    }
}
