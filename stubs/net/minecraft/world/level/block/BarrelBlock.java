// Stand-in for Minecraft's BarrelBlock (host program, not rebuilt): a facing 27-slot container block.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class BarrelBlock extends Block implements EntityBlock {
    public BarrelBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.FACING, Direction.NORTH)
                .setValue(BlockStateProperties.OPEN, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder builder) {
        builder.add(BlockStateProperties.FACING, BlockStateProperties.OPEN);
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BarrelBlockEntity(pos, state);
    }
}
