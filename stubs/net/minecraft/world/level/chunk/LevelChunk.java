// Stand-in for Minecraft's LevelChunk (host program, not rebuilt): a 16x16 column from y=-64 to 319, generated flat, with its block entities; saved to and read from NBT.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
    private static final int MIN_Y = -64;
    private static final int SECTIONS = 24;
    /** Top of the flat world: grass at y=64 over dirt at 61..63 over stone down to the bottom. */
    private static final int SURFACE_Y = 64;

    private final ChunkPos pos;
    private final BlockState[] uniform = new BlockState[SECTIONS];
    private final BlockState[][] sections = new BlockState[SECTIONS][];
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    /**
     * Minecraft's constructor leaves the chunk all air for world generation to fill; this one lays
     * down the flat world at once.
     */
    public LevelChunk(Level level, ChunkPos pos) {
        this.pos = pos;
        for (int s = 0; s < SECTIONS; s++) {
            int base = MIN_Y + s * 16;
            BlockState first = flat(base);
            boolean same = true;
            for (int y = base + 1; y < base + 16; y++) same &= flat(y) == first;
            if (same) {
                uniform[s] = first;
            } else {
                BlockState[] states = new BlockState[4096];
                for (int i = 0; i < 4096; i++) states[i] = flat(base + (i >> 8));
                sections[s] = states;
            }
        }
    }

    private static BlockState flat(int y) {
        if (y > SURFACE_Y) return Blocks.AIR.defaultBlockState();
        if (y == SURFACE_Y) return Blocks.GRASS_BLOCK.defaultBlockState();
        if (y >= SURFACE_Y - 3) return Blocks.DIRT.defaultBlockState();
        return Blocks.STONE.defaultBlockState();
    }

    public ChunkPos getPos() { return pos; }

    private static int index(int x, int y, int z) { return (y & 15) << 8 | (z & 15) << 4 | (x & 15); }

    public BlockState getBlockState(BlockPos at) {
        int s = (at.getY() - MIN_Y) >> 4;
        // Outside the build height this stub gives void air, while Minecraft's chunk gives plain
        // air.
        if (s < 0 || s >= SECTIONS) return Blocks.VOID_AIR.defaultBlockState();
        return sections[s] == null ? uniform[s] : sections[s][index(at.getX(), at.getY(), at.getZ())];
    }

    /** Sets the state and returns the previous one. */
    public BlockState setBlockState(BlockPos at, BlockState state) {
        // Minecraft returns null when the state does not change, and it updates heightmaps and
        // makes or removes block entities; this stub returns the unchanged state and does none of
        // that.
        int s = (at.getY() - MIN_Y) >> 4;
        if (sections[s] == null) {
            if (uniform[s] == state) return state;
            BlockState[] states = new BlockState[4096];
            java.util.Arrays.fill(states, uniform[s]);
            sections[s] = states;
        }
        int i = index(at.getX(), at.getY(), at.getZ());
        BlockState previous = sections[s][i];
        sections[s][i] = state;
        return previous;
    }

    public BlockEntity getBlockEntity(BlockPos at) { return blockEntities.get(at); }

    /**
     * Minecraft's version also sets the entity's level, skips it when the block there carries no
     * block entity, and marks a replaced one removed; this stub only stores it.
     */
    public void setBlockEntity(BlockEntity entity) { blockEntities.put(entity.getBlockPos(), entity); }

    /**
     * Unlike Minecraft, the removed entity is not marked removed.
     */
    public BlockEntity removeBlockEntity(BlockPos at) { return blockEntities.remove(at); }

    /** The chunk as NBT: a palette of block states, each block's palette index (section, y, z, x order), and the block entities. */
    public CompoundTag save(Level level) {
        Map<BlockState, Integer> palette = new LinkedHashMap<>();
        int[] blocks = new int[SECTIONS * 4096];
        for (int i = 0; i < blocks.length; i++) {
            BlockState state = sections[i >> 12] == null ? uniform[i >> 12] : sections[i >> 12][i & 4095];
            blocks[i] = palette.computeIfAbsent(state, key -> palette.size());
        }
        ListTag states = new ListTag();
        palette.keySet().forEach(state -> states.add(NbtUtils.writeBlockState(state)));
        ListTag entities = new ListTag();
        blockEntities.values().forEach(entity -> entities.add(entity.saveWithFullMetadata(level.registryAccess())));
        CompoundTag tag = new CompoundTag();
        tag.put("palette", states);
        tag.put("blocks", new IntArrayTag(blocks));
        tag.put("block_entities", entities);
        return tag;
    }

    /** Replaces the generated blocks with what save() wrote, and makes the block entities again from their block. */
    public void load(Level level, CompoundTag tag) {
        ListTag states = tag.getList("palette", Tag.TAG_COMPOUND);
        BlockState[] palette = new BlockState[states.size()];
        for (int i = 0; i < palette.length; i++) palette[i] = NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), states.getCompound(i));
        int[] blocks = ((IntArrayTag) tag.get("blocks")).getAsIntArray();
        for (int s = 0; s < SECTIONS; s++) {
            BlockState[] section = new BlockState[4096];
            boolean same = true;
            for (int i = 0; i < 4096; i++) same &= (section[i] = palette[blocks[s << 12 | i]]) == section[0];
            uniform[s] = section[0];
            sections[s] = same ? null : section;
        }
        ListTag saved = tag.getList("block_entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < saved.size(); i++) {
            CompoundTag data = saved.getCompound(i);
            BlockPos at = new BlockPos(data.getInt("x"), data.getInt("y"), data.getInt("z"));
            BlockState state = getBlockState(at);
            BlockEntity entity = state.getBlock() instanceof EntityBlock block ? block.newBlockEntity(at, state) : null;
            if (entity == null) continue;
            entity.setLevel(level);
            entity.loadWithComponents(data, level.registryAccess());
            setBlockEntity(entity);
        }
    }

    /** The y of the highest block the heightmap counts in this column (local x, z), or one below the bottom if none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int s = SECTIONS - 1; s >= 0; s--) {
            if (sections[s] == null) {
                if (type.isOpaque().test(uniform[s])) return MIN_Y + s * 16 + 15;
                continue;
            }
            for (int y = 15; y >= 0; y--) {
                if (type.isOpaque().test(sections[s][y << 8 | (z & 15) << 4 | (x & 15)])) return MIN_Y + s * 16 + y;
            }
        }
        return MIN_Y - 1;
    }
}
