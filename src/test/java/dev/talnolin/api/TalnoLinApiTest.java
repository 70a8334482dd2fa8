/*
 * Calls the public TalnoLinApi as another mod would, sending each call that touches game state
 * through call() to the server thread. The test enables boulder, creates a gym without a team and
 * spawns an NPC, then lists gyms, opens the menu, finds the NPC, challenges and claims, in that
 * order, with the server closed in the finally block.
 */
package dev.talnolin.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talnolin.TestServer;
import dev.talnolin.service.ConfigEdit;
import dev.talnolin.service.GymService;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.StreamSupport;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** Job 12: another mod calls TalnoLinApi on the server thread of a running server. */
class TalnoLinApiTest {
    /**
     * Set by the test before any call() so call() can reach the server's executor.
     */
    static TestServer server;

    static <T> T call(Supplier<T> action) {
        // Runs the action on the server thread and blocks the test thread in join() until it
        // returns, so each result is final when asserted.
        return CompletableFuture.supplyAsync(action, server.main.server::execute).join();
    }

    @Test
    void listsOpensChallengesClaimsAndFindsManagedNpcs() {
        server = TestServer.start();
        try {
            assertEquals(List.of(), call(TalnoLinApi::availableGymIds), "the sample gym is disabled");
            // No economy: the winner's reward stays pending until one is configured again.
            ConfigEdit.edit(server, "settings.json", json -> json.addProperty("economy", "NONE"));
            ConfigEdit.edit(server, "gyms/boulder.json", json -> json.addProperty("enabled", true));
            server.run("/gyms admin reload", "/gyms admin create zinc Zinc Gym", "login Amy", "/pokegive Amy pikachu lvl:20", "/gyms admin npc spawn boulder");
            assertEquals(List.of("boulder", "zinc"), call(TalnoLinApi::availableGymIds));
            ServerPlayer amy = server.player("Amy");

            // Records the log size so the check reads only the first line logged by open().
            int from = server.log().size();
            call(() -> { TalnoLinApi.open(amy); return null; });
            assertTrue(server.log().get(from).equals("[Amy] menu \"TalnoLin • Gym Network\""), server.log().get(from));

            // Scans every overworld entity for the one the NPC spawn command created.
            Entity npc = StreamSupport.stream(server.main.server.overworld().getAllEntities().spliterator(), false)
                    .filter(TalnoLinApi::isManagedNpc).findFirst().orElseThrow();
            assertEquals(Optional.of("boulder"), TalnoLinApi.gymForNpc(npc));
            assertFalse(TalnoLinApi.isManagedNpc(amy));
            assertEquals(Optional.empty(), TalnoLinApi.gymForNpc(amy));

            assertTrue(call(() -> TalnoLinApi.challengeFromNpc(amy, "boulder")));
            // zinc was created with no team, so the challenge call returns false.
            assertFalse(call(() -> TalnoLinApi.challengeFromNpc(amy, "zinc")), "a gym without a team cannot be challenged");
            server.run("wait 5", "Amy battle win", "wait 5");
            // With economy NONE the win's rewards are only queued, so this counts what claim()
            // should pay once AUTO is reloaded; the second claim then finds nothing.
            int pending = GymService.player(amy).pendingRewards.size();
            assertTrue(pending > 0);
            ConfigEdit.edit(server, "settings.json", json -> json.addProperty("economy", "AUTO"));
            server.run("/gyms admin reload");
            assertEquals(pending, call(() -> TalnoLinApi.claim(amy)));
            assertEquals(0, call(() -> TalnoLinApi.claim(amy)));
        } finally {
            server.close();
        }
    }
}
