// Stand-in for Minecraft's MinecraftServer (host program, not rebuilt): levels, players, commands, a task queue and the output log.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer {
    /** The fixed world seed of the stand-in server's levels. */
    private static final long SEED = 12345L;

    static {
        BuiltInRegistries.bootStrap();
        // The worldgen registries a server loads with its data packs: the flat world's one biome, and no structures.
        Registry<Biome> biomes = new Registry<>(Registries.BIOME);
        biomes.register(Biomes.PLAINS.location(), new Biome());
        biomes.addToTag(TagKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("is_overworld")), List.of(Biomes.PLAINS.location()));
        RegistryAccess.add(Registries.BIOME, biomes);
        RegistryAccess.add(Registries.STRUCTURE, new Registry<Structure>(Registries.STRUCTURE));
    }

    /** Every line sent to a player or the console, in order. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public int tickCount;
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final PlayerList playerList;
    private final Commands commands;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public MinecraftServer(Path runDir) {
        worldFolder = runDir.resolve("world");
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(dimension, new ServerLevel(this, dimension, SEED));
        }
        playerList = new PlayerList(this);
        commands = new Commands();
    }

    /** Prints a line to standard output and appends it to the log. */
    public void print(String line) {
        synchronized (log) {
            System.out.println(line);
            System.out.flush();
            log.add(line);
        }
    }

    /** Queues the task onto the server thread; it runs at the next runQueuedTasks(). */
    public void execute(Runnable task) { tasks.add(task); }

    public void runQueuedTasks() {
        Runnable task;
        // As the real host does, a task that throws is reported and the server keeps running.
        while ((task = tasks.poll()) != null) {
            try { task.run(); } catch (RuntimeException error) { print("[console] Error executing task: " + error); }
        }
    }

    public void tick() { tickCount++; }

    public int getTickCount() { return tickCount; }

    /** Saves every level's saved data and loaded chunks (on stop). */
    public void saveAll() {
        for (ServerLevel level : levels.values()) {
            level.getDataStorage().save();
            level.saveChunks();
        }
    }

    public Commands getCommands() { return commands; }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel overworld = overworld();
        var spawn = overworld.getSharedSpawnPos();
        return new CommandSourceStack(this, overworld, new Vec3(spawn.getX(), spawn.getY(), spawn.getZ()), null, 4, "Server");
    }

    public PlayerList getPlayerList() { return playerList; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public RegistryAccess registryAccess() { return registryAccess; }

    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }

    public Path getWorldPath(LevelResource resource) { return worldFolder.resolve(resource.getId()).normalize(); }
}
