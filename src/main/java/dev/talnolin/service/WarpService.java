/*
 * Teleports a player to a gym's configured warp point after a fixed chain of checks, and each
 * failing check sends a prefixed gymUnavailable message carrying the reason and returns false. The
 * checks run in order: permission, global enable, gym lookup, adventure access and visibility,
 * warp configured, gym enabled, player alive, no active challenge, no Pixelmon battle, cooldown,
 * dimension, world bounds and collision. A successful warp records its time per player in a static
 * concurrent map that forget and clear trim.
 */
package dev.talnolin.service;

import com.pixelmonmod.pixelmon.api.storage.StorageProxy;
import com.pixelmonmod.pixelmon.battles.BattleRegistry;

import dev.talnolin.config.ConfigManager;
import dev.talnolin.config.GymConfig;
import dev.talnolin.integration.PixelmonBridge;
import dev.talnolin.permission.GymPermissions;
import dev.talnolin.storage.AuditLog;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

public final class WarpService {
    /**
     * Holds only successful warps, so a failed attempt never starts or extends the cooldown.
     */
    private static final Map<UUID, Long> LAST_SUCCESS = new ConcurrentHashMap<>();

    private WarpService() {
    }

    public static boolean configured(GymConfig gym) {
        return gym != null && gym.warp != null && gym.warp.enabled;
    }

    public static boolean warp(ServerPlayer player, String rawGymId) {
        if (!GymPermissions.has(player, GymPermissions.WARP)) {
            return fail(player, ConfigManager.messages().noPermission);
        }
        if (!ConfigManager.global().enabled) {
            return fail(player, ConfigManager.messages().disabled);
        }
        GymConfig gym = ConfigManager.gym(rawGymId).orElse(null);
        if (gym == null) {
            return fail(player, ConfigManager.messages().unknownGym);
        }
        // Only consulted when an adventure service exists; any non-blank access result, or the gym
        // not being visible to the player, blocks the warp.
        if (GymService.adventure() != null
                && (!GymService.adventure().access(player).isBlank()
                || !GymService.adventure().visible(player, gym.id))) {
            return fail(player, "Discover this gym and verify your shared profile before warping.");
        }
        if (!configured(gym)) {
            return fail(player, "No warp has been configured for that gym.");
        }
        if (!gym.enabled) {
            return fail(player, "That gym is disabled.");
        }
        if (!player.isAlive()) {
            return fail(player, "You cannot warp while incapacitated.");
        }
        if (GymService.challenges() != null && GymService.challenges().hasActive(player.getUUID())) {
            return fail(player, "You cannot warp during an active or starting gym challenge.");
        }
        if (BattleRegistry.inBattle(player) || PixelmonBridge.isInBattle(StorageProxy.getPartyNow(player))) {
            return fail(player, "You cannot warp while in a Pixelmon battle.");
        }
        long now = System.currentTimeMillis();
        long cooldownMillis = ConfigManager.global().warpCooldownSeconds * 1_000L;
        // A player with no recorded warp counts from 0, so remaining is negative; with a 60 s
        // cooldown and a warp 45,200 ms ago, remaining is 14,800 and the message shows (14,800 +
        // 999) / 1,000 = 15 s, rounding up so it never shows 0 s.
        long remaining = LAST_SUCCESS.getOrDefault(player.getUUID(), 0L)
                + cooldownMillis - now;
        if (remaining > 0L) {
            return fail(player, "Gym warp cooldown: " + ((remaining + 999L) / 1_000L) + "s.");
        }
        GymConfig.Warp destination = gym.warp;
        final ServerLevel level;
        // Parsing or the level lookup can throw on a malformed dimension id; a null level below
        // means the id is valid but not loaded.
        try {
            ResourceLocation dimension = ResourceLocation.parse(destination.dimension);
            level = GymService.server().getLevel(
                    ResourceKey.create(Registries.DIMENSION, dimension));
        } catch (RuntimeException exception) {
            return fail(player, "That gym's warp dimension is invalid.");
        }
        if (level == null) {
            return fail(player, "That gym's warp dimension is not loaded.");
        }
        BlockPos block = BlockPos.containing(destination.x, destination.y, destination.z);
        // Checks both the level's vertical limits and the world border.
        if (!level.isInWorldBounds(block) || !level.getWorldBorder().isWithinBounds(block)) {
            return fail(player, "That gym's warp is outside the playable world.");
        }
        // Loads the destination chunk so the collision test below sees its blocks.
        level.getChunk(block);
        // Moves the player's current box by the offset to the destination, testing the player's
        // own size at the target.
        AABB targetBox = player.getBoundingBox().move(
                destination.x - player.getX(),
                destination.y - player.getY(),
                destination.z - player.getZ());
        if (!level.noCollision(player, targetBox)) {
            return fail(player, "That gym's warp is obstructed. Ask an admin to reset it.");
        }
        // Dismounts and clears accumulated fall distance before teleporting so neither carries
        // over to the destination.
        player.stopRiding();
        player.fallDistance = 0.0F;
        player.teleportTo(level, destination.x, destination.y, destination.z,
                destination.yaw, destination.pitch);
        // Records the time taken before the checks, so the cooldown counts from the start of this
        // attempt.
        LAST_SUCCESS.put(player.getUUID(), now);
        player.sendSystemMessage(ConfigManager.messages().prefixed(
                ConfigManager.messages().warpSuccess, Map.of("gym", gym.displayName)));
        AuditLog.write("gym_warp", Map.of("player", player.getUUID(), "gym", gym.id,
                "dimension", destination.dimension, "x", destination.x,
                "y", destination.y, "z", destination.z));
        return true;
    }

    public static void forget(UUID player) {
        LAST_SUCCESS.remove(player);
    }

    public static void clear() {
        LAST_SUCCESS.clear();
    }

    /**
     * Always returns false, letting each check end with return fail(...).
     */
    private static boolean fail(ServerPlayer player, String reason) {
        player.sendSystemMessage(ConfigManager.messages().prefixed(
                ConfigManager.messages().gymUnavailable, Map.of("reason", reason)));
        return false;
    }
}
