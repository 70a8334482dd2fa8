// Stand-in for Minecraft's Structure (host program, not rebuilt): a kind of generated structure; the flat stand-in world generates none.
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
