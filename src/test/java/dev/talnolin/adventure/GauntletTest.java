/*
 * Loads one gauntlet, ridge, whose entry node branches to left or right, with both leading to
 * summit; left is a checkpoint and resetOnLoss is off. Bo's test checks the branch rules, loses at
 * summit, resumes from the checkpoint and checks the rewards in runtime.json. Cy's test checks the
 * single-run lock, the gym gate, the party lock and abandon. It then backdates the saved run's
 * start and restarts the server so that login expires the run.
 */
package dev.talnolin.adventure;

import static dev.talnolin.adventure.AdventureFixture.battle;
import static dev.talnolin.adventure.AdventureFixture.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.talnolin.TestServer;
import dev.talnolin.service.ConfigEdit;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Branching trainer gauntlets: Bo runs the route to the end, Cy meets the rules, abandons and lets a run expire. */
class GauntletTest {
    private static final String P = "[TalnoLin] ";
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = AdventureFixture.start("""
                {"enabled": true, "gauntlets": {"ridge": {"name": "Ridge", "enabled": true, "resetOnLoss": false,
                 "cooldownSeconds": 0, "reward": {"money": 500}, "nodes": {
                  "entry": {"next": ["left", "right"], "reward": {"money": 10}},
                  "left": {"next": ["summit"], "checkpoint": true}, "right": {"next": ["summit"]},
                  "summit": {"team": ["onix lvl:8"]}}}}}""");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * Follows data/state.json down through players, the player's UUID and adventure. Its run entry
     * is absent when no gauntlet is active.
     */
    private static JsonObject saved(String name) throws Exception {
        return ConfigEdit.at(ConfigEdit.at(com.google.gson.JsonParser.parseString(Files.readString(server.config("data/state.json")))
                .getAsJsonObject(), "players"), server.player(name).getUUID().toString()).getAsJsonObject("adventure");
    }

    @Test
    void branchesCheckpointAfterALossAndCompletionPaysNodeAndRouteRewards() throws Exception {
        server.run("login Bo", "/pokegive Bo onix lvl:14");
        server.run("Bo /gyms adventure action gauntlet_start {\"id\":\"ridge\"}");
        has(server.run(battle("Bo", "gauntlet_battle {}", "win")), "[Bo] " + P + "Trainer defeated. Choose your next route in the adventure menu.");
        // From entry only left or right are offered, so summit is refused.
        has(server.run("Bo /gyms adventure action choose {\"node\":\"summit\"}"), "[Bo] " + P + "That branch is not available");
        // The client's request takes the checkpoint branch and gets the gauntlet view back.
        String out = server.run("Bo hello 9", "Bo request {\"op\":\"choose\",\"node\":\"left\",\"view\":\"gauntlets\"}", "wait 1");
        has(out, "\"subtitle\": \"Ridge // READY TO BATTLE\"", "\"node\": \"left\"");
        server.run(battle("Bo", "gauntlet_battle {}", "win"));
        server.run("Bo /gyms adventure action choose {\"node\":\"summit\"}");
        // Losing at summit with resetOnLoss false returns Bo to left, the last checkpoint passed.
        has(server.run(battle("Bo", "gauntlet_battle {}", "lose")),
                "[Bo] " + P + "Returned to your last checkpoint. Choose a route when ready.");
        server.run("Bo /gyms adventure action choose {\"node\":\"summit\"}");
        has(server.run(battle("Bo", "gauntlet_battle {}", "win")), "[Bo] " + P + "Gauntlet complete!");

        assertEquals("[\"ridge\"]", saved("Bo").get("completedGauntlets").toString());
        assertTrue(saved("Bo").get("run") == null);
        String runtime = Files.readString(server.config("adventure/runtime.json"));
        // Whitespace is stripped so reason and status match however the file is indented. The
        // entry node's reward and the route's reward must both be DELIVERED.
        has(runtime.replaceAll("\\s", ""), "\"reason\":\"gauntlet_node\",\"status\":\"DELIVERED\"",
                "\"reason\":\"gauntlet_complete\",\"status\":\"DELIVERED\"");
    }

    @Test
    void partyLockGymGateAbandonAndExpiryAfterItsMinutes() throws Exception {
        String start = "Cy /gyms adventure action gauntlet_start {\"id\":\"ridge\"}";
        server.run("login Cy", "/pokegive Cy onix lvl:14", start);
        // Cy's run from the first line is still active, so a second start is refused.
        has(server.run(start), "[Cy] " + P + "An adventure run is already active");
        has(server.run("Cy /gyms adventure action challenge {\"gym\":\"boulder\"}"),
                "[Cy] " + P + "Finish or abandon your active trainer gauntlet before starting another gym.");
        // Adding Geodude after the run started changes the party, so the gauntlet battle is
        // refused.
        has(server.run("/pokegive Cy geodude lvl:5", "Cy /gyms adventure action gauntlet_battle {}"),
                "[Cy] " + P + "Party substitutions are disabled for this run");
        has(server.run("Cy /gyms adventure action abandon {}", "Cy /gyms adventure gauntlets"), "\"START RUN\"");
        assertTrue(saved("Cy").get("run") == null);

        // The run's start time is saved with the player; one that started more than its 60 minutes ago expires.
        server.run(start);
        String cy = server.player("Cy").getUUID().toString();
        // The server is stopped before state.json is edited, and the start below reads the edited
        // start time.
        server.close();
        // 3_601_000 ms is 60 minutes and one second, so the run is just past its limit.
        ConfigEdit.edit(server, "data/state.json", json -> ConfigEdit.at(ConfigEdit.at(ConfigEdit.at(ConfigEdit.at(json, "players"),
                cy), "adventure"), "run").addProperty("startedAt", System.currentTimeMillis() - 3_601_000L));
        server = TestServer.start();
        has(server.run("login Cy", "wait 21"), "[Cy] " + P + "Your gauntlet run expired.");
        assertTrue(saved("Cy").get("run") == null);
    }
}
