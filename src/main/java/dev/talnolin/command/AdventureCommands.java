/*
 * Builds the Brigadier "adventure" command tree, which is gated by the OPEN permission and carries
 * the subcommands action, confirm, wand and a free view/target/page form. The action subcommand
 * parses a JSON argument and hands it to perform, which runs the operation through AdventureUI. It
 * then works out which view to show next and reopens it through open. open builds the view model
 * and either sends it as a network payload to a client that supports it or shows the server-side
 * fallback menu. Failures are reported to the player as chat messages, and the command returns 0.
 */
package dev.talnolin.command;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.talnolin.adventure.AdventureAdmin;
import dev.talnolin.adventure.AdventureConfig;
import dev.talnolin.adventure.AdventureFallbackMenu;
import dev.talnolin.adventure.AdventureService;
import dev.talnolin.adventure.AdventureUI;
import dev.talnolin.network.AdventureRequestPayload;
import dev.talnolin.network.AdventureViewPayload;
import dev.talnolin.permission.GymPermissions;
import dev.talnolin.service.GymService;

import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class AdventureCommands {
	private AdventureCommands() {
	}

	public static LiteralArgumentBuilder<CommandSourceStack> root() {
		return Commands.literal("adventure")
			.requires(s -> GymPermissions.has(s, GymPermissions.OPEN))
			.executes(c -> open(c.getSource().getPlayerOrException(), "overview", "", "", 0))
			.then(Commands.literal("action").then(Commands.argument("operation", StringArgumentType.word()).then(Commands.argument("json", StringArgumentType.greedyString()).executes(c -> {
				// The player is resolved before the try block, so a non-player source fails
				// through Brigadier and is not reported by the catch below.
				ServerPlayer player = c.getSource().getPlayerOrException();
				try {
					String json = StringArgumentType.getString(c, "json");
					// The length cap of 32768 characters and the depth check both run before
					// parsing, so oversized or deeply nested input is rejected without being
					// parsed.
					AdventureConfig.require(json.length() <= 32768, "Action JSON too large");
					AdventureRequestPayload.checkDepth(json);
					// getAsJsonObject throws when the top-level value is an array or a primitive,
					// and the catch below turns that into a chat message.
					JsonObject args = JsonParser.parseString(json).getAsJsonObject();
					perform(player, StringArgumentType.getString(c, "operation"), args, "overview", "", "", 0);
					return 1;
				} catch (Exception exception) {
					AdventureService.tell(player, exception.getMessage());
					return 0;
				}
			}))))
			.then(Commands.literal("confirm").then(Commands.argument("token", StringArgumentType.word()).executes(c -> {
				try {
					GymService.adventure().admin.confirm(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "token"));
					return 1;
				} catch (Exception exception) {
					AdventureService.tell(c.getSource().getPlayerOrException(), exception.getMessage());
					return 0;
				}
			})))
			.then(Commands.literal("wand").requires(s -> GymPermissions.has(s, GymPermissions.ADMIN) && GymPermissions.has(s, GymPermissions.STRUCTURE))
				.executes(c -> {
					GymService.adventure().world.wand(c.getSource().getPlayerOrException());
					return 1;
				}))
			.then(Commands.argument("view", StringArgumentType.word()).suggests((c, b) -> SharedSuggestionProvider.suggest(AdventureUI.VIEWS, b))
				.executes(c -> open(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "view"), "", "", 0))
				.then(Commands.argument("target", StringArgumentType.word()).executes(c -> open(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "view"), StringArgumentType.getString(c, "target"), "", 0))
					.then(Commands.argument("page", IntegerArgumentType.integer(1, 10000)).executes(c -> open(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "view"), StringArgumentType.getString(c, "target"), "", IntegerArgumentType.getInteger(c, "page") - 1)))));
	}

	public static int open(ServerPlayer player, String view, String target, String type, int page) {
		try {
			AdventureUI.View model = AdventureUI.build(player, view, target, type, page, "");
			// The rich client view needs both the CLIENT permission and a connection that
			// registered the payload's channel for the PLAY protocol; otherwise the fallback menu
			// is used.
			if (GymPermissions.has(player, GymPermissions.CLIENT) && NetworkRegistry.hasChannel(player.connection.getConnection(), ConnectionProtocol.PLAY, AdventureViewPayload.TYPE.id())) {
				AdventureViewPayload.send(player, 0L, true, model);
			} else {
				AdventureFallbackMenu.open(player, model);
			}
			return 1;
		} catch (Exception exception) {
			AdventureService.tell(player, exception.getMessage());
			return 0;
		}
	}

	public static void perform(ServerPlayer player, String operation, JsonObject args, String view, String target, String type, int page) throws Exception {
		// The action runs before any navigation, so if it throws, nothing is reopened and the
		// exception reaches the caller.
		AdventureUI.act(player, operation, args);
		String nextView = view;
		String nextTarget = target;
		String nextType = type;
		int nextPage = page;
		// For example, args {"view":"rewards"} gives view "rewards", an empty target and type, and
		// page 0, because missing keys fall back to these defaults.
		if (operation.equals("view")) {
			nextView = args.has("view") ? args.get("view").getAsString() : "overview";
			nextTarget = args.has("target") ? args.get("target").getAsString() : "";
			nextType = args.has("kind") ? args.get("kind").getAsString() : "";
			nextPage = 0;
		}
		if (operation.equals("gym")) {
			nextView = "dossier";
			// This keeps the incoming type and page.
			nextTarget = AdventureAdmin.string(args, "gym");
		}
		if (operation.equals("simulate_loot")) {
			nextView = "rewards";
			// For example, id "starter" gives the target "simulation:starter".
			nextTarget = "simulation:" + AdventureAdmin.string(args, "id");
		}
		// These operations always land on the review view, whatever the branches above set.
		if (Set.of("stage_field", "capture_team", "spec_team", "create", "builder_op", "retry").contains(operation)) {
			nextView = "review";
		}
		if (operation.equals("simulate_loot")) {
			// The count and seed passed here are written into the message text too, so change both
			// together.
			AdventureService.tell(player, "Simulated 1,000 opens (seed 42; no items granted): " + AdventureUI.simulate(AdventureAdmin.string(args, "id"), 1000, 42L));
		}
		// These operations move the player elsewhere, so the menu is not reopened.
		if (!Set.of("rematch", "trial_battle", "gauntlet_battle", "challenge", "warp", "loot_preview").contains(operation)) {
			open(player, nextView, nextTarget, nextType, nextPage);
		}
	}
}
