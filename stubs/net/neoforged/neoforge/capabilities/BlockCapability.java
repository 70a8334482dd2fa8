// Stand-in for NeoForge's BlockCapability (host program, not rebuilt): a capability looked up on a block, here from its block entity.
package net.neoforged.neoforge.capabilities;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class BlockCapability<T, C> {
    private final ResourceLocation name;
    private final BiFunction<BlockEntity, C, T> provider;

    /** provider: the capability of a block entity for the given context, or null when it has none. */
    BlockCapability(ResourceLocation name, BiFunction<BlockEntity, C, T> provider) {
        this.name = name;
        this.provider = provider;
    }

    @Override
    public String toString() {
        return "BlockCapability[" + name + "]";
    }

    /** What Level.getCapability answers: null when there is no block entity at pos or it lacks the capability. */
    public T getCapability(Level level, BlockPos pos, C context) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity == null ? null : provider.apply(blockEntity, context);
    }
}
