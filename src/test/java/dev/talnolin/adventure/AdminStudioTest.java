/*
 * Drives the admin review flow through chat commands. stage sends an action as Ash and pulls the
 * 36-character token out of the printed review; confirm sends that token back as some player. The
 * assertions then read chat lines, config files and dossier views. Both tests share one server and
 * one logged-in cast, so whichever runs first leaves its published changes, such as the kanto
 * region, in place for the other.
 */
package dev.talnolin.adventure;

import static dev.talnolin.adventure.AdventureFixture.find;
import static dev.talnolin.adventure.AdventureFixture.has;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.talnolin.TestServer;
import dev.talnolin.service.ConfigEdit;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The admin studio: Ash's client shows each staged review with its token; Bo is another admin; Cy a player. */
class AdminStudioTest {
    /**
     * Every refusal prints this same line, whether the token is foreign, reused, cancelled or
     * expired, so one constant covers them all; P is the chat prefix put before each expected
     * message.
     */
    private static final String P = "[TalnoLin] ", REFUSED = P + "Review expired or token is invalid";
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = AdventureFixture.start("{\"enabled\": true}");
        // Ash and Bo log in as operators and Cy without. The hello line must come before any stage
        // call, because stage reads the token from Ash's client output.
        server.run("login Ash op", "login Bo op", "login Cy", "Ash hello 9");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    private static String stage(String op, String json) {
        // The regex's single group captures the token. find fails the test with the full output
        // when no token was printed, so a rejected stage never returns null here.
        return find(server.run("Ash /gyms adventure action " + op + " " + json), "\"token\": \"([0-9a-f-]{36})\"");
    }

    private static String confirm(String player, String token) {
        return server.run(player + " /gyms adventure confirm " + token);
    }

    @Test
    void confirmPublishesAReviewOnceAndRefusesForeignCancelledStaleAndExpiredTokens() throws Exception {
        String token = stage("stage_field", "{\"kind\":\"gym\",\"target\":\"boulder\",\"path\":\"displayName\",\"value\":\"Rock Gym\"}");
        // Bo is an operator too, but the review belongs to Ash, so Bo gets the refusal and the
        // token stays usable for Ash.
        has(confirm("Bo", token), "[Bo] " + REFUSED);
        has(confirm("Ash", token), "[Ash] " + P + "Published: gym boulder / displayName");
        has(Files.readString(server.config("gyms/boulder.json")), "\"displayName\": \"Rock Gym\"");
        // The dossier title is the new display name upper-cased, which shows the publish reached
        // the loaded configuration.
        has(server.run("Ash /gyms adventure dossier boulder"), "\"title\": \"ROCK GYM\"");
        // Confirming the same token again is refused: each review publishes once.
        has(confirm("Ash", token), "[Ash] " + REFUSED);

        // This creates the kanto region that the later regions.kanto.name edit points at.
        has(confirm("Ash", stage("create", "{\"kind\":\"region\",\"id\":\"kanto\"}")), "Published: Create region kanto");
        token = stage("create", "{\"kind\":\"season\",\"id\":\"summer\"}");
        // Cancel drops Ash's pending review, so the summer token is refused and content.json never
        // gains a summer season.
        server.run("Ash /gyms adventure action cancel {}");
        has(confirm("Ash", token), "[Ash] " + REFUSED);
        String content = Files.readString(server.config("adventure/content.json"));
        has(content, "\"kanto\": {");
        assertFalse(content.contains("summer"), content);

        // Bo publishes from the chest menu's confirm button after Ash staged, so Ash's review is stale.
        token = stage("stage_field", "{\"kind\":\"adventure\",\"target\":\"\",\"path\":\"regions.kanto.name\",\"value\":\"Kanto\"}");
        has(server.run("Bo /gyms adventure action create {\"kind\":\"event\",\"id\":\"fair\"}", "Bo click 27"), "[Bo] " + P + "Published: Create event fair");
        // Ash previewed before Bo's publish changed the configuration, so Ash's confirm reports a
        // change instead of applying the edit.
        has(confirm("Ash", token), "[Ash] " + P + "Configuration changed after preview; review it again");

        // A review is valid for 60 seconds.
        token = stage("create", "{\"kind\":\"gauntlet\",\"id\":\"ridge\"}");
        // 1220 ticks at 20 per second is 61 seconds, just past the validity, so the confirm is
        // refused and ridge is never written.
        has(server.run("wait 1220") + confirm("Ash", token), "[Ash] " + REFUSED);
        assertFalse(Files.readString(server.config("adventure/content.json")).contains("ridge"));
    }

    @Test
    void teamsWandCaptureLootAndTheBuilderPlannerBalanceAndRewardViews() throws Exception {
        // Each spec is parsed into a species and a level, and the dossier shows them as Name Lv.N.
        has(confirm("Ash", stage("spec_team", "{\"gym\":\"boulder\",\"specs\":[\"geodude lvl:12\",\"onix lvl:14\"]}")), "Published: Replace defending team");
        has(server.run("Ash /gyms adventure dossier boulder"), "Team: [Geodude Lv.12, Onix Lv.14]");
        server.run("/pokegive Ash onix lvl:20");
        // capture_team copies Ash's current party into the gym's initial team; the only Pokémon
        // given to Ash here is the Onix above.
        has(confirm("Ash", stage("capture_team", "{\"gym\":\"boulder\"}")), "Published: Replace initial team for boulder");
        has(server.run("Ash /gyms adventure dossier boulder"), "Team: [Onix Lv.20]");

        // The wand's left and right clicks set the corners; without it a click selects nothing.
        has(server.run("Ash /gyms adventure wand", "Ash hit 10 64 10", "Ash use 12 65 12"),
                "[Ash] " + P + "Selected corner 1: 10, 64, 10", "[Ash] " + P + "Selected corner 2: 12, 65, 12");
        assertFalse(server.run("Bo hit 1 64 1").contains("Selected"));
        // The selection runs from 10,64,10 to 12,65,12, which is 3 by 2 by 3 blocks, giving 18.
        // The wait 3 lets the capture finish and print its message.
        has(confirm("Ash", stage("builder_op", "{\"operation\":\"capture\",\"form\":{\"target\":\"hall\",\"gym\":\"boulder\"}}")) + server.run("wait 3"),
                "[Ash] " + P + "Saved structure hall (18 blocks).");
        // This request goes through the client channel and is answered on the next tick, so wait 1
        // is needed before the preview payload appears.
        has(server.run("Ash request {\"op\":\"preview\",\"target\":\"hall\",\"rotation\":1,\"view\":\"builder\"}", "wait 1"),
                "World preview active for 60 seconds.", "\"rotation\": 1", "\"max\": [");
        has(server.run("Ash /gyms adventure planner hall"), "\"title\": \"GENERATION PLANNER\"", "DISABLED_OR_CHANCE_FILTER");

        has(confirm("Ash", stage("create", "{\"kind\":\"loot\",\"id\":\"chest\"}")), "Published: Create loot table chest");
        has(confirm("Ash", stage("stage_field", "{\"kind\":\"loot\",\"target\":\"chest\",\"path\":\"entries\",\"value\":[{\"item\":\"minecraft:diamond\"}]}")),
                "Published: loot chest / entries");
        // The simulation uses a fixed seed and grants nothing. With diamond as the only entry, the
        // counts map starts with it.
        has(server.run("Ash /gyms adventure action simulate_loot {\"id\":\"chest\"}"),
                "[Ash] " + P + "Simulated 1,000 opens (seed 42; no items granted): {minecraft:diamond=", "\"title\": \"LOOT SIMULATION / chest\"");
        has(server.run("Ash /gyms adventure action loot_preview {\"id\":\"chest\"}"), "[Ash] menu \"Gym loot: chest\"");

        // A publish waits for running battles; Cy's win is paid only once the economy is back, through a reviewed retry.
        String token = stage("stage_field", "{\"kind\":\"gym\",\"target\":\"boulder\",\"path\":\"description\",\"value\":\"Rocks.\"}");
        // With economy NONE, a win's reward cannot be paid. The reload applies the setting before
        // Cy's battle starts on the next tick.
        ConfigEdit.edit(server, "settings.json", json -> json.addProperty("economy", "NONE"));
        server.run("/gyms admin reload", "/pokegive Cy pikachu lvl:14", "Cy /gyms adventure action challenge {\"gym\":\"boulder\"}", "wait 1");
        // Cy's battle is still running, so the earlier description review is refused rather than
        // published.
        has(confirm("Ash", token), "[Ash] " + P + "Wait for active gym battles to finish before publishing configuration");
        server.run("Cy battle win", "wait 1");
        // Cy's single win gives 1 battle at a 100.0% win rate.
        has(server.run("Ash /gyms adventure balance"), "\"subtitle\": \"1 BATTLES // 100.0% WIN RATE\"");
        // The unpaid win is listed as retryable, with a retry action.
        has(server.run("Ash /gyms adventure rewards"), "\"subtitle\": \"RETRYABLE\"", "\"op\": \"retry\"");
        ConfigEdit.edit(server, "settings.json", json -> json.addProperty("economy", "AUTO"));
        server.run("/gyms admin reload");
        // The retry review names Cy by UUID. Confirming it pays Cy, hence a line to Cy, and
        // reports the publish to Ash.
        has(confirm("Ash", stage("retry", "{\"uuid\":\"" + server.player("Cy").getUUID() + "\"}")), "[Cy] " + P, "[Ash] " + P + "Published: Retry ");
        // Once the reward is paid, it no longer appears as retryable.
        assertFalse(server.run("Ash /gyms adventure rewards").contains("RETRYABLE"));
    }
}
