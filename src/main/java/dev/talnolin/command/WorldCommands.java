/*
 * Builds the Brigadier command trees for admin world tools: capturing and placing structure
 * templates, editing loot tables, and setting a gym Pokemon's level. Nearly every handler body is
 * wrapped in safe, which runs the action, writes an audit record only if it succeeds, and replies
 * with the returned text or reports the exception message as a failure. Handlers reach the
 * structure service through structures(), which throws while GymService has none, so the trees can
 * be registered before that service exists. The argument helpers template() and table() supply
 * suggestions read live from the same service on each request.
 */
package dev.talnolin.command;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.talnolin.config.ConfigManager;
import dev.talnolin.config.GymConfig;
import dev.talnolin.permission.GymPermissions;
import dev.talnolin.service.GymService;
import dev.talnolin.storage.AuditLog;
import dev.talnolin.world.GymStructures;
import dev.talnolin.world.LootTables;
import dev.talnolin.world.StructureDefinition;

import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Holds only static builders; the private constructor prevents instances.
 */
public final class WorldCommands {
    private WorldCommands() {
    }

    /**
     * Inside safe this exception becomes the failure message the user sees; calls outside safe,
     * such as the bare root reply, list, and the suggestion providers, let it propagate to their
     * caller.
     */
    private static GymStructures structures() {
        GymStructures value = GymService.structures();
        if (value == null) {
            throw new IllegalStateException("Structure service is not ready");
        }
        return value;
    }

    /**
     * The returned root requires the STRUCTURE permission, so every child below inherits that
     * check; lootmark adds the LOOT permission on top.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> structure() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("structure")
                .requires(source -> GymPermissions.has(source, GymPermissions.STRUCTURE))
                .executes(c -> reply(c, "Structure: pos1, pos2, save, origin, leader, lootmark, info, list, enable, spawnrules, village, place, placements, undo. " + structures().status()));
        // Builds pos1 and pos2 in one loop; n is copied because the lambdas need an effectively
        // final value, and corner keeps changing.
        for (int corner = 1; corner <= 2; corner++) {
            int n = corner;
            // The bare form uses the player's own block position; both forms need a player because
            // the selection is stored per player.
            root.then(Commands.literal("pos" + corner).executes(c -> safe(c, () -> {
                ServerPlayer p = c.getSource().getPlayerOrException();
                structures().select(p, n, p.blockPosition());
                return "Set selection corner " + n + " to " + p.blockPosition().toShortString();
            })).then(Commands.argument("position", BlockPosArgument.blockPos()).executes(c -> safe(c, () -> {
                BlockPos pos = BlockPosArgument.getLoadedBlockPos(c, "position");
                structures().select(c.getSource().getPlayerOrException(), n, pos);
                return "Set corner " + n + " to " + pos.toShortString();
            }))));
        }
        // Gym suggestions come from the configured gym keys, but any single word is accepted and
        // passed to capture.
        root.then(Commands.literal("save").then(Commands.argument("id", StringArgumentType.word()).then(Commands.argument("gym", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(ConfigManager.gyms().keySet(), b)).executes(c -> safe(c, () -> {
                    structures().capture(c.getSource().getPlayerOrException(), word(c, "id"), word(c, "gym"));
                    // The reply only confirms that the capture was queued; it is sent as soon as
                    // capture returns.
                    return "Capture queued; completion will be reported in chat.";
                })))));
        root.then(Commands.literal("list").executes(c -> reply(c, String.join(", ", structures().ids()))));
        // Prints one summary line, e.g. "arena | 12x8x15 | gym=fire | enabled=true | leader=true |
        // loot=2 | 5.0% / 32 chunks | biomes=[...] | villagesOnly=false [any]".
        root.then(Commands.literal("info").then(template().executes(c -> safe(c, () -> {
            StructureDefinition d = structures().require(word(c, "template"));
            return d.id + " | " + d.width + "x" + d.height + "x" + d.depth + " | gym=" + d.gymId
                    + " | enabled=" + d.enabled + " | leader=" + d.leaderEnabled + " | loot=" + d.loot.size()
                    + " | " + d.generation.chancePercent + "% / " + d.generation.spacingChunks + " chunks | biomes=" + d.generation.biomes
                    + " | villagesOnly=" + d.generation.villagesOnly + " " + d.generation.villageTypes;
        }))));
        root.then(Commands.literal("origin").then(template().executes(c -> safe(c, () -> {
            structures().origin(c.getSource().getPlayerOrException(), word(c, "template"));
            return "Editing origin set at your block position (lower northwest build corner).";
        }))));
        root.then(Commands.literal("leader").then(template().executes(c -> safe(c, () -> {
            structures().leader(c.getSource().getPlayerOrException(), word(c, "template"));
            return "Leader marker saved at your feet, including facing direction.";
        }))));
        // The table argument is greedy, so it must stay the last node and takes the rest of the
        // input, spaces included.
        root.then(Commands.literal("lootmark").requires(source -> GymPermissions.has(source, GymPermissions.LOOT))
                .then(template().then(Commands.argument("table", StringArgumentType.greedyString())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(structures().loot.ids(), b))
                        .executes(c -> safe(c, () -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            structures().markLoot(p, word(c, "template"), target(p), word(c, "table"));
                            return "Loot marker saved for the targeted container.";
                        })))));
        root.then(Commands.literal("enable").then(template().then(Commands.argument("value", BoolArgumentType.bool())
                .executes(c -> safe(c, () -> {
                    StructureDefinition d = structures().require(word(c, "template"));
                    // The definition from require is changed in place and then handed to
                    // saveDefinition to persist it.
                    d.enabled = BoolArgumentType.getBool(c, "value");
                    structures().saveDefinition(d);
                    return d.id + " natural generation enabled=" + d.enabled;
                })))));
        // Percent is limited to 0–100 and spacing to 2–1024 chunks; the greedy biome text becomes
        // the single entry of the biome list, replacing any earlier list.
        root.then(Commands.literal("spawnrules").then(template().then(Commands.argument("percent", DoubleArgumentType.doubleArg(0, 100))
                .then(Commands.argument("spacing", IntegerArgumentType.integer(2, 1024)).then(Commands.argument("biome", StringArgumentType.greedyString())
                        .executes(c -> safe(c, () -> {
                            StructureDefinition d = structures().require(word(c, "template"));
                            d.generation.chancePercent = DoubleArgumentType.getDouble(c, "percent");
                            d.generation.spacingChunks = IntegerArgumentType.getInteger(c, "spacing");
                            d.generation.biomes = new java.util.ArrayList<>(List.of(word(c, "biome")));
                            structures().saveDefinition(d);
                            return "Saved spawn rules: " + d.generation.chancePercent + "% per " + d.generation.spacingChunks + "-chunk cell; biomes=" + d.generation.biomes;
                        })))))));
        root.then(Commands.literal("village").then(template().then(Commands.argument("type", StringArgumentType.greedyString())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(List.of("none", "any", "minecraft:village_plains", "minecraft:village_desert", "minecraft:village_savanna", "minecraft:village_snowy", "minecraft:village_taiga"), b))
                .executes(c -> safe(c, () -> {
                    StructureDefinition d = structures().require(word(c, "template"));
                    String type = word(c, "type");
                    // "none" turns off villagesOnly and stores "any" as the type; any other text
                    // turns it on with that text as the only type, e.g. "minecraft:village_desert"
                    // gives villagesOnly=true, villageTypes=[minecraft:village_desert].
                    d.generation.villagesOnly = !type.equals("none");
                    d.generation.villageTypes = new java.util.ArrayList<>(List.of(type.equals("none") ? "any" : type));
                    structures().saveDefinition(d);
                    return "Saved village policy for " + d.id;
                })))));
        // Rotation is a quarter-turn index from 0 to 3, and the literal confirm must follow it
        // before anything runs; this form places relative to the calling player.
        root.then(Commands.literal("place").then(template().then(Commands.argument("rotation", IntegerArgumentType.integer(0, 3))
                .then(Commands.literal("confirm").executes(c -> safe(c, () -> "Queued placement " + structures().place(c.getSource().getPlayerOrException(), word(c, "template"), IntegerArgumentType.getInteger(c, "rotation"))))))));
        // Works without a player: it uses the source's level and an explicit loaded position, and
        // draws the placement seed from the level's random source.
        root.then(Commands.literal("placeat").then(template().then(Commands.argument("position", BlockPosArgument.blockPos())
                .then(Commands.argument("rotation", IntegerArgumentType.integer(0, 3)).then(Commands.literal("confirm")
                        .executes(c -> safe(c, () -> "Queued placement " + structures().place(c.getSource().getLevel(), word(c, "template"), BlockPosArgument.getLoadedBlockPos(c, "position"), IntegerArgumentType.getInteger(c, "rotation"), c.getSource().getLevel().getRandom().nextLong()))))))));
        // With no page argument page 1 is shown; an explicit page must be at least 1.
        root.then(Commands.literal("placements").executes(c -> placementList(c, 1))
                .then(Commands.argument("page", IntegerArgumentType.integer(1)).executes(c -> placementList(c, IntegerArgumentType.getInteger(c, "page")))));
        // Takes a placement id as printed by placements and, like place, runs only with the
        // trailing confirm.
        root.then(Commands.literal("undo").then(Commands.argument("placement", StringArgumentType.word()).then(Commands.literal("confirm").executes(c -> safe(c, () -> {
            structures().undo(word(c, "placement"));
            return "Undo queued. Edited structures are protected from overwrite.";
        })))));
        return root;
    }

    /**
     * The loot root requires the LOOT permission for all of its children.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> loot() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("loot")
                .requires(source -> GymPermissions.has(source, GymPermissions.LOOT))
                .executes(c -> reply(c, "Loot: create, list, info, add, addheld, remove, rolls, preview, bind. Use structure lootmark to bind saved-build containers."));
        root.then(Commands.literal("create").then(Commands.argument("id", StringArgumentType.word()).executes(c -> safe(c, () -> {
            structures().loot.create(word(c, "id"));
            return "Created loot table " + word(c, "id");
        }))));
        root.then(Commands.literal("list").executes(c -> reply(c, String.join(", ", structures().loot.ids()))));
        root.then(Commands.literal("info").then(table().executes(c -> safe(c, () -> {
            LootTables.Table t = structures().loot.require(word(c, "table"));
            return t.id + ": " + t.entries.size() + " entries, " + t.minimumRolls + "-" + t.maximumRolls + " weighted rolls. /gyms admin loot preview " + t.id;
        }))));
        root.then(Commands.literal("preview").then(table().executes(c -> safe(c, () -> {
            structures().loot.preview(c.getSource().getPlayerOrException(), word(c, "table"));
            return "Opened loot preview.";
        }))));
        // Entries are numbered from 1; the bound of 512 only limits parsing, and the real check is
        // against the table size, e.g. entry 3 gives index 2, which fails on a table with two
        // entries.
        root.then(Commands.literal("remove").then(table().then(Commands.argument("entry", IntegerArgumentType.integer(1, 512))
                .executes(c -> safe(c, () -> {
                    LootTables.Table t = structures().loot.require(word(c, "table"));
                    int index = IntegerArgumentType.getInteger(c, "entry") - 1;
                    if (index >= t.entries.size()) throw new IllegalArgumentException("Entry does not exist");
                    t.entries.remove(index);
                    structures().loot.save(t);
                    return "Removed entry " + (index + 1);
                })))));
        // Min and max are parsed independently, each within 0–54, and stored as given.
        root.then(Commands.literal("rolls").then(table().then(Commands.argument("min", IntegerArgumentType.integer(0, 54))
                .then(Commands.argument("max", IntegerArgumentType.integer(0, 54))
                        .executes(c -> safe(c, () -> {
                            LootTables.Table t = structures().loot.require(word(c, "table"));
                            t.minimumRolls = IntegerArgumentType.getInteger(c, "min");
                            t.maximumRolls = IntegerArgumentType.getInteger(c, "max");
                            structures().loot.save(t);
                            return "Saved roll range " + t.minimumRolls + "-" + t.maximumRolls;
                        }))))));
        // Targets the block the player is looking at and passes a seed from the player's random
        // source together with the player's level.
        root.then(Commands.literal("bind").then(Commands.argument("table", StringArgumentType.greedyString())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(structures().loot.ids(), b))
                .executes(c -> safe(c, () -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    structures().loot.bind(p.serverLevel(), target(p), word(c, "table"), p.getRandom().nextLong());
                    return "Loot table assigned to the targeted empty container (one roll on first open).";
                }))));
        // "add" takes an explicit item ID; "addheld" uses the item in the player's main hand.
        for (boolean held : List.of(false, true)) {
            // Each pass builds a fresh add subtree, because a builder node can only be attached to
            // one parent; the held flag captured by the lambda picks the branch at run time.
            var parent = Commands.literal(held ? "addheld" : "add");
            var add = Commands.argument("min", IntegerArgumentType.integer(1, 64))
                    .then(Commands.argument("max", IntegerArgumentType.integer(1, 64))
                            .then(Commands.argument("weight", IntegerArgumentType.integer(1, 100000))
                                    .then(Commands.argument("chance", DoubleArgumentType.doubleArg(0, 100))
                                            .executes(c -> safe(c, () -> {
                                                LootTables.Table t = structures().loot.require(word(c, "table"));
                                                LootTables.Entry e = new LootTables.Entry();
                                                e.minimumCount = IntegerArgumentType.getInteger(c, "min");
                                                e.maximumCount = IntegerArgumentType.getInteger(c, "max");
                                                e.weight = IntegerArgumentType.getInteger(c, "weight");
                                                e.chancePercent = DoubleArgumentType.getDouble(c, "chance");
                                                if (held) {
                                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                                    // The copy has a count of 1, so the saved stack data
                                                    // describes a single item, while the min and max
                                                    // arguments decide how many are produced.
                                                    ItemStack stack = p.getMainHandItem().copyWithCount(1);
                                                    if (stack.isEmpty()) throw new IllegalArgumentException("Hold the item to add");
                                                    // Stores both the registry key and the full
                                                    // serialized stack, so components such as names or
                                                    // enchantments on the held item are kept.
                                                    e.item = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                                                    e.stackNbt = stack.save(p.registryAccess()).toString();
                                                } else {
                                                    e.item = word(c, "item");
                                                    // The item node exists only on the add branch, so
                                                    // this read never happens for addheld; keys that
                                                    // parse but are not registered items are rejected
                                                    // here.
                                                    ResourceLocation key = ResourceLocation.parse(e.item);
                                                    if (!BuiltInRegistries.ITEM.containsKey(key)) throw new IllegalArgumentException("Unknown item ID");
                                                }
                                                t.entries.add(e);
                                                structures().loot.save(t);
                                                // The reported number is the size after adding,
                                                // which matches the 1-based index that remove
                                                // expects.
                                                return "Added loot entry #" + t.entries.size() + " to " + t.id;
                                            })))));
            // Resulting shapes: addheld <table> <min> <max> <weight> <chance>, and add <table>
            // <item> <min> <max> <weight> <chance>.
            if (held) parent.then(table().then(add)); else parent.then(table().then(Commands.argument("item", ResourceLocationArgument.id()).then(add)));
            root.then(parent);
        }
        return root;
    }

    /**
     * Slot is limited to 1–6 and level to 1 through GymConfig.MAX_POKEMON_LEVEL; the caller's text
     * name is passed along with the change.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> levels() {
        return Commands.literal("setpokemonlevel")
                .requires(source -> GymPermissions.has(source, GymPermissions.CREATE))
                .then(Commands.argument("gym", StringArgumentType.word()).suggests((c, b) -> SharedSuggestionProvider.suggest(ConfigManager.gyms().keySet(), b))
                        .then(Commands.argument("slot", IntegerArgumentType.integer(1, 6))
                                .then(Commands.argument("level", IntegerArgumentType.integer(1, GymConfig.MAX_POKEMON_LEVEL)).executes(c -> safe(c, () -> {
                                    GymService.setGymPokemonLevel(word(c, "gym"), IntegerArgumentType.getInteger(c, "slot"),
                                            IntegerArgumentType.getInteger(c, "level"), c.getSource().getTextName());
                                    return "Updated gym Pokemon level and recalculated its Pixelmon stats.";
                                })))));
    }

    /**
     * Returns a new node on each call because every parent needs its own child node; suggestions
     * query the current template ids each time they are requested.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> template() {
        return Commands.argument("template", StringArgumentType.word()).suggests((c, b) -> SharedSuggestionProvider.suggest(structures().ids(), b));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> table() {
        return Commands.argument("table", StringArgumentType.word()).suggests((c, b) -> SharedSuggestionProvider.suggest(structures().loot.ids(), b));
    }

    /**
     * Ray-picks up to 8 blocks with partial tick 0 and without hitting fluids; a miss still
     * returns a HitResult, so its type is checked as well as its class.
     */
    private static BlockPos target(ServerPlayer player) {
        HitResult hit = player.pick(8, 0, false);
        if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK) return block.getBlockPos();
        throw new IllegalArgumentException("Look at a container within 8 blocks");
    }

    /**
     * Reads the argument as Object and uses toString, so it works for plain strings and for
     * ResourceLocation arguments, e.g. "minecraft:diamond".
     */
    private static String word(CommandContext<CommandSourceStack> c, String key) {
        return c.getArgument(key, Object.class).toString();
    }

    /**
     * Ten entries per page; total pages is the ceiling of size/10 but at least 1, e.g. 23 entries
     * give (23+9)/10 = 3 pages, and page 3 skips 20 and shows 3. A page past the end prints only
     * the header.
     */
    private static int placementList(CommandContext<CommandSourceStack> c, int page) {
        var entries = structures().placements();
        reply(c, "Gym placements: page " + page + "/" + Math.max(1, (entries.size() + 9) / 10));
        entries.stream().skip((long) (page - 1) * 10).limit(10).forEach(p -> reply(c, p.id + " | " + p.template + " | " + p.status
                + " | " + p.dimension + " " + p.x + " " + p.y + " " + p.z));
        return 1;
    }

    /**
     * Adds the chat prefix; false keeps the message from being broadcast to other operators.
     */
    private static int reply(CommandContext<CommandSourceStack> c, String message) {
        c.getSource().sendSuccess(() -> Component.literal("[TalnoLin] " + message), false);
        return 1;
    }

    /**
     * Lets handler bodies throw checked exceptions, including the command syntax error from
     * getPlayerOrException.
     */
    private interface Action { String run() throws Exception; }

    /**
     * The audit record is written only after the action returns, so failed commands are not
     * logged; any exception, including a missing player source, becomes a plain failure message,
     * and its class name is used when the message is null. A return of 0 signals failure, and 1
     * comes from reply.
     */
    private static int safe(CommandContext<CommandSourceStack> c, Action action) {
        try {
            String message = action.run();
            AuditLog.write("world_admin_action", Map.of("actor", c.getSource().getTextName(), "command", c.getInput()));
            return reply(c, message);
        } catch (Exception error) {
            c.getSource().sendFailure(Component.literal(error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage()));
            return 0;
        }
    }
}
