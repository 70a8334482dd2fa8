/*
 * Starts a server with no adventure content written, walks the chest menu by slot clicks, and
 * opens every listed view as the operator Ash and as the plain player Bo. A second test logs in Cy
 * with the client channel and checks the JSON view payloads, request throttling and error views.
 */
package dev.talnolin.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talnolin.TestServer;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AdventureViewsTest {
    private static TestServer server;

    @BeforeAll
    static void start() {
        server = TestServer.start();
        server.run("login Ash op", "login Bo");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void everyViewOpensAsAChestMenuWithPagesAndAdminViewsRefuseOthers() throws Exception {
        // The first start writes a disabled content file, the examples file and a network settings
        // file.
        assertTrue(Files.readString(server.config("adventure/content.json")).contains("\"enabled\": false"));
        assertTrue(Files.readString(server.config("adventure/examples.json")).contains("rocky_road"));
        assertTrue(Files.exists(server.config("adventure/network.json")));

        String out = server.run("Ash /gyms adventure");
        // Slot 53 is the next-page arrow, 45 the previous-page arrow, and 49 returns home.
        assertTrue(out.startsWith("[Ash] menu \"STELLAR ADVENTURES\"") && out.contains("slot 53: minecraft:arrow x1 \"Next page\""), out);
        out = server.run("Ash click 53");
        assertTrue(out.contains("\"NETWORK PROGRESSION\"") && out.contains("slot 45: minecraft:arrow x1 \"Previous page\""), out);
        assertTrue(server.run("Ash click 45").contains("\"REGIONAL ADVENTURE MAP\""));
        // Selecting a row shows its actions; its OPEN action opens that view; home goes back.
        assertTrue(server.run("Ash click 11", "Ash click 36").contains("[Ash] menu \"CHAMPION REMATCHES\""));
        assertTrue(server.run("Ash click 49").startsWith("[Ash] menu \"STELLAR ADVENTURES\""));
        assertFalse(server.run("Bo /gyms adventure").contains("GYM CREATION STUDIO"));

        for (String view : AdventureUI.VIEWS) {
            String line = " /gyms adventure " + view + (view.equals("dossier") ? " boulder" : "");
            assertTrue(server.run("Ash" + line).startsWith("[Ash] menu \""), view);
            // Views at index 9 and later are treated as admin-only, except dossier, which also
            // needs a gym id.
            boolean adminOnly = AdventureUI.VIEWS.indexOf(view) >= 9 && !view.equals("dossier");
            String player = server.run("Bo" + line);
            assertEquals(adminOnly, player.equals("[Bo] [TalnoLin] Missing administrative permission"), view + ": " + player);
            assertEquals(!adminOnly, player.startsWith("[Bo] menu \""), view);
        }
    }

    @Test
    void aClientWithTheChannelGetsViewPayloadsAndErrorViews() {
        // hello 9 makes Cy a channel client, so views arrive as payloads instead of chest menus.
        server.run("login Cy", "Cy hello 9");
        String out = server.run("Cy /gyms adventure mastery");
        assertTrue(out.startsWith("[Cy] payload stellar_gyms:adventure_view") && out.contains("\"title\": \"GYM MASTERY MEDALS\""), out);
        assertFalse(out.contains("menu"));
        // A request is handled on the next tick; a second one within 150 ms is refused.
        out = server.run("Cy request {\"view\":\"map\"}", "Cy request {\"view\":\"map\"}", "wait 1");
        assertTrue(out.contains("\"view\": \"map\"") && out.contains("\"title\": \"REGIONAL ADVENTURE MAP\""), out);
        assertTrue(out.contains("\"message\": \"Please wait briefly before sending another action\""), out);
        // 4 ticks at 50 ms each is 200 ms, past the throttle window, before each new request.
        out = server.run("wait 4", "Cy request {\"view\":\"studio\"}", "wait 1");
        assertTrue(out.contains("\"view\": \"error\"") && out.contains("\"message\": \"Missing administrative permission\""), out);
        assertTrue(server.run("wait 4", "Cy request {\"op\":\"fly\"}", "wait 1").contains("\"message\": \"Unknown adventure action\""));
        // A request body that is a JSON array rather than an object yields an error view.
        assertTrue(server.run("wait 4", "Cy request [1]", "wait 1").contains("\"view\": \"error\""));
    }
}
