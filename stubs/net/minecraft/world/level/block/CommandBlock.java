// Stand-in for Minecraft's CommandBlock (host program, not rebuilt): impulse, chain and repeating command blocks.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class CommandBlock extends Block {
    public CommandBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.FACING, Direction.NORTH));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder builder) {
        builder.add(BlockStateProperties.FACING);
    }
}
