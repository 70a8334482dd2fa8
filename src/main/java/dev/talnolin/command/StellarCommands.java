/*
 * Builds the Brigadier command tree for gym play and gym administration, and registers it under
 * "gyms" with "sg" as a redirecting alias. Every handler runs through safe. safe turns the
 * Component a handler returns into one success reply, and turns any exception into a failure
 * message with result 0. Handlers that print several lines send them with say and then return
 * null. Gym arguments come from gym(), which suggests configured gym ids, and gym(context)
 * resolves the typed id or throws, so an unknown id ends as a failure message. Admin handlers that
 * write config through ConfigManager then call GymService.reload.
 */
package dev.talnolin.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.talnolin.config.ConfigManager;
import dev.talnolin.config.GlobalConfig;
import dev.talnolin.config.GymConfig;
import dev.talnolin.config.KantoLetsGoPreset;
import dev.talnolin.model.GymRuntimeState;
import dev.talnolin.model.PlayerRecord;
import dev.talnolin.permission.GymPermissions;
import dev.talnolin.service.GymService;

import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The /gyms command tree, with /sg as an alias of the same tree. Player subcommands sit at the
 * root; everything under "admin" needs the ADMIN node plus the node of that subcommand.
 */
public final class StellarCommands {
    /**
     * Private constructor: the class only holds static builders and helpers.
     */
    private StellarCommands() {
    }

    /**
     * The "gyms" tree has to be registered before the alias, because the alias redirects to the
     * node that this registration returns.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // dispatcher.register returns the built root node, and that node is the redirect target
        // for the alias below.
        LiteralCommandNode<CommandSourceStack> root = dispatcher.register(tree());
        // A redirect alone does not run anything for a bare "/sg", so the alias also opens the
        // browser itself.
        dispatcher.register(Commands.literal("sg").executes(StellarCommands::open).redirect(root));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> tree() {
        // With no subcommand, /gyms opens the browser through open.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("gyms").executes(StellarCommands::open);
        // The header count and the read or unread marker on each line are computed before
        // markNoticesRead runs, so they show the state from before this view.
        root.then(Commands.literal("inbox").executes(c -> safe(c, () -> {
            ServerPlayer player = c.getSource().getPlayerOrException();
            PlayerRecord record = GymService.player(player);
            // An empty inbox only sends this line and never reaches markNoticesRead.
            if (record.notices.isEmpty()) return message("&7You have no gym notifications.");
            say(c, "&dGym inbox &8• &f" + GymService.unreadNotices(record) + " &7unread");
            // Unread notices get a magenta dot, and read notices are drawn in dark grey.
            record.notices.forEach(notice -> say(c, (notice.read ? "&8" : "&d● ") + "&f" + notice.kind + " &8• &7" + notice.message));
            GymService.markNoticesRead(player);
            // Null because the lines were already sent with say, so safe adds nothing.
            return null;
        })).then(Commands.literal("clear").executes(c -> safe(c, () -> {
            // clear hangs under inbox, so its full path is /gyms inbox clear.
            GymService.clearNotices(c.getSource().getPlayerOrException());
            return message("&aCleared your gym notifications.");
        }))));
        root.then(Commands.literal("info").requires(source -> GymPermissions.has(source, GymPermissions.INFO)).then(gym().executes(c -> {
            // The lookup happens outside safe, so an unknown id gets the configured unknownGym
            // text instead of the generic exception text, and the handler returns 0 itself.
            GymConfig gym = ConfigManager.gym(word(c, "gym")).orElse(null);
            if (gym == null) {
                c.getSource().sendFailure(ConfigManager.messages().prefixed(ConfigManager.messages().unknownGym, Map.of()));
                return 0;
            }
            return safe(c, () -> {
                GymRuntimeState runtime = GymService.runtime(gym.id).orElse(null);
                // A gym without runtime state or without a defender is reported as Unconfigured
                // rather than treated as a failure.
                if (runtime == null || runtime.defender == null) return message("&b" + gym.displayName + " &8• &cUnconfigured");
                say(c, "&b" + gym.displayName + " &8• &7Leader: &f" + runtime.defender.ownerName + (runtime.defender.initial ? " &8(initial)" : "")
                        + " &8• &7Defense streak: &e" + runtime.defender.currentStreak);
                // The team line lists every stored Pokémon with its level, like the menu tile.
                return message(runtime.defender.team == null || runtime.defender.team.pokemon.isEmpty() ? "&7No defending team."
                        : "&dDefending team: " + runtime.defender.team.pokemon.stream()
                                .map(pokemon -> "&f" + pokemon.species + " &8Lv." + pokemon.level + (pokemon.shiny ? " &e✦" : ""))
                                .collect(Collectors.joining("&7, ")));
            });
        })));
        root.then(Commands.literal("top").requires(source -> GymPermissions.has(source, GymPermissions.TOP)).executes(c -> safe(c, () -> {
            // Rank numbers come from list position: index 0 prints as #1. With three ranked gyms,
            // the loop prints #1 to #3.
            var ranking = GymService.ranking();
            if (ranking.isEmpty()) return message("&7No gyms are ranked yet.");
            say(c, "&eGym rankings");
            // Only the first ten gyms are listed in chat.
            for (int index = 0; index < Math.min(10, ranking.size()); index++) {
                GymRuntimeState state = ranking.get(index);
                // When the gym id is no longer in the config, the raw id is shown in place of the
                // display name.
                say(c, "&e#" + (index + 1) + " &f" + ConfigManager.gym(state.gymId).map(gym -> gym.displayName).orElse(state.gymId)
                        + " &8• &7Leader: &f" + state.defender.ownerName + " &8• &7Streak: &e" + state.defender.currentStreak
                        + " &8• &7Defenses: &b" + state.defender.lifetimeDefenseWins);
            }
            // Null because each row was already sent with say.
            return null;
        })));
        // claim announces its own result, so nothing more is said here.
        root.then(Commands.literal("claim").requires(source -> GymPermissions.has(source, GymPermissions.CLAIM)).executes(c -> safe(c, () -> {
            GymService.claim(c.getSource().getPlayerOrException(), true);
            return null;
        })));
        root.then(AdventureCommands.root());
        root.then(admin());
        return root;
    }

    /**
     * The ADMIN check on this node gates every child, and each child may add its own node on top.
     * A bare /gyms admin prints a fixed list of subcommand names, so that text has to be edited by
     * hand when a subcommand is added.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> admin() {
        LiteralArgumentBuilder<CommandSourceStack> admin = Commands.literal("admin")
                .requires(source -> GymPermissions.has(source, GymPermissions.ADMIN))
                .executes(c -> safe(c, () -> message("&7Admin: reload, create, setteam, preset, theme, setpokemonlevel, npc, warp, reset, setleader, resete4, structure, loot.")));
        // The value returned by GymService.reload fills the count placeholder of the reloaded
        // message.
        admin.then(Commands.literal("reload").requires(source -> GymPermissions.has(source, GymPermissions.RELOAD))
                .executes(c -> safe(c, () -> ConfigManager.messages().prefixed(ConfigManager.messages().reloaded, Map.of("count", GymService.reload())))));
        // id is a single word and name is a greedy string that takes the rest of the input, so
        // name must stay the last argument. For example, "/gyms admin create pewter Pewter City
        // Gym" gives id "pewter" and name "Pewter City Gym".
        admin.then(Commands.literal("create").requires(source -> GymPermissions.has(source, GymPermissions.CREATE))
                .then(Commands.argument("id", StringArgumentType.word()).then(Commands.argument("name", StringArgumentType.greedyString()).executes(c -> safe(c, () -> {
                    ConfigManager.create(word(c, "id"), word(c, "name"));
                    // The reload gives the new gym its runtime state.
                    GymService.reload();
                    return message("&aCreated gym &f" + word(c, "name") + "&a.");
                })))));
        // setteam uses the CREATE node and passes the executing player to setInitialTeam, so a
        // console source fails at getPlayerOrException.
        admin.then(Commands.literal("setteam").requires(source -> GymPermissions.has(source, GymPermissions.CREATE)).then(gym().executes(c -> safe(c, () -> {
            GymConfig gym = gym(c);
            GymService.setInitialTeam(gym.id, c.getSource().getPlayerOrException());
            // The count is read back from runtime after the call, and it is 0 when the gym has no
            // runtime state.
            int count = GymService.runtime(gym.id).map(runtime -> runtime.initialTeam.pokemon.size()).orElse(0);
            return ConfigManager.messages().prefixed(ConfigManager.messages().teamCaptured, Map.of("count", count, "gym", gym.displayName));
        }))));
        // The preset has a single literal, named by KantoLetsGoPreset.ID. The reload afterwards
        // gives the installed gyms their runtime state.
        admin.then(Commands.literal("preset").requires(source -> GymPermissions.has(source, GymPermissions.CREATE))
                .then(Commands.literal(KantoLetsGoPreset.ID).executes(c -> safe(c, () -> {
                    int count = ConfigManager.installKantoPreset();
                    GymService.reload();
                    return message("&aInstalled the Kanto preset: &f" + count + "&a gyms and the Elite Four rules.");
                }))));
        // The suggestions offer GlobalConfig.MAIN_MENU_THEMES, but the parser accepts any word.
        // The reply reads the theme back from global config rather than echoing the typed word.
        admin.then(Commands.literal("theme").then(Commands.argument("theme", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(GlobalConfig.MAIN_MENU_THEMES, b)).executes(c -> safe(c, () -> {
                    ConfigManager.setMainMenuTheme(word(c, "theme"));
                    return message("&aMain-menu theme set to &f" + ConfigManager.global().mainMenuTheme + "&a.");
                }))));
        admin.then(WorldCommands.levels());
        admin.then(Commands.literal("npc").requires(source -> GymPermissions.has(source, GymPermissions.NPC))
                .then(Commands.literal("spawn").then(gym().executes(c -> safe(c, () -> {
                    GymConfig gym = gym(c);
                    GymService.npcs().spawn(gym, true);
                    return ConfigManager.messages().prefixed(ConfigManager.messages().npcSpawned, Map.of("gym", gym.displayName));
                }))))
                .then(Commands.literal("remove").then(gym().executes(c -> safe(c, () -> {
                    GymConfig gym = gym(c);
                    // The boolean returned by remove picks between the removed reply and the
                    // not-found reply.
                    return message(GymService.npcs().remove(gym) ? "&eRemoved the NPC for &f" + gym.displayName + "&e." : "&7No NPC was found for &f" + gym.displayName + "&7.");
                })))));
        // set stores the executing player's dimension id, position, yaw (getYRot) and pitch
        // (getXRot) as the gym warp.
        admin.then(Commands.literal("warp").requires(source -> GymPermissions.has(source, GymPermissions.WARP_ADMIN))
                .then(Commands.literal("set").then(gym().executes(c -> safe(c, () -> {
                    ServerPlayer player = c.getSource().getPlayerOrException();
                    GymConfig gym = gym(c);
                    // Setting a warp also turns it on.
                    gym.warp.enabled = true;
                    gym.warp.dimension = player.level().dimension().location().toString();
                    gym.warp.x = player.getX();
                    gym.warp.y = player.getY();
                    gym.warp.z = player.getZ();
                    gym.warp.yaw = player.getYRot();
                    gym.warp.pitch = player.getXRot();
                    // Save first, then reload, so the runtime sees the new warp.
                    ConfigManager.saveGym(gym);
                    GymService.reload();
                    // coordinate rounds to one decimal for display: 123.456 prints as "123.5".
                    return ConfigManager.messages().prefixed(ConfigManager.messages().warpSet, Map.of("gym", gym.displayName,
                            "x", coordinate(gym.warp.x), "y", coordinate(gym.warp.y), "z", coordinate(gym.warp.z), "dimension", gym.warp.dimension));
                }))))
                .then(Commands.literal("clear").then(gym().executes(c -> safe(c, () -> {
                    GymConfig gym = gym(c);
                    // clear only switches the warp off, so the stored position stays in the config
                    // until the next set overwrites it.
                    gym.warp.enabled = false;
                    ConfigManager.saveGym(gym);
                    GymService.reload();
                    return ConfigManager.messages().prefixed(ConfigManager.messages().warpCleared, Map.of("gym", gym.displayName));
                })))));
        admin.then(Commands.literal("reset").requires(source -> GymPermissions.has(source, GymPermissions.RESET)).then(gym().executes(c -> safe(c, () -> {
            GymConfig gym = gym(c);
            // The source's text name goes to GymService as the name of whoever made the reset.
            GymService.reset(gym.id, c.getSource().getTextName());
            return message("&eRestored the initial team at &f" + gym.displayName + "&e.");
        }))));
        // setleader uses the RESET node. If the selector matches no online player, getPlayer
        // throws inside safe and the admin sees that failure text.
        admin.then(Commands.literal("setleader").requires(source -> GymPermissions.has(source, GymPermissions.RESET))
                .then(gym().then(Commands.argument("player", EntityArgument.player()).executes(c -> safe(c, () -> {
                    GymConfig gym = gym(c);
                    ServerPlayer leader = EntityArgument.getPlayer(c, "player");
                    GymService.setPlayerLeader(gym.id, leader, c.getSource().getTextName());
                    return message("&aThe current team of &f" + leader.getGameProfile().getName() + "&a now defends &f" + gym.displayName + "&a.");
                })))));
        admin.then(Commands.literal("resete4").then(Commands.argument("player", EntityArgument.player()).executes(c -> safe(c, () -> {
            ServerPlayer target = EntityArgument.getPlayer(c, "player");
            GymService.resetEliteFourRun(target, c.getSource().getTextName());
            // The target also gets the configured reset message, separately from the reply to the
            // admin.
            target.sendSystemMessage(ConfigManager.messages().prefixed(ConfigManager.messages().eliteFourRunReset, Map.of()));
            return message("&eReset the Elite Four run of &f" + target.getGameProfile().getName() + "&e.");
        }))));
        admin.then(WorldCommands.structure());
        admin.then(WorldCommands.loot());
        return admin;
    }

    /**
     * Bare /gyms and bare /sg end here; a non-player source fails at getPlayerOrException and gets
     * result 0 from safe.
     */
    private static int open(CommandContext<CommandSourceStack> c) {
        return safe(c, () -> {
            GymService.opener().open(c.getSource().getPlayerOrException());
            return null;
        });
    }

    /**
     * Suggestions read ConfigManager.gyms() each time they are requested, so gyms created later
     * are offered without registering the tree again.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> gym() {
        // A new node on every call, so children attached under one subcommand stay there.
        return Commands.argument("gym", StringArgumentType.word()).suggests((c, b) -> SharedSuggestionProvider.suggest(ConfigManager.gyms().keySet(), b));
    }

    /**
     * The IllegalArgumentException message "Unknown gym" becomes the failure text shown by safe.
     */
    private static GymConfig gym(CommandContext<CommandSourceStack> c) {
        return ConfigManager.gym(word(c, "gym")).orElseThrow(() -> new IllegalArgumentException("Unknown gym"));
    }

    /**
     * Reads both word and greedy-string arguments, because both parse to a String.
     */
    private static String word(CommandContext<CommandSourceStack> c, String key) {
        return StringArgumentType.getString(c, key);
    }

    /**
     * Locale.ROOT keeps the dot as the decimal separator whatever the server's default locale is.
     */
    private static String coordinate(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Colour codes written with & pass through unchanged to prefixed, with an empty placeholder
     * map.
     */
    private static Component message(String text) {
        return ConfigManager.messages().prefixed(text, Map.of());
    }

    /**
     * Sends one line at once; handlers call it for multi-line replies before they return null.
     */
    private static void say(CommandContext<CommandSourceStack> c, String text) {
        // The false flag keeps the reply from being broadcast to other operators.
        c.getSource().sendSuccess(() -> message(text), false);
    }

    /**
     * Works like a Supplier whose body may throw checked exceptions, which safe catches.
     */
    private interface Action { Component run() throws Exception; }

    /**
     * Runs a handler and sends the component it returns; a null return means the handler has
     * already told the player. Any exception becomes a failure message with result 0; when it has
     * no message, its simple class name is shown.
     */
    private static int safe(CommandContext<CommandSourceStack> c, Action action) {
        try {
            Component message = action.run();
            // sendSuccess takes a supplier, so the returned component is captured in a lambda.
            if (message != null) c.getSource().sendSuccess(() -> message, false);
            // Brigadier treats 1 as one successful execution.
            return 1;
        } catch (Exception error) {
            // The failure text is a literal component and does not go through the message prefix.
            c.getSource().sendFailure(Component.literal(error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage()));
            return 0;
        }
    }
}
