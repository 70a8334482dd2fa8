/*
 * Sets up three extra gyms with NPC positions and writes adventure content, then reloads once. In
 * that content, cave is hidden behind a discovery radius and a vault prerequisite, vault has a
 * rematch tier and four mastery medals, and puzzle has a five-step trial. Each test logs in its
 * own player and drives them with tp, use, answer and battle lines. It checks chat output and the
 * player's adventure section in data/state.json. A battle result can carry a turn count, which the
 * medal checks compare against the five-turn limit.
 */
package dev.talnolin.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.talnolin.TestServer;

import java.nio.file.Files;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Discovery, trials, rematches and medals; each test has its own player. */
class AdventureProgressTest {
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.start();
        gym("cave", "{\"x\": 400.5, \"z\": 400.5}", "");
        gym("puzzle", "{\"x\": 8.5, \"z\": 8.5}", "");
        gym("vault", "{\"x\": -400.5, \"z\": -400.5}", ", \"mode\": \"TRADITIONAL\", \"access\": {\"cooldownSeconds\": 0}");
        // Cave is HIDDEN with a 16-block discovery radius and requires vault. The elite rematch
        // needs one badge and has a one-hour cooldown. Puzzle's trial has five steps: two switches
        // in order, a quiz, a two-hook key step and a trainer battle.
        Files.writeString(server.config("adventure/content.json"), """
                {"enabled": true, "regions": {"kanto": {"name": "Kanto"}}, "gyms": {
                 "cave": {"region": "kanto", "visibility": "HIDDEN", "discoveryRadius": 16, "requires": ["vault"]},
                 "vault": {"region": "kanto",
                  "rematches": [{"id": "elite", "dialogue": "Back again?", "team": ["onix lvl:30"], "requiredBadges": 1,
                   "requiredChampionCompletions": 0, "cooldownSeconds": 3600, "reward": {"money": 500}}],
                  "mastery": [{"id": "flawless", "name": "Flawless", "kind": "FLAWLESS"},
                   {"id": "quick", "name": "Quick", "kind": "TURN_LIMIT", "turnLimit": 5},
                   {"id": "mono", "name": "Electric Only", "kind": "MONOTYPE", "type": "pixelmon:electric"},
                   {"id": "again", "name": "Again", "kind": "REMATCH"}]},
                 "puzzle": {"trial": {"enabled": true, "steps": [
                  {"id": "s1", "kind": "SWITCH", "x": 5, "y": 64, "z": 9}, {"id": "s2", "kind": "SWITCH", "x": 9, "y": 64, "z": 5},
                  {"id": "q", "kind": "QUIZ", "answers": ["Onix", "Geodude"], "answer": "Onix"},
                  {"id": "key", "kind": "KEY", "item": "minecraft:tripwire_hook", "count": 2},
                  {"id": "t", "kind": "TRAINER", "gym": "puzzle", "team": ["geodude lvl:12"]}]}}}}
                """);
        // Four gyms load: cave, puzzle and vault written above, plus the default boulder file.
        assertTrue(server.run("/gyms admin reload").contains("Reloaded 4 gym"));
    }

    private static void gym(String id, String npc, String extra) throws Exception {
        // For example, id cave gives the display name Cave Gym, which the map and discovery
        // messages show.
        String name = Character.toUpperCase(id.charAt(0)) + id.substring(1) + " Gym";
        Files.writeString(server.config("gyms/" + id + ".json"), "{\"displayName\": \"" + name + "\", \"enabled\": true, \"npc\": " + npc + extra + "}");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    private static JsonObject saved(String name) throws Exception {
        // Reads the saved state from disk: the players object keyed by UUID string, then that
        // player's adventure object.
        JsonObject players = JsonParser.parseString(Files.readString(server.config("data/state.json"))).getAsJsonObject().getAsJsonObject("players");
        return players.getAsJsonObject(server.player(name).getUUID().toString()).getAsJsonObject("adventure");
    }

    @Test
    void walkingNearAHiddenGymDiscoversItOnTheMapAndMovesItsGate() throws Exception {
        String challenge = "Dee /gyms adventure action challenge {\"gym\":\"cave\"}";
        String out = server.run("login Dee", "/pokegive Dee pikachu lvl:20", "Dee /gyms adventure map kanto", challenge);
        // Before discovery, the hidden cave is left off the map while vault is listed, and
        // challenging cave is refused.
        assertTrue(out.contains("\"Vault Gym\"") && !out.contains("Cave Gym"), out);
        assertTrue(out.contains("[Dee] [TalnoLin] Discover this gym before challenging it."), out);
        // The cave NPC stands at 400.5, 400.5, so 420, 420 is 19.5 blocks off on each axis, about
        // 27.6 blocks away. Position 405, 405 is about 6.4 blocks away, inside 16. Each 25-tick
        // wait gives the proximity check time to run.
        assertFalse(server.run("Dee tp 420 65 420", "wait 25").contains("Discovered Cave"), "28 blocks is outside the radius of 16");
        assertTrue(server.run("Dee tp 405 65 405", "wait 25").contains("[Dee] [TalnoLin] Discovered Cave Gym!"));
        out = server.run("Dee /gyms adventure map kanto", challenge);
        assertTrue(out.contains("\"Cave Gym\" | DISCOVERED"), out);
        // Once cave is discovered, the refusal moves on to its vault prerequisite, which Dee has
        // not beaten.
        assertTrue(out.contains("[Dee] [TalnoLin] Complete this route's prerequisite gyms first."), out);
        assertTrue(saved("Dee").getAsJsonArray("discovered").toString().contains("\"cave\""));
    }

    @Test
    void switchesQuizKeyAndTrainerCompleteTheTrialAndUnlockTheGym() throws Exception {
        String act = "Eve /gyms adventure action ";
        String out = server.run("login Eve", "/pokegive Eve pikachu lvl:20", act + "challenge {\"gym\":\"puzzle\"}");
        assertTrue(out.contains("[Eve] [TalnoLin] Complete the gym's puzzle/trial first."), out);
        // Pressing switch s2 at 9,64,5 first is out of order and resets the trial. Then s1 and s2
        // pressed in order reach step 2 of 5.
        out = server.run("Eve use 9 64 5", "Eve use 5 64 9", "Eve use 9 64 5");
        assertTrue(out.contains("Wrong switch. Trial reset.") && out.contains("Switch activated: 2/5"), out);
        // Geodude is a listed answer but not the right one, so the trial resets and the switches
        // must be redone.
        assertTrue(server.run(act + "answer {\"gym\":\"puzzle\",\"answer\":\"Geodude\"}").contains("Incorrect answer. The trial was reset."));
        // The empty answer submits the key step, which fails while Eve carries no tripwire hooks.
        out = server.run("Eve use 5 64 9", "Eve use 9 64 5", act + "answer {\"gym\":\"puzzle\",\"answer\":\"Onix\"}",
                act + "answer {\"gym\":\"puzzle\",\"answer\":\"\"}");
        assertTrue(out.contains("Trial advanced.") && out.contains("You do not have the required key items"), out);
        // With 3 hooks in hand, the key step takes its count of 2. The trainer step then starts a
        // battle, and its win completes step 5.
        out = server.run("/give Eve minecraft:tripwire_hook 3", act + "answer {\"gym\":\"puzzle\",\"answer\":\"\"}",
                act + "trial_battle {\"gym\":\"puzzle\"}", "wait 5", "Eve battle win", "wait 5", "Eve /gyms adventure trials");
        assertTrue(out.contains("STEP 5 / 5 | Trial complete."), out);
        var hook = BuiltInRegistries.ITEM.get(ResourceLocation.parse("minecraft:tripwire_hook"));
        // 3 given minus 2 consumed leaves exactly 1 hook.
        assertEquals(1, server.player("Eve").getInventory().items.stream().filter(s -> s.is(hook)).mapToInt(s -> s.getCount()).sum());
        assertEquals(5, saved("Eve").getAsJsonObject("trials").getAsJsonObject("puzzle").get("step").getAsInt());
        // With the trial complete, the normal challenge now starts.
        assertTrue(server.run(act + "challenge {\"gym\":\"puzzle\"}", "wait 5").contains("Your challenge against Puzzle Gym is beginning."));
        server.run("Eve battle flee", "wait 5");
    }

    @Test
    void aWonRematchRecordsTierCooldownAndRewardAndResultsAwardMedals() throws Exception {
        String act = "Fay /gyms adventure action ", rematch = act + "rematch {\"gym\":\"vault\",\"tier\":\"elite\"}";
        String out = server.run("login Fay", "/pokegive Fay pikachu lvl:20", rematch);
        // The rematch tier needs one badge, so it is refused before Fay has beaten vault.
        assertTrue(out.contains("[Fay] [TalnoLin] Earn this gym's badge first"), out);
        // Fay's party is only an electric Pikachu, and the win is reported at 5 turns, meeting the
        // limit of 5. So Flawless, Quick and Electric Only are earned, while Again waits for a
        // rematch.
        out = server.run(act + "challenge {\"gym\":\"vault\"}", "wait 5", "Fay battle win 5", "wait 5");
        for (String medal : new String[] {"Flawless", "Quick", "Electric Only"}) assertTrue(out.contains("Mastery medal earned: " + medal), out);
        assertFalse(out.contains("Mastery medal earned: Again"));
        // After the rematch win, the second rematch request immediately hits the tier's
        // 3600-second cooldown.
        out = server.run(rematch, "wait 5", "Fay battle win", "wait 5", rematch);
        assertTrue(out.contains("[Fay] [TalnoLin] Back again?") && out.contains("Mastery medal earned: Again"), out);
        assertTrue(out.contains("[Fay] [TalnoLin] This encounter is on cooldown"), out);
        assertTrue(server.run("Fay /gyms adventure rematches vault").contains("\"★ Vault Gym / Champion Rematch\""));
        JsonObject saved = saved("Fay");
        assertEquals("[\"vault:elite\"]", saved.getAsJsonArray("completedTiers").toString());
        // The cooldown is stored under tier:gym:tier as a positive value.
        assertTrue(saved.getAsJsonObject("cooldowns").get("tier:vault:elite").getAsLong() > 0);
        // Four medals: the three from the first win plus Again from the rematch.
        assertEquals(4, saved.getAsJsonArray("medals").size());
        String runtime = Files.readString(server.config("adventure/runtime.json"));
        // The rematch reward is stored in runtime.json as an escaped JSON string, hence the
        // backslashes around money.
        assertTrue(runtime.contains("\"reason\": \"champion_rematch\"") && runtime.contains("\\\"money\\\": 500.00"), runtime);
    }

    @Test
    void mixedTypesAndTooManyTurnsEarnNoMonotypeOrTurnLimitMedalAndALostRematchRecordsNothing() throws Exception {
        String act = "Gus /gyms adventure action ";
        // Gus carries Pikachu and Geodude, so Electric Only is missed. He wins in 6 turns, one
        // over the Quick limit.
        String out = server.run("login Gus", "/pokegive Gus pikachu lvl:20", "/pokegive Gus geodude lvl:20",
                act + "challenge {\"gym\":\"vault\"}", "wait 5", "Gus battle win 6", "wait 5",
                act + "rematch {\"gym\":\"vault\",\"tier\":\"elite\"}", "wait 5", "Gus battle lose", "wait 5");
        assertTrue(out.contains("Mastery medal earned: Flawless") && !out.contains("Electric Only") && !out.contains("Quick"), out);
        // The lost rematch ends without victory and records no completed tier, no tier cooldown
        // and no Again medal.
        assertTrue(out.contains("[Gus] [TalnoLin] Adventure battle ended without a victory."), out);
        JsonObject saved = saved("Gus");
        assertEquals(0, saved.getAsJsonArray("completedTiers").size());
        assertFalse(saved.getAsJsonObject("cooldowns").has("tier:vault:elite"));
        assertFalse(saved.getAsJsonArray("medals").toString().contains("again"));
    }
}
