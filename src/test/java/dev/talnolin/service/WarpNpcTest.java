/*
 * Shares one server across both tests. The server is started with a 1 s warp cooldown, a 5 s NPC
 * reconcile interval and the Boulder gym enabled with its NPC required. One test checks that an op
 * can set and clear the gym's warp, which is saved in the gym file, and that a player warps from
 * menu slot 8 under the cooldown. The other spawns and removes the gym NPC, waits for the periodic
 * reconcile to respawn it, and then uses it to start a challenge. Players, files and entities
 * carry over between the tests because the server is shared.
 */
package dev.talnolin.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talnolin.TestServer;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 8 (warps from the chest menu) and 10 (gym NPCs: spawn, reconcile, remove, interact). */
class WarpNpcTest {
    static TestServer server;
    /**
     * Expected tail of the NPC's entity-listing line: type, dimension, position and the tags
     * naming the gym and marking it managed; the entity id comes just before this text.
     */
    static final String NPC_LINE = " pixelmon:npc minecraft:overworld 0, 64, 0 {TalnoLinGym:\"boulder\",TalnoLinManaged:1b}";

    @BeforeAll static void start() {
        server = TestServer.start();
        ConfigEdit.edit(server, "settings.json", json -> { json.addProperty("warpCooldownSeconds", 1); json.addProperty("npcReconcileSeconds", 5); });
        ConfigEdit.edit(server, "gyms/boulder.json", json -> {
            json.addProperty("enabled", true);
            ConfigEdit.at(json, "access").addProperty("requireNpc", true);
        });
        server.run("/gyms admin reload");
    }
    @AfterAll static void stop() { server.close(); }

    @Test
    void opSetsWarpPlayerWarpsFromMenuWithCooldownClearStopsIt() throws Exception {
        String out = server.run("login Wes op", "Wes tp 100 65 200", "Wes /gyms admin warp set boulder");
        assertTrue(out.contains("[Wes] [TalnoLin] Set the warp for Boulder Gym at 100.0, 65.0, 200.0 in minecraft:overworld."), out);
        // Whitespace is stripped so the check does not depend on how the saved JSON is formatted.
        assertTrue(Files.readString(server.config("gyms/boulder.json")).replaceAll("\\s", "").contains("\"warp\":{\"enabled\":true,\"dimension\":\"minecraft:overworld\",\"x\":100.0,\"y\":65.0,\"z\":200.0"));
        out = server.run("login Vic", "Vic /gyms", "Vic click 8");
        assertTrue(out.contains("[Vic]   slot 8: minecraft:ender_pearl x1 \"Warp to Boulder Gym\"") && out.contains("[Vic] [TalnoLin] Warped to Boulder Gym."), out);
        // The warp moved Vic to the saved position, z 200.
        assertEquals(200.0, server.player("Vic").getZ());
        // Vic is sent back, and a second warp inside the 1 s cooldown is refused, leaving Vic at z
        // 0.
        out = server.run("Vic tp 0 65 0", "Vic /gyms", "Vic click 8");
        assertTrue(out.contains("[Vic] [TalnoLin] Gym warp cooldown: 1s."), out);
        assertEquals(0.0, server.player("Vic").getZ());
        // The wait outlasts the 1 s cooldown, so the warp succeeds again.
        out = server.run("wait 25", "Vic /gyms", "Vic click 8");
        assertTrue(out.contains("[Vic] [TalnoLin] Warped to Boulder Gym.") && server.player("Vic").getZ() == 200.0, out);

        // Vic is not an op, so Vic's clear fails as an unknown command, while the console's clear
        // succeeds; slot 8 then shows a filler pane.
        out = server.run("Vic /gyms admin warp clear boulder", "/gyms admin warp clear boulder", "Vic /gyms");
        assertTrue(out.contains("[Vic] Unknown or incomplete command") && out.contains("[console] [TalnoLin] Cleared the warp for Boulder Gym."), out);
        assertTrue(out.contains("[Vic]   slot 8: minecraft:black_stained_glass_pane"), out);
        assertTrue(Files.readString(server.config("gyms/boulder.json")).replaceAll("\\s", "").contains("\"warp\":{\"enabled\":false"));
    }

    @Test
    void npcSpawnsRemovesReconcilesAndStartsTheChallenge() {
        String out = server.run("login Uma", "/pokegive Uma pikachu lvl:20", "/gyms admin npc spawn boulder", "entities");
        assertTrue(out.contains("[console] [TalnoLin] Spawned the NPC for Boulder Gym.") && out.contains(NPC_LINE), out);
        // Removing twice shows that the second removal finds nothing.
        out = server.run("/gyms admin npc remove boulder", "entities", "/gyms admin npc remove boulder");
        assertTrue(out.contains("Removed the NPC for Boulder Gym.") && !out.contains(NPC_LINE) && out.contains("No NPC was found for Boulder Gym."), out);
        // The periodic reconcile (first run 10 s after start) puts the enabled gym's NPC back.
        out = server.run("wait 210", "entities");
        // Group 1 captures the id of the respawned NPC, which the interactions below need.
        Matcher npc = Pattern.compile("entity (\\S+)" + Pattern.quote(NPC_LINE)).matcher(out);
        assertTrue(npc.find(), out);

        // The gym requires its NPC: from afar the interaction is refused, next to it the challenge starts.
        out = server.run("Uma tp 30 65 30", "Uma interact " + npc.group(1), "Uma tp 2 65 2", "Uma interact " + npc.group(1), "wait 5");
        assertTrue(out.contains("[Uma] [TalnoLin] The gym NPC is not present or you are too far away.\n"), out);
        assertTrue(out.contains("[Uma] [TalnoLin] Your challenge against Boulder Gym is beginning."), out);
        // The loss ends Uma's battle, so Uma is not left fighting on the shared server.
        server.run("Uma battle lose", "wait 5");
    }
}
