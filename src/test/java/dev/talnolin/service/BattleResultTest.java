/*
 * Runs one boulder gym through a full leadership cycle on one server: Ash takes it over, Gary's
 * loss is a defense that grows the bounty and pays a milestone, Misty takes it over and claims the
 * bounty, and Brock's result arrives after the leader changed, so it is marked stale. The inbox
 * checks then read the notices Ash collected, so the steps must run in this order.
 */
package dev.talnolin.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pixelmonmod.pixelmon.api.economy.BankAccountProxy;

import dev.talnolin.TestServer;
import dev.talnolin.model.DefenderState;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class BattleResultTest {
    private static final String P = "[TalnoLin] ";

    private static void has(String out, String... lines) {
        for (String line : lines) assertTrue(out.contains(line), line + " in:\n" + out);
    }

    /**
     * Opens the menu as the player, clicks 49 and waits, which starts the challenge.
     */
    private static String challenge(TestServer server, String name) {
        return server.run(name + " /gyms", name + " click 49", "wait 1");
    }

    @Test
    void takeoverDefenseStaleResultAndTheInbox() {
        try (TestServer server = TestServer.start()) {
            ConfigEdit.edit(server, "gyms/boulder.json", json -> {
                json.addProperty("enabled", true);
                // Cooldown 0 lets the same gym be challenged back to back, and a defender reward
                // every 1 win turns Gary's loss into a milestone.
                ConfigEdit.at(json, "access").addProperty("cooldownSeconds", 0);
                ConfigEdit.at(json, "rewards").addProperty("defenderRewardEveryWins", 1);
            });
            server.run("/gyms admin reload");
            for (String[] who : new String[][] {{"Ash", "pikachu"}, {"Misty", "psyduck"}, {"Gary", "eevee"}, {"Brock", "onix"}})
                server.run("login " + who[0], "/pokegive " + who[0] + " " + who[1] + " lvl:10");

            // The only enabled gym is the featured one and completes the daily circuit (goal 1).
            challenge(server, "Ash");
            has(server.run("Ash battle win", "wait 1"), "[Ash] " + P + "You defeated Boulder Gym. Your exact entering team now defends it!",
                    "[Ash] " + P + "Badge registered: Boulder Gym", "[Ash] " + P + "Featured gym bonus secured for Boulder Gym!",
                    "[Ash] " + P + "Daily circuit complete!", "[Misty] Ash is now the named leader of Boulder Gym!");
            DefenderState defender = GymService.runtime("boulder").orElseThrow().defender;
            assertEquals("Ash", defender.ownerName);
            assertEquals("Pikachu", defender.team.pokemon.getFirst().species);
            // initialWin 1000 money; featured bonus 250 xp and circuit 1000 xp, all paid at once.
            assertEquals(0, new BigDecimal("1000").compareTo(BankAccountProxy.getBankAccountNow(server.player("Ash")).getBalance()));
            // 250 featured bonus plus 1000 circuit is 1250 experience.
            assertEquals(1250, server.player("Ash").totalExperience);

            // All three challenges start against Ash's team before any result, which is why
            // Brock's win later finds another leader.
            for (String name : List.of("Gary", "Misty", "Brock")) challenge(server, name);
            has(server.run("Gary battle lose", "wait 1"), "[Gary] " + P + "Your team fell to Ash. The gym bounty has grown.");
            defender = GymService.runtime("boulder").orElseThrow().defender;
            assertEquals(1, defender.currentStreak);
            // One defense raised the bounty to 100.
            assertEquals(0, new BigDecimal("100").compareTo(defender.accumulatedBounty.money));
            // Ash was online, so the milestone (250) was paid at once.
            assertEquals(0, new BigDecimal("1250").compareTo(BankAccountProxy.getBankAccountNow(server.player("Ash")).getBalance()));

            has(server.run("Misty battle win", "wait 1"), "[Misty] " + P + "You defeated Boulder Gym.");
            // conquestBase 500 plus the 100 bounty.
            assertEquals(0, new BigDecimal("600").compareTo(BankAccountProxy.getBankAccountNow(server.player("Misty")).getBalance()));
            String stale = server.run("Brock battle win", "wait 1");
            has(stale, "[Brock] " + P + "That gym changed leaders while you battled. No succession or payout was applied.");
            assertFalse(stale.contains("named leader"), stale);
            // Brock's stale win leaves Misty in place and is recorded as STALE in the history.
            assertEquals("Misty", GymService.runtime("boulder").orElseThrow().defender.ownerName);
            assertEquals("STALE", GymService.runtime("boulder").orElseThrow().history.getLast().result);

            // The milestone and takeover notices are both unread, so login shows 2.
            has(server.run("logout Ash", "login Ash"), "[Ash] " + P + "You have 2 unread gym notification(s). Use /sg inbox.");
            has(server.run("Ash /sg inbox"), "[Ash] " + P + "Gym inbox • 2 unread",
                    "[Ash] " + P + "● MILESTONE • Your team at Boulder Gym reached a 1-win defense streak. A milestone reward was queued.",
                    "[Ash] " + P + "● TAKEOVER • Your team at Boulder Gym was defeated by Misty. Its 1-win streak ended and the bounty was claimed.");
            // Once read the entries lose the ● marker but are still listed.
            has(server.run("Ash /sg inbox"), "Gym inbox • 0 unread", "[Ash] " + P + "TAKEOVER • Your team");
            has(server.run("Ash /sg inbox clear", "Ash /sg inbox"), "[Ash] " + P + "Cleared your gym notifications.",
                    "[Ash] " + P + "You have no gym notifications.");
            // With no unread notices, logging in prints nothing.
            assertTrue(server.run("logout Ash", "login Ash").isEmpty(), "no reminder without unread notices");
        }
    }
}
