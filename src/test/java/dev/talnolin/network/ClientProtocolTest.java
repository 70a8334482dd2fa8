/*
 * Checks that a client which announces protocol 9 gets state payloads instead of the chat menu,
 * that its actions run, and that a second action sent too soon is dropped. One server is used in a
 * try-with-resources block, and the steps depend on each other: Yan's win over Zed's boulder team
 * leaves Zed the notice that the payload checks count and read.
 */
package dev.talnolin.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talnolin.TestServer;
import dev.talnolin.service.ConfigEdit;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Job 11: a client that says hello 9 gets the state payload pages and its actions are handled and rate-limited. */
class ClientProtocolTest {
    /**
     * Counts the output lines containing text, so one payload page counts once.
     */
    static long count(String out, String text) { return out.lines().filter(line -> line.contains(text)).count(); }

    @Test
    void helloSwitchesToPayloadPagesActionsWorkAndFastActionsDrop() throws Exception {
        try (TestServer server = TestServer.start()) {
            // 65 gyms in all: the catalog goes out in two pages.
            for (int i = 0; i < 64; i++) Files.writeString(server.config("gyms/g" + i + ".json"), "{}");
            ConfigEdit.edit(server, "gyms/boulder.json", json -> json.addProperty("enabled", true));
            server.run("/gyms admin reload", "login Zed", "login Yan", "/pokegive Zed pikachu lvl:20", "/pokegive Yan pikachu lvl:20",
                    "/gyms admin setleader boulder Zed");

            // Yan's client challenges and wins; Zed, the beaten leader, gets a notice.
            String out = server.run("Yan hello 9", "Yan action challenge boulder", "wait 5", "Yan battle win", "wait 5");
            assertTrue(out.contains("[Yan] [TalnoLin] Your challenge against Boulder Gym is beginning."), out);

            // A client saying hello 8 still gets the chat menu and no payload.
            out = server.run("Zed hello 8", "Zed /gyms");
            assertTrue(out.contains("[Zed] menu \"TalnoLin • Gym Network\"") && !out.contains("payload"), out);
            // After hello 9, /gyms sends two payload pages with openScreen=true instead of the
            // menu.
            out = server.run("Zed hello 9", "Zed /gyms");
            assertFalse(out.contains("menu \""), out);
            assertEquals(2, count(out, "[Zed] payload stellar_gyms:state GymStatePayload[protocol=9, openScreen=true"), out);
            assertTrue(out.contains("unreadNotices=1, notices=[PlayerNoticeSummary[") && out.contains("kind=TAKEOVER"), out);
            assertTrue(out.contains("catalogOffset=0, catalogTotal=65]") && out.contains("catalogOffset=64, catalogTotal=65]"), out);

            // read_notices marks them read and resends; a second action at once is dropped.
            out = server.run("Zed action read_notices boulder", "Zed action refresh boulder");
            assertEquals(2, count(out, "payload stellar_gyms:state GymStatePayload[protocol=9, openScreen=false"), out);
            assertTrue(out.contains("unreadNotices=0") && !out.contains("unreadNotices=1"), out);
            // With a wait before each action, both act, giving 4 pages from two resends.
            out = server.run("wait 20", "Zed action claim boulder", "wait 20", "Zed action refresh boulder");
            assertEquals(4, count(out, "openScreen=false"), out);
            assertTrue(out.contains("[Zed] [TalnoLin] You have no pending gym rewards."), out);

            ConfigEdit.edit(server, "gyms/boulder.json", json -> {
                ConfigEdit.at(json, "warp").addProperty("enabled", true);
                ConfigEdit.at(json, "warp").addProperty("y", 65);
            });
            // The second warp comes at once and is dropped silently, with no cooldown message.
            out = server.run("/gyms admin reload", "wait 20", "Zed action warp boulder", "Zed action warp boulder");
            assertEquals(1, count(out, "[Zed] [TalnoLin] Warped to Boulder Gym."), out);
            assertFalse(out.contains("cooldown"), out);
        }
    }
}
