/*
 * Drives seasons, traveling events and badge cases against one server started once for the class.
 * content() builds the adventure JSON from the static timing fields, so a test moves a season's
 * end or an event's start into the past by changing a field, pushing content() again and waiting
 * for the periodic passes to act. Because the server and those fields are shared, later pushes
 * keep any earlier field changes.
 */
package dev.talnolin.adventure;

import static dev.talnolin.adventure.AdventureFixture.battle;
import static dev.talnolin.adventure.AdventureFixture.find;
import static dev.talnolin.adventure.AdventureFixture.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talnolin.TestServer;

import java.nio.file.Files;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Seasons with their trophy case, a traveling event's lifecycle, and badge display cases; each test has its own players. */
class SeasonEventTest {
    /**
     * Prefix carried by every mod message in the logged output, so expected lines read "[Name] " +
     * P + text.
     */
    private static final String P = "[TalnoLin] ";
    /**
     * Captured once so every rebuild of content() uses the same base time, and only the three
     * fields below move.
     */
    private static final long NOW = System.currentTimeMillis();
    /**
     * seasonEnd starts 3,600,000 ms (one hour) after NOW; the event starts equal NOW, so both
     * events are due at once.
     */
    private static long seasonEnd = NOW + 3_600_000L, eventStart = NOW, tourStart = NOW;
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = AdventureFixture.start("{}");
        // Both events in content() name the gym nomad, whose config is written before the content
        // is pushed.
        Files.writeString(server.config("gyms/nomad.json"), "{\"displayName\": \"Nomad Gym\", \"enabled\": true}");
        AdventureFixture.content(server, content());
    }

    /** A season running from a minute ago to seasonEnd, a one-shot hour-long event at 40 65 40 from eventStart and an hourly one at 400 65 400. */
    private static String content() {
        // With trophyMaximumRank 1 and one prize for rank 1 at 10 points or more, only the top
        // player can claim or build a trophy; repeatHours 0 makes the fair one-shot, while 1 makes
        // the tour recur hourly.
        return "{\"enabled\": true, \"seasons\": {\"spring\": {\"name\": \"Spring Cup\", \"enabled\": true, \"startsAt\": " + (NOW - 60_000L)
                + ", \"endsAt\": " + seasonEnd + ", \"minimumSeconds\": 0, \"trophyMaximumRank\": 1, \"prizes\": [{\"minimumScore\": 10,"
                + " \"maximumRank\": 1, \"reward\": {\"money\": 100}}]}}, \"events\": {\"fair\": {\"name\": \"Rock Fair\", \"clue\": \"A fair came.\","
                + " \"gym\": \"nomad\", \"structure\": \"tent\", \"enabled\": true, \"removeStructureOnEnd\": true, \"startsAt\": " + eventStart
                + ", \"repeatHours\": 0, \"locations\": [[40, 65, 40]]}, \"tour\": {\"name\": \"Rock Tour\", \"gym\": \"nomad\", \"structure\": \"tent\","
                + " \"enabled\": true, \"removeStructureOnEnd\": true, \"startsAt\": " + tourStart + ", \"repeatHours\": 1, \"locations\": [[400, 65, 400]]}}}";
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void winsScoreTheSeasonItsEndArchivesStandingsThenPrizesAndTheTrophyCase() throws Exception {
        // Both players get the same team, so the only difference in standings comes from the
        // battle results below.
        server.run("login Bo", "login Cy", "/pokegive Bo onix lvl:14", "/pokegive Cy onix lvl:14");
        server.run(battle("Bo", "challenge {\"gym\":\"boulder\"}", "win"));
        server.run(battle("Cy", "challenge {\"gym\":\"boulder\"}", "lose"));
        // Bo's win gives 10 points and rank 1; Cy's loss gives 0 points and one loss.
        has(server.run("Bo /gyms adventure seasons spring"), "\"★ #1 Bo\" | 10 POINTS | 1 scoring wins // 0 losses",
                "Cy\" | 0 POINTS | 0 scoring wins // 1 losses");
        // A claim while the season is still running is refused.
        has(server.run("Bo /gyms adventure action season_claim {\"id\":\"spring\"}"), "[Bo] " + P + "Season has not ended");

        // The admin ends the season now; within 10 seconds it is archived with its standings, and only rank 1's prize is paid, once.
        seasonEnd = NOW - 1_000L;
        AdventureFixture.content(server, content());
        server.run("wait 200");
        // Whitespace is stripped so the expected standings fragment matches however the file is
        // indented.
        has(Files.readString(server.config("adventure/runtime.json")).replaceAll("\\s", ""),
                "\"standings\":[{\"uuid\":\"" + server.player("Bo").getUUID() + "\",\"name\":\"Bo\",\"points\":10,\"wins\":1,\"losses\":0,\"rank\":1}");
        server.run("Bo /gyms adventure action season_claim {\"id\":\"spring\"}", "Cy /gyms adventure action season_claim {\"id\":\"spring\"}",
                "Bo /gyms adventure action season_claim {\"id\":\"spring\"}");
        String runtime = Files.readString(server.config("adventure/runtime.json")).replaceAll("\\s", "");
        // Splitting on the delivered-prize fragment gives one more piece than there are matches,
        // so 1 means Bo's second claim and Cy's claim delivered nothing.
        assertEquals(1, runtime.split("\"reason\":\"season_prize\",\"status\":\"DELIVERED\"").length - 1, runtime);

        // Both players use the glass, making it their targeted block for the trophy_case action.
        server.run("/setblock 2 65 2 minecraft:glass", "Bo use 2 65 2", "Cy use 2 65 2");
        // Cy ranks 2, above trophyMaximumRank 1, so no trophy is built.
        has(server.run("Cy /gyms adventure action trophy_case {\"id\":\"spring\"}"), "[Cy] " + P + "Your season rank does not qualify for a trophy");
        // Bo's trophy appears as an item_display at the glass position.
        has(server.run("Bo /gyms adventure action trophy_case {\"id\":\"spring\"}", "entities"), "minecraft:item_display minecraft:overworld 2, 65, 2");
        // Any player using the glass reads whose trophy it is.
        has(server.run("Cy use 2 65 2"), "[Cy] " + P + "Bo's Spring Cup trophy");
    }

    @Test
    void anEventBuildsItsStructureOpensItsGymThenExpiresAndIsRemoved() throws Exception {
        // The saved tent holds the 2x2 area from 20 65 20 to 21 65 21, whose corner is the stone
        // placed here.
        server.run("login Ash op", "/setblock 20 65 20 minecraft:stone", "Ash tp 30.5 65 30.5", "Ash /gyms admin structure pos1 20 65 20",
                "Ash /gyms admin structure pos2 21 65 21", "Ash /gyms admin structure save tent nomad", "wait 5");
        // Before any event pass has run, the fair's gym cannot be challenged.
        has(server.run("Ash /gyms adventure action challenge {\"gym\":\"nomad\"}"), "[Ash] " + P + "This traveling gym is not currently available.");
        // Event passes run every 5 seconds: the first one places the structure, the next sees it built.
        has(server.run("wait 210", "Ash /gyms adventure events"), "[Ash] " + P + "Rock Fair: A fair came.",
                "\"Rock Fair\" | ACTIVE | A fair came.", "\"GYM DETAILS\"");
        // The stone from the tent's corner at 20 65 20 now stands at the fair's location 40 65 40,
        // showing the structure was placed.
        assertTrue(block(40, 65, 40).contains("stone"));

        // Moving the start back 3,700,000 ms (one hour and 100 seconds) puts the hour-long
        // one-shot fair past its end, so the next pass marks it removed and clears its structure.
        eventStart = NOW - 3_700_000L;
        AdventureFixture.content(server, content());
        has(server.run("wait 210", "Ash /gyms adventure events"), "\"Rock Fair\" | REMOVED |");
        assertTrue(block(40, 65, 40).contains("air"));
        // Once the fair is removed its gym is closed again.
        has(server.run("Ash /gyms adventure action challenge {\"gym\":\"nomad\"}"), "[Ash] " + P + "This traveling gym is not currently available.");

        // The hourly tour's placement is cancelled by a chest in its way; its next hour places it again.
        server.run("Ash tp 405.5 65 405.5", "/setblock 400 65 400 minecraft:chest");
        // The chest in the placement area makes the tour BLOCKED instead of building over it.
        has(server.run("wait 210", "Ash /gyms adventure events"), "\"Rock Tour\" | BLOCKED |");
        server.run("/setblock 400 65 400 minecraft:air");
        // The same shift moves the hourly tour into its next hour, a new occurrence that tries
        // placement again now that the chest is gone.
        tourStart = NOW - 3_700_000L;
        AdventureFixture.content(server, content());
        has(server.run("wait 210", "Ash /gyms adventure events"), "\"Rock Tour\" | ACTIVE |");
    }

    /**
     * Reads the live block state; its text includes the block id, which the asserts match as
     * "stone" or "air".
     */
    private static String block(int x, int y, int z) {
        return server.main.server.overworld().getBlockState(new BlockPos(x, y, z)).toString();
    }

    @Test
    void aBadgeCaseOnTargetedGlassShowsTheBadgeTellsItsOwnerAndIsRemoved() throws Exception {
        // Only Dee battles, so Eve never earns the boulder badge.
        server.run("login Dee", "login Eve", "/pokegive Dee pikachu lvl:14");
        server.run(battle("Dee", "challenge {\"gym\":\"boulder\"}", "win"));
        String bind = "Dee /gyms adventure action badge_case {\"gym\":\"boulder\"}";
        server.run("/setblock 3 65 3 minecraft:glass", "/setblock 4 65 3 minecraft:stone", "Dee use 4 65 3");
        // Dee last used stone, so binding to it is refused.
        has(server.run(bind), "[Dee] " + P + "Badge cases must be bound to a glass block");
        // Dee's use of the glass makes the first bind succeed; the second bind on the same glass
        // is refused.
        String out = has(server.run("Dee use 3 65 3", bind, bind, "entities"), "[Dee] " + P + "This glass block already has a display");
        // Pulls the case id out of the TalnoLinBadgeCase tag on the display entity.
        String id = find(out, "minecraft:item_display minecraft:overworld 3, 65, 3 \\{TalnoLinBadgeCase:\"([^\"]+)\"");
        has(server.run("Eve use 3 65 3"), "[Eve] " + P + "Dee's Stellar Badge");
        has(server.run("Eve /gyms adventure action badge_case {\"gym\":\"boulder\"}"), "[Eve] " + P + "Earn that badge before displaying it");
        String remove = " /gyms adventure action remove_case {\"id\":\"" + id + "\"}";
        // remove_case checks the owner, so Eve cannot remove Dee's case.
        has(server.run("Eve" + remove), "[Eve] " + P + "You do not own this case");
        server.run("Dee" + remove);
        // Removal takes away both the entity and its record in runtime.json.
        assertFalse(server.run("entities").contains(id));
        assertFalse(Files.readString(server.config("adventure/runtime.json")).contains(id));

        // Breaking the glass takes the display and its record away on the next display pass.
        out = server.run(bind, "entities");
        id = find(out, "3, 65, 3 \\{TalnoLinBadgeCase:\"([^\"]+)\"");
        server.run("/setblock 3 65 3 minecraft:air", "wait 110");
        assertFalse(server.run("entities").contains(id));
        assertFalse(Files.readString(server.config("adventure/runtime.json")).contains(id));
    }
}
