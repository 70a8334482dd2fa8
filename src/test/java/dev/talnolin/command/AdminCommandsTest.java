/*
 * Types gym info, ranking and admin commands as players and the console, then checks chat output,
 * saved config files, data/state.json and the audit log. Both tests share one server started for
 * the class, so gyms, players and leaders made in one test stay for the other.
 */
package dev.talnolin.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.talnolin.TestServer;
import dev.talnolin.service.ConfigEdit;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 7 (info, rankings) and 9 (gym administration) typed as players and the console would. */
class AdminCommandsTest {
    static TestServer server;

    @BeforeAll static void start() { server = TestServer.start(); }
    @AfterAll static void stop() { server.close(); }

    /**
     * Parses data/state.json on each call so it sees the latest save, and returns
     * gyms.<gym>.defender.
     */
    static JsonObject defender(String gym) throws Exception {
        JsonObject state = JsonParser.parseString(Files.readString(server.config("data/state.json"))).getAsJsonObject();
        return state.getAsJsonObject("gyms").getAsJsonObject(gym).getAsJsonObject("defender");
    }

    @Test
    void infoShowsLeaderAndTeamTopRanksByStreakUnknownGymFails() {
        ConfigEdit.edit(server, "gyms/boulder.json", json -> json.addProperty("enabled", true));
        server.run("/gyms admin reload", "/gyms admin create quiet Quiet Gym", "login Ivy");
        // The second command names a gym that does not exist, giving the last expected line.
        String out = server.run("Ivy /gyms info boulder", "Ivy /gyms info nope");
        assertTrue(out.contains("[Ivy] [TalnoLin] Boulder Gym • Leader: Initial Leader (initial) • Defense streak: 0\n"
                + "[Ivy] [TalnoLin] Defending team: Geodude Lv.15, Onix Lv.17\n[Ivy] [TalnoLin] That gym does not exist."), out);
        // Bob is made leader, Cid challenges from the menu and loses: Bob's streak puts boulder first.
        server.run("login Bob", "login Cid", "/pokegive Bob pikachu lvl:20", "/pokegive Cid pikachu lvl:20",
                "/gyms admin setleader boulder Bob", "Cid /gyms", "Cid click 49", "wait 5", "Cid battle lose", "wait 5");
        out = server.run("Ivy /gyms top", "Ivy /gyms info boulder");
        // boulder is listed first in the rankings.
        assertTrue(out.startsWith("[Ivy] [TalnoLin] Gym rankings\n[Ivy] [TalnoLin] #1 Boulder Gym • Leader: Bob • Streak: 1 • Defenses: 1\n"), out);
        assertTrue(out.contains("Boulder Gym • Leader: Bob • Defense streak: 1\n[Ivy] [TalnoLin] Defending team: Pikachu Lv.20"), out);
    }

    @Test
    void adminCommandsChangeAndSaveNonOpRefused() throws Exception {
        server.run("login Ash op", "login Nia", "login Kai");
        // Nia is not an operator, so the admin branch is not offered and no gym file is written.
        assertTrue(server.run("Nia /gyms admin create nope Nope").contains("[Nia] Unknown or incomplete command"));
        assertFalse(Files.exists(server.config("gyms/nope.json")));

        // setteam captures Ash's two Pokemon, so slot 2 can be set to level 30 while slot 3 is
        // refused with the 1 to 2 range.
        String out = server.run("Ash /gyms admin create pewter Pewter Trial", "/pokegive Ash onix lvl:14", "/pokegive Ash geodude lvl:12",
                "Ash /gyms admin setteam pewter", "Ash /gyms admin setpokemonlevel pewter 2 30", "Ash /gyms admin setpokemonlevel pewter 3 30");
        assertTrue(out.contains("[Ash] [TalnoLin] Created gym Pewter Trial.") && out.contains("Captured 2 exact Pokemon for Pewter Trial.")
                && out.contains("[Ash] [TalnoLin] Updated gym Pokemon level") && out.contains("[Ash] Slot must be between 1 and 2"), out);
        assertTrue(Files.readString(server.config("gyms/pewter.json")).contains("\"displayName\": \"Pewter Trial\""));
        JsonObject saved = defender("pewter");
        // Slot 2 is index 1 of the zero-based saved array.
        assertEquals(30, saved.getAsJsonObject("team").getAsJsonArray("pokemon").get(1).getAsJsonObject().get("level").getAsInt());

        out = server.run("/pokegive Kai pikachu lvl:20", "/gyms admin setleader pewter Kai");
        assertTrue(out.contains("The current team of Kai now defends Pewter Trial."), out);
        assertEquals("Kai", defender("pewter").get("ownerName").getAsString());
        server.run("/gyms admin reset pewter");
        saved = defender("pewter");
        // Reset restores the captured initial team, which still has Geodude at the level 30 set
        // above.
        assertTrue(saved.get("initial").getAsBoolean() && saved.toString().contains("\"species\":\"Geodude\",\"form\":\"Unknown\",\"level\":30"), saved.toString());

        // A known theme is saved, an unknown one is refused at the console, and resete4 tells Kai
        // his run reset.
        out = server.run("/gyms admin theme quantum_koi", "/gyms admin theme nope", "/gyms admin resete4 Kai");
        assertTrue(out.contains("[console] Unknown main-menu theme") && out.contains("[Kai] [TalnoLin] Your Elite Four run has reset"), out);
        assertTrue(Files.readString(server.config("settings.json")).contains("\"mainMenuTheme\": \"quantum_koi\""));

        // The second install finds kanto_brock already present and installs nothing; the reload
        // count must match the loaded gyms.
        out = server.run("/gyms admin preset kanto_lets_go", "/gyms admin preset kanto_lets_go", "/gyms admin reload");
        assertTrue(out.contains("Installed the Kanto preset: 12 gyms") && out.contains("Preset not installed: gym id already exists: kanto_brock"), out);
        assertTrue(Files.exists(server.config("gyms/kanto_lance.json")) && Files.readString(server.config("settings.json")).contains("\"kanto_brock\""));
        assertTrue(out.contains("Reloaded " + dev.talnolin.config.ConfigManager.gyms().size() + " gym configuration(s)."), out);

        // Every audit entry is one JSON object on its own line.
        String audit = String.join("\n", Files.readAllLines(server.config("data/audit.jsonl")).stream()
                .map(line -> JsonParser.parseString(line).getAsJsonObject().get("event").getAsString()).toList());
        for (String event : new String[] {"initial_team_set", "gym_pokemon_level", "leader_forced", "gym_reset", "elite_four_run_reset_admin"})
            assertTrue(audit.contains(event), audit);
    }
}
