// Stand-in for Minecraft's BlockEntityType (host program, not rebuilt): an id and a factory for fresh block entities.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST = new BlockEntityType<>("chest", ChestBlockEntity::new);
    public static final BlockEntityType<BarrelBlockEntity> BARREL = new BlockEntityType<>("barrel", BarrelBlockEntity::new);

    private final ResourceLocation id;
    private final BlockEntitySupplier<? extends T> factory;

    private BlockEntityType(String name, BlockEntitySupplier<? extends T> factory) {
        this.id = ResourceLocation.withDefaultNamespace(name);
        this.factory = factory;
    }

    /** A fresh, empty block entity of this type. */
    public T create(BlockPos pos, BlockState state) { return factory.create(pos, state); }

    public static ResourceLocation getKey(BlockEntityType<?> type) { return type.id; }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
