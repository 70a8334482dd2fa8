/*
 * Adds 29 gyms so the chest browser has two pages, then walks the menu. It covers the first gym's
 * tooltip, selecting a tile, paging both ways with wrap-around, the leaderboard, legacy and info
 * screens, and the traditional and Elite Four views. It then closes the menu and finally checks
 * the refusal when chest fallback is off. Each click's output is the re-rendered menu, so every
 * assertion reads slots of the current screen, and the selection survives page changes.
 */
package dev.talnolin.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talnolin.TestServer;
import dev.talnolin.service.ConfigEdit;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class GymBrowserTest {
    private static void has(String out, String... lines) {
        for (String line : lines) assertTrue(out.contains(line), line + " in:\n" + out);
    }

    @Test
    void browserListsSelectsPagesAndSwitchesViewsAndIsRefusedWithoutChestFallback() throws Exception {
        try (TestServer server = TestServer.start()) {
            // 29 more succession gyms make a second page: Boulder Gym and Gym 01..27 on page 1, Gym 28 and 29 on page 2.
            for (int i = 1; i <= 29; i++)
                Files.writeString(server.config(String.format("gyms/g%02d.json", i)), String.format("{\"displayName\": \"Gym %02d\"}", i));
            server.run("/gyms admin reload", "login Ash");
            // Page 1 tiles fill four rows of seven, from slot 10 to 43: 28 tiles, Boulder Gym plus
            // Gym 01..27, so 30 gyms need two pages.
            has(server.run("Ash /gyms"), "[Ash] menu \"TalnoLin • Gym Network\"",
                    "slot 10: minecraft:stone_button x1 \"Boulder Gym\" | A steadfast opening challenge. | Mode: SUCCESSION | Type: rock",
                    "Leader: Initial Leader (initial) | Defense streak: 0 | Money reward: 1000.00 |  | Defending team | • Geodude Lv.15 | • Onix Lv.17 |  | Selected",
                    "slot 43: minecraft:stone_button x1 \"Gym 27\"", "slot 45: minecraft:arrow x1 \"Previous Page\" | Page 1/2",
                    "slot 49: minecraft:paper x1 \"Challenge Boulder Gym\"");
            // Clicking slot 11 selects Gym 01, and the challenge button in slot 49 follows the
            // selection.
            has(server.run("Ash click 11"), "\"Gym 01\"", "| Selected", "slot 49: minecraft:paper x1 \"Challenge Gym 01\"");
            // Slot 52 is Next; page 2 holds only the two remaining gyms, so slot 12 stays without
            // a tile.
            String page2 = server.run("Ash click 52");
            has(page2, "slot 10: minecraft:stone_button x1 \"Gym 28\"", "slot 11: minecraft:stone_button x1 \"Gym 29\"", "Page 2/2",
                    "\"Challenge Gym 01\"");
            assertFalse(page2.contains("slot 12: minecraft:stone_button"), page2);
            // Next from the last page wraps to the first, previous from the first to the last.
            has(server.run("Ash click 52"), "slot 10: minecraft:stone_button x1 \"Boulder Gym\"", "Page 1/2");
            has(server.run("Ash click 45"), "slot 10: minecraft:stone_button x1 \"Gym 28\"", "Page 2/2");

            // From the gym list, slots 50, 47 and 51 open the leaderboard, the player's legacy and
            // the info screen, in that order.
            has(server.run("Ash click 50"), "\"Stellar Leaderboards\"", "slot 10: minecraft:nether_star x1 \"#1 Ash\" | Stellar score: 0");
            has(server.run("Ash click 47"), "\"Ash's Legacy\"", "\"Challenge Record\" | Victories: 0 | Losses: 0 | Takeovers: 0",
                    "\"Daily Gym Circuit\" | Unique wins: 0/0");
            has(server.run("Ash click 51"), "\"TalnoLin\" | AI gyms inherit", "\"Gym 01\"");
            // Slot 1 switches to the traditional view, where slot 50 then opens the Elite Four
            // screen.
            has(server.run("Ash click 1"), "\"Traditional Badge Road\" | Permanent admin-created Leaders. | Badges earned: 0/8",
                    "\"Select a Challenge\"");
            has(server.run("Ash click 50"), "\"Stellar League — Elite Four\" | Qualification: LOCKED | Badges: 0/8 | Current run: 0/0");
            server.run("Ash click 53");
            // After Close the player's open menu is the player's own inventory menu again.
            assertTrue(server.player("Ash").containerMenu == server.player("Ash").inventoryMenu, "Close closes the menu");

            // Without the chest fallback (and with no client), the chest permission is never reached: the browser is refused.
            ConfigEdit.edit(server, "settings.json", json -> json.addProperty("allowChestFallback", false));
            // Reload applies the setting before Ash opens the browser.
            String refused = server.run("/gyms admin reload", "Ash /gyms");
            has(refused, "[Ash] [TalnoLin] The optional TalnoLin client is required by this server.");
            assertFalse(refused.contains("menu"), refused);
        }
    }
}
