// Stand-in for Pixelmon's BattleRegistry (host program, not rebuilt): the running battles by player UUID; finish() is how the stand-in server reports a battle's outcome.
package com.pixelmonmod.pixelmon.battles;

import com.pixelmonmod.pixelmon.api.battles.BattleEndCause;
import com.pixelmonmod.pixelmon.api.battles.BattleResults;
import com.pixelmonmod.pixelmon.battles.controller.BattleController;
import com.pixelmonmod.pixelmon.battles.controller.participants.BattleParticipant;
import com.pixelmonmod.pixelmon.battles.controller.participants.PlayerParticipant;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class BattleRegistry {
    private static final Map<UUID, BattleController> BATTLES = new ConcurrentHashMap<>();

    private static final BattleEndCause SERVER_STOPPING = BattleEndCause.abnormal(ResourceLocation.fromNamespaceAndPath("pixelmon", "server_stopping"));

    static {
        // A stopping server's battles are ended early.
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, event -> Set.copyOf(BATTLES.entrySet()).forEach(entry -> {
            for (BattleParticipant participant : entry.getValue().participants)
                if (participant instanceof PlayerParticipant p && p.player.getServer() == event.getServer()) entry.getValue().endBattle(SERVER_STOPPING);
        }));
    }

    private BattleRegistry() {}

    public static boolean inBattle(ServerPlayer player) {
        return getBattle(player) != null;
    }

    public static BattleController getBattle(ServerPlayer player) {
        BattleController controller = BATTLES.get(player.getUUID());
        return controller == null || controller.battleEnded() ? null : controller;
    }

    /** Records a started battle for each player in it. */
    public static void register(BattleController controller) {
        for (BattleParticipant participant : controller.participants)
            if (participant instanceof PlayerParticipant p) BATTLES.put(p.player.getUUID(), controller);
    }

    public static void unregister(BattleController controller) {
        BATTLES.values().removeIf(running -> running == controller);
    }

    /**
     * Ends the player's running battle after that many turns with this result for the player's side (the other side
     * gets the mirror) and calls its end handler. False when the player is in no battle.
     */
    public static boolean finish(ServerPlayer player, BattleResults result, int turns) {
        BattleController controller = getBattle(player);
        return controller != null && controller.finish(player, result, turns);
    }
}
