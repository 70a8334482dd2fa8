/*
 * Static entry points that let other code query and drive the gym features without touching the
 * services directly. Gym ids come from the loaded configuration, player actions are handed to
 * GymService, and NPC lookups read the entity's persistent data. Methods that act on a player
 * throw IllegalArgumentException for a null player before any service is called.
 */
package dev.talnolin.api;

import dev.talnolin.config.ConfigManager;
import dev.talnolin.service.GymService;
import dev.talnolin.service.NpcService;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Public entry points for integrating with Stellar Gyms. */
public final class TalnoLinApi {
	public static final int API_VERSION = 1;

	private TalnoLinApi() {
	}

	public static int apiVersion() {
		return API_VERSION;
	}

	/**
	 * Disabled gyms are left out, and the remaining ids are sorted in natural string order, so
	 * repeated calls give a stable listing.
	 */
	public static List<String> availableGymIds() {
		return ConfigManager.gyms().values().stream()
			.filter(gym -> gym.enabled)
			.map(gym -> gym.id)
			.sorted()
			.toList();
	}

	public static void open(ServerPlayer player) {
		if (player == null) throw new IllegalArgumentException("A player is required");
		GymService.opener().open(player);
	}

	public static boolean challengeFromNpc(ServerPlayer player, String gymId) {
		if (player == null) throw new IllegalArgumentException("A player is required");
		if (gymId == null || gymId.isBlank()) throw new IllegalArgumentException("A gym id is required");
		return GymService.challenges().challenge(player, gymId, true);
	}

	public static int claim(ServerPlayer player) {
		if (player == null) throw new IllegalArgumentException("A player is required");
		return GymService.claim(player, true);
	}

	public static boolean isManagedNpc(Entity entity) {
		// A null entity gives false instead of throwing, and an entity without the tag also reads
		// as false.
		return entity != null && entity.getPersistentData().getBoolean(NpcService.MANAGED_TAG);
	}

	public static Optional<String> gymForNpc(Entity entity) {
		if (!isManagedNpc(entity)) return Optional.empty();
		String id = NpcService.gymId(entity);
		// A null or blank stored id becomes empty, so a present result always holds a non-blank
		// id.
		return id == null || id.isBlank() ? Optional.empty() : Optional.of(id);
	}
}
