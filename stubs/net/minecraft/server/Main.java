// Stand-in for the Minecraft dedicated server's start (host program, not rebuilt): boots the mod as NeoForge would, ticks, and reads console lines.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.pixelmonmod.api.parsing.ParseAttempt;
import com.pixelmonmod.api.pokemon.PokemonSpecification;
import com.pixelmonmod.api.pokemon.PokemonSpecificationProxy;
import com.pixelmonmod.pixelmon.api.battles.BattleResults;
import com.pixelmonmod.pixelmon.api.storage.StorageProxy;
import com.pixelmonmod.pixelmon.battles.BattleRegistry;

import dev.talnolin.TalnoLin;
import dev.talnolin.network.AdventureRequestPayload;
import dev.talnolin.network.ClientHelloPayload;
import dev.talnolin.network.GymActionPayload;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;

/**
 * Usage: {@code Main [runFolder]}. Each standard-input line is run on the server thread; see README.md for the
 * line forms. Tests use {@link #start(Path)}, {@link #run(String)} and {@link #stop()}.
 */
public final class Main {
    /**
     * Boots the mod in-process and drives a single server thread, imitating a dedicated server for
     * tests. The constructor fires the mod's registration events. start() queues
     * ServerStartedEvent and blocks until it ends, and run() queues one console line and blocks
     * until it is handled. The loop runs queued lines, then ticks every 50 ms, posting
     * ServerTickEvent.Post after the server's queued tasks. Console lines log players in, fake
     * clicks and block uses, send payloads and end battles by posting events or calling handlers
     * directly, in place of real network clients.
     */
    public final MinecraftServer server;
    private final LinkedBlockingQueue<Runnable> lines = new LinkedBlockingQueue<>();
    private final Thread thread;
    private volatile boolean running = true;
    /**
     * Ticks left from a "wait" line. While this is above zero the loop takes no line from the main
     * drain, and run() keeps polling every 10 ms, so "wait 20" returns after about 20 ticks,
     * roughly one second.
     */
    private int sleepTicks;

    private Main(Path runDir) {
        FMLPaths.setRoot(runDir);
        // The stand-in host ships the optional ViScriptShop stand-in, so the mod sees it installed.
        ModList.get().add("viscript_shop");
        // Pixelmon registers its entity types (pixelmon:npc) while the host loads, before any saved chunk is read.
        try { Class.forName("com.pixelmonmod.pixelmon.entities.npcs.NPC"); } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
        server = new MinecraftServer(runDir);
        IEventBus modBus = BusBuilder.builder().build();
        new TalnoLin(modBus);
        modBus.post(new RegisterPayloadHandlersEvent());
        NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes());
        registerHostCommands(server.getCommands());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        thread = new Thread(this::loop, "Server thread");
    }

    public static Main start(Path runDir) {
        Main main = new Main(runDir);
        CompletableFuture<Void> started = new CompletableFuture<>();
        main.lines.add(() -> {
            // A mod that throws while the server starts stops it, as the real host does; start() then throws.
            try {
                NeoForge.EVENT_BUS.post(new ServerStartedEvent(main.server));
                started.complete(null);
            } catch (RuntimeException error) {
                main.running = false;
                started.completeExceptionally(error);
            }
        });
        main.thread.start();
        started.join();
        return main;
    }

    public static void main(String[] args) throws Exception {
        Main main = start(Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (main.running && (line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            if (line.trim().equals("stop")) break;
            main.run(line.trim());
        }
        main.stop();
    }

    /**
     * Runs one console line on the server thread and waits until it (and any wait it asks for) is done. Throws once the
     * server thread has died, as a crashed host answers no more lines.
     */
    public void run(String line) {
        if (!thread.isAlive()) throw new IllegalStateException("The server thread has stopped");
        CompletableFuture<Void> done = new CompletableFuture<>();
        lines.add(() -> {
            try {
                handle(line);
            } catch (Exception error) {
                server.print("[console] Error: " + error);
            }
            done.complete(null);
        });
        done.join();
        while (sleepTicks > 0 && thread.isAlive()) sleep();
    }

    /** Posts ServerStoppingEvent on the server thread, saves the levels and ends the thread. */
    public void stop() {
        // A server that already stopped has no thread left to run the stop.
        if (!thread.isAlive()) return;
        CompletableFuture<Void> done = new CompletableFuture<>();
        lines.add(() -> {
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            server.saveAll();
            running = false;
            done.complete(null);
        });
        done.join();
    }

    private void sleep() {
        try { Thread.sleep(10); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            Runnable line;
            // A line waits while a "wait" is counting down, so the ticks pass first.
            while (sleepTicks == 0 && running && (line = lines.poll()) != null) line.run();
            if (!running) break;
            server.tick();
            server.runQueuedTasks();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            if (sleepTicks > 0) sleepTicks--;
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long delay = next - System.nanoTime();
            if (delay > 0) {
                try {
                    Runnable first = lines.poll(delay, TimeUnit.NANOSECONDS);
                    if (first != null) first.run();
                } catch (InterruptedException ignored) {
                    return;
                }
            } else {
                // After an overrun the schedule restarts from now, so missed ticks are skipped
                // rather than run in a burst.
                next = System.nanoTime();
            }
        }
    }

    private void handle(String line) {
        String[] words = line.split(" ");
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line.substring(1));
            return;
        }
        switch (words[0]) {
            case "login" -> login(words[1], words.length > 2 && words[2].equals("op"));
            case "logout" -> {
                ServerPlayer player = player(words[1]);
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                server.getPlayerList().remove(player);
            }
            case "wait" -> sleepTicks = Integer.parseInt(words[1]);
            case "entities" -> {
                for (ServerLevel level : server.getAllLevels()) {
                    for (Entity entity : level.getAllEntities()) {
                        server.print("[console] entity " + entity.getUUID() + " " + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())
                                + " " + level.dimension().location() + " " + BlockPos.containing(entity.getX(), entity.getY(), entity.getZ()).toShortString()
                                + " " + entity.getPersistentData());
                    }
                }
            }
            default -> playerLine(player(words[0]), line.substring(words[0].length()).trim(), words);
        }
    }

    private void playerLine(ServerPlayer player, String rest, String[] words) {
        if (rest.startsWith("/")) {
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), rest.substring(1));
            return;
        }
        switch (words[1]) {
            case "click" -> {
                var menu = player.containerMenu;
                menu.clicked(Integer.parseInt(words[2]), 0, ClickType.PICKUP, player);
                // A click that changed the open menu in place shows it again, as a client would see it.
                if (player.containerMenu == menu && menu != player.inventoryMenu) player.printMenu();
            }
            case "use", "hit" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
                player.setLookTarget(pos);
                NeoForge.EVENT_BUS.post(words[1].equals("use")
                        ? new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos)
                        : new PlayerInteractEvent.LeftClickBlock(player, pos));
            }
            case "interact" -> {
                UUID id = UUID.fromString(words[2]);
                for (ServerLevel level : server.getAllLevels()) {
                    Entity target = level.getEntity(id);
                    if (target != null) NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target));
                }
            }
            case "tp" -> {
                // An optional sixth word names the dimension id; without it the player stays in
                // its current level.
                ServerLevel level = words.length > 5
                        ? server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(words[5])))
                        : player.serverLevel();
                player.teleportTo(level, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), player.getYRot(), player.getXRot());
                loadAround(player);
            }
            // Any result word other than win, lose or draw counts as flee; the optional fourth
            // word is passed as an int, defaulting to 1.
            case "battle" -> BattleRegistry.finish(player, switch (words[2]) {
                case "win" -> BattleResults.VICTORY;
                case "lose" -> BattleResults.DEFEAT;
                case "draw" -> BattleResults.DRAW;
                default -> BattleResults.FLEE;
            }, words.length > 3 ? Integer.parseInt(words[3]) : 1);
            case "hello" -> {
                // A client with the mod installed declares every channel the mod registered.
                player.connection.getConnection().channels.addAll(NetworkRegistry.clientboundIds());
                NetworkRegistry.handleServerbound(player, new ClientHelloPayload(Integer.parseInt(words[2])));
            }
            case "action" -> NetworkRegistry.handleServerbound(player, new GymActionPayload(words[2], words.length > 3 ? words[3] : ""));
            case "request" -> NetworkRegistry.handleServerbound(player,
                    new AdventureRequestPayload(server.getTickCount(), true, rest.substring("request".length()).trim()));
            default -> server.print("[console] Unknown line: " + String.join(" ", words));
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException("No player named " + name + " is online");
        return player;
    }

    private void login(String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
        player.setPermissionLevel(op ? 4 : 0);
        player.setPos(0.5, 65, 0.5);
        server.getPlayerList().add(player);
        loadAround(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Loads the chunks around a player, posting ChunkEvent.Load for each one loaded now. */
    private void loadAround(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        ChunkPos center = new ChunkPos(player.blockPosition());
        // Only a 5 by 5 chunk square (radius 2) around the player is loaded, far less than a real
        // server's view distance; chunks already held post no event.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (level.getChunkSource().hasChunk(center.x + dx, center.z + dz)) continue;
                boolean fresh = level.loadChunk(center.x + dx, center.z + dz);
                NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level, level.getChunk(center.x + dx, center.z + dz), fresh));
            }
        }
    }

    /** The host's own commands that the jobs use: give, setblock and pokegive. */
    private static void registerHostCommands(Commands commands) {
        var dispatcher = commands.getDispatcher();
        dispatcher.register(Commands.literal("give").requires(source -> source.hasPermission(2))
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("item", ResourceLocationArgument.id())
                                .executes(context -> give(context, 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 6400))
                                        .executes(context -> give(context, IntegerArgumentType.getInteger(context, "count")))))));
        // Unlike the real setblock, there is no destroy, keep or replace mode and no block-entity
        // data. Properties are split on commas and on the first '=' only, so "oak_log[axis=y]"
        // sets axis to y.
        dispatcher.register(Commands.literal("setblock").requires(source -> source.hasPermission(2))
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.argument("block", StringArgumentType.greedyString()).executes(context -> {
                            // A block state as the real command takes it: an id, optionally with [property=value,...].
                            String text = StringArgumentType.getString(context, "block");
                            int open = text.indexOf('[');
                            ResourceLocation id = ResourceLocation.parse(open < 0 ? text : text.substring(0, open));
                            if (!BuiltInRegistries.BLOCK.containsKey(id)) throw new IllegalArgumentException("Unknown block " + id);
                            CompoundTag state = new CompoundTag(), properties = new CompoundTag();
                            state.putString("Name", id.toString());
                            if (open >= 0) for (String pair : text.substring(open + 1, text.indexOf(']', open)).split(",")) {
                                String[] entry = pair.split("=", 2);
                                if (entry.length == 2) properties.putString(entry[0].trim(), entry[1].trim());
                            }
                            state.put("Properties", properties);
                            BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
                            ServerLevel level = context.getSource().getLevel();
                            level.setBlock(pos, NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), state), 3);
                            context.getSource().sendSuccess(() -> Component.literal("Changed the block at " + pos.toShortString()), true);
                            return 1;
                        }))));
        dispatcher.register(Commands.literal("pokegive").requires(source -> source.hasPermission(2))
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("spec", StringArgumentType.greedyString()).executes(context -> {
                            ServerPlayer target = EntityArgument.getPlayer(context, "player");
                            ParseAttempt<PokemonSpecification> spec = PokemonSpecificationProxy.create(StringArgumentType.getString(context, "spec"));
                            if (!spec.wasSuccess()) throw new IllegalArgumentException(String.valueOf(spec.getError()));
                            var pokemon = spec.get().create();
                            StorageProxy.getPartyNow(target).add(pokemon);
                            context.getSource().sendSuccess(() -> Component.literal("Gave " + pokemon.getSpecies().getName()
                                    + " (level " + pokemon.getPokemonLevel() + ") to " + target.getGameProfile().getName()), true);
                            return 1;
                        }))));
    }

    private static int give(CommandContext<CommandSourceStack> context, int count) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        ResourceLocation id = context.getArgument("item", ResourceLocation.class);
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) throw new IllegalArgumentException("Unknown item " + id);
        ItemStack stack = new ItemStack(item, count);
        if (!target.getInventory().add(stack)) target.drop(stack, false);
        context.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [" + id + "] to " + target.getGameProfile().getName()), true);
        return count;
    }
}
