// Stand-in for Minecraft's ServerChunkCache (host program, not rebuilt): which chunks of a server level are loaded.
package net.minecraft.server.level;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** True only for chunks that are loaded (nothing loads a chunk by asking this). */
    public boolean hasChunk(int chunkX, int chunkZ) { return level.hasChunk(chunkX, chunkZ); }
}
