// Stand-in for Minecraft's StainedGlassBlock (host program, not rebuilt): one of the sixteen coloured glass blocks.
package net.minecraft.world.level.block;

public class StainedGlassBlock extends Block {
    public StainedGlassBlock(Properties properties) {
        super(properties);
    }
}
