// Stand-in for Minecraft's ChestType (host program, not rebuilt): single chest or one half of a double chest.
package net.minecraft.world.level.block.state.properties;

public enum ChestType {
    SINGLE, LEFT, RIGHT
}
