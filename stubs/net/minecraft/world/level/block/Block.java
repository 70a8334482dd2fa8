// Stand-in for Minecraft's Block (host program, not rebuilt): a block type with its states, tags and item form.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_KNOWN_SHAPE = 16;

    protected final StateDefinition stateDefinition;
    private BlockState defaultBlockState;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder builder = new StateDefinition.Builder(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create();
        defaultBlockState = stateDefinition.any();
    }

    protected void createBlockStateDefinition(StateDefinition.Builder builder) {
    }

    protected final void registerDefaultState(BlockState state) { defaultBlockState = state; }

    public final BlockState defaultBlockState() { return defaultBlockState; }

    public StateDefinition getStateDefinition() { return stateDefinition; }

    /** Stand-in: tag membership as BlockTags registered it in BuiltInRegistries.BLOCK. */
    public boolean isInTag(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.isInTag(tag, BuiltInRegistries.BLOCK.getKey(this)); }

    public FluidState getFluidState(BlockState state) { return FluidState.EMPTY; }

    public boolean canBeReplaced(BlockState state) { return properties.replaceable; }

    public boolean hasCollision(BlockState state) { return properties.hasCollision; }

    /** Turns every direction-valued property (facing) by the rotation. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Minecraft's base Block leaves a state unchanged on rotate, and only facing blocks
        // override it; this stub turns every Direction property of any block.
        BlockState result = state;
        for (Property<?> property : stateDefinition.getProperties()) {
            if (property.getValueClass() == Direction.class) {
                Direction turned = rotation.rotate((Direction) state.getValue((Property) property));
                if (property.getPossibleValues().contains(turned)) result = result.setValue((Property) property, turned);
            }
        }
        return result;
    }

    @Override public Item asItem() {
        return BuiltInRegistries.ITEM.get(BuiltInRegistries.BLOCK.getKey(this));
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
