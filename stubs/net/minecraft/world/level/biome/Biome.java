// Stand-in for Minecraft's Biome (host program, not rebuilt): a biome; the flat stand-in world is all plains.
package net.minecraft.world.level.biome;

public class Biome {
}
