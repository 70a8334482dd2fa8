// Stand-in for Minecraft's ServerLevel (host program, not rebuilt): a server dimension with its seed, loaded chunks, saved data and players.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage;
    private final StructureManager structureManager = new StructureManager();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, seed, folder(server, dimension).resolve("chunks"));
        this.server = server;
        this.seed = seed;
        dataStorage = new DimensionDataStorage(folder(server, dimension).resolve("data"), server.registryAccess());
    }

    /** The level's folder in the world folder, which holds its saved data and chunks. */
    private static Path folder(MinecraftServer server, ResourceKey<Level> dimension) {
        Path root = server.getWorldPath(LevelResource.ROOT);
        return dimension == Level.OVERWORLD ? root : dimension == Level.NETHER ? root.resolve("DIM-1")
                : dimension == Level.END ? root.resolve("DIM1")
                : root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
    }

    @Override public MinecraftServer getServer() { return server; }

    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }

    public long getSeed() { return seed; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public StructureManager structureManager() { return structureManager; }

    /** Where players appear and the console stands: on the flat world's grass at 0,0. */
    public BlockPos getSharedSpawnPos() { return new BlockPos(0, 65, 0); }

    public synchronized Entity getEntity(UUID id) { return entities.get(id); }

    public synchronized Iterable<Entity> getAllEntities() { return new ArrayList<>(entities.values()); }

    public synchronized List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities.values()) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    /** Particles for everyone near; the stand-in has no clients to show them, so none are sent. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double xDist, double yDist, double zDist, double speed) {
        return 0;
    }

    /** Particles for one player: sent when the player is in this level and in range (512 blocks when longDistance, else 32). */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean longDistance, double x, double y,
                                                             double z, int count, double xDist, double yDist, double zDist, double speed) {
        if (player.level() != this) return false;
        double range = longDistance ? 512.0 : 32.0;
        return player.distanceToSqr(x, y, z) < range * range;
    }

    @Override public String toString() { return "ServerLevel[" + dimension().location() + "]"; }
}
