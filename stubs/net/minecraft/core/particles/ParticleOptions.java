// Stand-in for Minecraft's ParticleOptions (host program, not rebuilt): what a particle to send looks like.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
