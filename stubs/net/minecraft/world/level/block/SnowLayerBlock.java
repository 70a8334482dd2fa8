// Stand-in for Minecraft's SnowLayerBlock (host program, not rebuilt): 1 to 8 snow layers; a single layer is replaceable and has no collision.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class SnowLayerBlock extends Block {
    public static final IntegerProperty LAYERS = BlockStateProperties.LAYERS;

    public SnowLayerBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LAYERS, 1));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder builder) {
        builder.add(LAYERS);
    }

    @Override public boolean canBeReplaced(BlockState state) { return state.getValue(LAYERS) == 1; }

    @Override public boolean hasCollision(BlockState state) { return state.getValue(LAYERS) > 1; }
}
