/*
 * Drives a scripted test server through the gym menu and a gym NPC. It checks that a challenge
 * starts once the Boulder gym file allows it, and that each refusal prints its own reason. The
 * helper boulder rewrites the gym's access block and reloads, so each call replaces the cooldown,
 * daily limit and NPC requirement together. The order of steps matters: the later refusals depend
 * on the attempt and cooldown left by Ash's lost battle.
 */
package dev.talnolin.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pixelmonmod.pixelmon.battles.BattleRegistry;

import dev.talnolin.TestServer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ChallengeTest {
    /**
     * Chat prefix put before every plugin message, so an expected line reads "[Name] " + P + text.
     */
    private static final String P = "[TalnoLin] ";

    /**
     * Asserts that each expected line appears somewhere in the combined output; on failure the
     * message carries the whole output for diagnosis.
     */
    private static void has(String out, String... lines) {
        for (String line : lines) assertTrue(out.contains(line), line + " in:\n" + out);
    }

    /**
     * Enables the gym and sets all three access values in one write, then reloads so the running
     * server uses them; each call overwrites the previous values rather than adding to them.
     */
    private static void boulder(TestServer server, int cooldown, int attempts, boolean requireNpc) {
        ConfigEdit.edit(server, "gyms/boulder.json", json -> {
            json.addProperty("enabled", true);
            ConfigEdit.at(json, "access").addProperty("cooldownSeconds", cooldown);
            ConfigEdit.at(json, "access").addProperty("maxAttemptsPerDay", attempts);
            ConfigEdit.at(json, "access").addProperty("requireNpc", requireNpc);
        });
        server.run("/gyms admin reload");
    }

    @Test
    void menuAndNpcStartBattlesAndRefusalsGiveTheirReasons() {
        try (TestServer server = TestServer.start()) {
            server.run("login Ash", "login Misty op");
            // The sample gym is disabled until its file enables it.
            has(server.run("Ash /gyms", "Ash click 49"), "[Ash] " + P + "That gym is disabled.");
            boulder(server, -1, 0, false);
            // Ash owns no Pokémon yet, so the team-size check refuses with a team of 0, outside
            // 1..6.
            has(server.run("Ash /gyms", "Ash click 49"), "[Ash] " + P + "Team size must be between 1 and 6.");

            server.run("/pokegive Ash pikachu lvl:10");
            has(server.run("Ash /gyms", "Ash click 49", "wait 1", "entities"),
                    "[Ash] " + P + "Your challenge against Boulder Gym is beginning.", "{TalnoLinTransientOpponent:1b}");
            assertTrue(BattleRegistry.inBattle(server.player("Ash")));
            has(server.run("Ash battle lose", "wait 1"), "[Ash] " + P + "Your team fell to Initial Leader.");
            assertFalse(server.run("entities").contains("TalnoLinTransientOpponent"), "the opponent marker is discarded");
            // The global 30 s cooldown, then the daily limit once the gym has no cooldown.
            has(server.run("Ash /gyms", "Ash click 49"), "[Ash] " + P + "Your challenge cooldown has 30 second(s) remaining.");
            // Ash's lost battle already used one attempt, so a limit of 1 is full and the
            // daily-limit refusal is the one shown.
            boulder(server, 0, 1, false);
            has(server.run("Ash /gyms", "Ash click 49"), "[Ash] " + P + "You have reached this gym's daily attempt limit.");

            // A gym that needs its NPC: the menu is refused away from it; right-clicking the spawned NPC starts the battle.
            boulder(server, 0, 0, true);
            String spawned = server.run("/gyms admin npc spawn boulder", "entities");
            // Group 1 captures the NPC's entity id; the four \S+ tokens skip the dimension and the
            // three coordinate fields, and the tag pins the match to the boulder gym's NPC.
            Matcher npc = Pattern.compile("entity (\\S+) pixelmon:npc \\S+ \\S+ \\S+ \\S+ \\{TalnoLinGym:\"boulder\"").matcher(spawned);
            assertTrue(npc.find(), spawned);
            // The teleport puts Misty far from the NPC, so both the menu and the interaction are
            // refused.
            server.run("/pokegive Misty psyduck lvl:10", "Misty tp 100 65 100");
            has(server.run("Misty /gyms", "Misty click 49"), "[Misty] " + P + "You must be near this gym's configured NPC.");
            has(server.run("Misty interact " + npc.group(1)), "[Misty] " + P + "The gym NPC is not present or you are too far away.");
            // Moving to 2,65,2 brings Misty within range; "wait 1" lets the battle start before
            // the output is read.
            has(server.run("Misty tp 2 65 2", "Misty interact " + npc.group(1), "wait 1"),
                    "[Misty] " + P + "Your challenge against Boulder Gym is beginning.");
            assertTrue(BattleRegistry.inBattle(server.player("Misty")));
            // A second interaction during the active battle is refused instead of starting another
            // challenge.
            has(server.run("Misty interact " + npc.group(1)), "[Misty] " + P + "You already have a gym challenge starting or active.");
        }
    }
}
