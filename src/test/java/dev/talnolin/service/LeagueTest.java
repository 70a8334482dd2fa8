/*
 * Installs the Kanto preset and plays one player through eight traditional gyms and then the Elite
 * Four. It checks badges, the daily circuit, the featured bonus, the run reset on a loss and the
 * final completion record. Each challenge goes through the chest browser by view and tile slot,
 * and each result is a scripted battle outcome followed by a wait. After the first locked Elite
 * Four attempt, the global cooldown is set to 0 so the back-to-back challenges are not refused.
 */
package dev.talnolin.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talnolin.TestServer;
import dev.talnolin.model.PlayerRecord;

import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.Test;

class LeagueTest {
    private static final String P = "[TalnoLin] ";

    private static void has(String out, String... lines) {
        for (String line : lines) assertTrue(out.contains(line), line + " in:\n" + out);
    }

    /**
     * Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the number of
     * occurrences; for example, "aXbX" split on "X" gives 3 pieces, so the count is 2.
     */
    private static int count(String out, String part) {
        return out.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** Opens the browser, the view (1 traditional, 2 Elite Four), selects the tile and clicks CHALLENGE. */
    private static String challenge(TestServer server, int view, int tile) {
        // Slot 49 is the challenge button for the selected tile; "wait 1" lets the battle begin
        // before the next command.
        return server.run("Ash /gyms", "Ash click " + view, "Ash click " + tile, "Ash click 49", "wait 1");
    }

    @Test
    void kantoBadgesCircuitFeaturedBonusAndEliteFourCompletion() {
        try (TestServer server = TestServer.start()) {
            server.run("login Ash", "/pokegive Ash pikachu lvl:10");
            has(server.run("/gyms admin preset kanto_lets_go"), "[console] " + P + "Installed the Kanto preset: 12 gyms and the Elite Four rules.");
            // Tile 10 of the Elite Four view is refused while Ash holds no badges, and the message
            // gives the shortfall against the 8 required.
            has(challenge(server, 2, 10), "[Ash] " + P + "Earn 8 more qualifying badge(s) (0/8)");
            ConfigEdit.edit(server, "settings.json", json -> json.addProperty("challengeCooldownSeconds", 0));
            server.run("/gyms admin reload");

            StringBuilder wins = new StringBuilder();
            // The badge road sorted by name: Celadon, Cerulean, Cinnabar, Fuchsia, Pewter, Saffron, Vermilion, Viridian.
            for (int tile : new int[] {10, 11, 12, 13, 14, 15, 16, 19}) {
                // Each pass starts one traditional gym and wins it; the output is collected so
                // messages can be counted across all eight wins.
                challenge(server, 1, tile);
                wins.append(server.run("Ash battle win", "wait 1"));
            }
            String out = wins.toString();
            has(out, "[Ash] " + P + "You defeated Leader Brock at Pewter Gym!", "[Ash] " + P + "Badge registered: Boulder Badge",
                    "[Ash] " + P + "Daily circuit: 2/3 unique gym victories.");
            // Exactly eight badges are registered, and the circuit completion and featured bonus
            // each appear once across the eight wins.
            assertEquals(8, count(out, "Badge registered"));
            assertEquals(1, count(out, "Daily circuit complete!"), out);
            assertEquals(1, count(out, "Featured gym bonus secured"), out);
            // Counts inventory stacks whose item id path ends in "_badge", which equals the number
            // of badges only while each badge fills its own stack.
            long badges = server.player("Ash").getInventory().items.stream()
                    .filter(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().endsWith("_badge")).count();
            assertEquals(8, badges);

            // With eight badges the first chamber is cleared, so the second chamber's tile names
            // the chamber to beat first.
            has(challenge(server, 2, 11), "[Ash] " + P + "Defeat Indigo Plateau — Ice Chamber next");
            // A loss part-way resets the run (resetRunOnLoss), so the league starts again from the first chamber.
            challenge(server, 2, 10);
            server.run("Ash battle win", "wait 1");
            challenge(server, 2, 11);
            has(server.run("Ash battle lose", "wait 1"), "[Ash] " + P + "Your Elite Four run has reset to the first chamber.");
            assertTrue(GymService.player(server.player("Ash")).eliteFourRun.isEmpty());
            StringBuilder league = new StringBuilder();
            // After the reset, tiles 10 to 13 are the four chambers, taken in order from the
            // first.
            for (int tile = 10; tile <= 13; tile++) {
                challenge(server, 2, tile);
                league.append(server.run("Ash battle win", "wait 1"));
            }
            has(league.toString(), "[Ash] " + P + "You conquered Indigo Plateau — Ice Chamber and defeated Elite member Lorelei!",
                    "[Ash] " + P + "Elite Four run: 3/4 chambers cleared.", "[Ash] You entered the Kanto Hall of Fame!",
                    "[Ash] " + P + "League conquered! Completion #1", "[console] Ash conquered the Stellar Elite Four!");
            PlayerRecord record = GymService.player(server.player("Ash"));
            assertEquals(1, record.eliteFourCompletions);
            assertTrue(record.eliteFourRun.isEmpty() && record.pendingRewards.isEmpty());
            // The eight badge gyms and the four chambers give twelve; winning the first chamber
            // twice adds no extra entry.
            assertEquals(12, record.conqueredGyms.size());
        }
    }
}
