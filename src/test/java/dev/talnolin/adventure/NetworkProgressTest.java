/*
 * Runs alpha, the local server, against beta, a NetworkProgress built directly on the same
 * database and namespace, with both sharing one profile table. A lease check, three stale-revision
 * cases, cross-server reward mail and season freezing each use a different player. Each reads rows
 * back through sql() and compares them with alpha's in-memory state. The server starts once to
 * write default config, then is stopped, reconfigured and restarted, since network settings are
 * read at start.
 */
package dev.talnolin.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talnolin.TestServer;
import dev.talnolin.config.ConfigManager;
import dev.talnolin.model.PlayerRecord;
import dev.talnolin.service.GymService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Network mode against the PostgreSQL that .ci/run starts: URL from STELLAR_GYMS_DATABASE_URL (localhost default),
 * password from STELLAR_GYMS_DATABASE_PASSWORD, a new namespace per run. The stand-in server is "alpha"; a second
 * NetworkProgress on the same settings is the other server, "beta".
 */
class NetworkProgressTest {
    static final String URL = System.getenv().getOrDefault("STELLAR_GYMS_DATABASE_URL", "jdbc:postgresql://localhost:5432/stellar");
    /**
     * Both settings objects use this realm, so alpha and beta see the same rows.
     */
    static final String REALM = "t" + System.currentTimeMillis();
    static TestServer server;
    static NetworkProgress beta;

    static NetworkProgress.Settings settings(String serverId) {
        var s = new NetworkProgress.Settings();
        s.enabled = true; s.jdbcUrl = URL; s.namespace = REALM; s.serverId = serverId;
        return s;
    }

    @BeforeAll
    static void start() throws Exception {
        // The first start writes the default config files edited below; the second start reads the
        // edits.
        server = TestServer.start();
        server.close();
        Files.writeString(server.config("adventure/network.json"), ConfigManager.GSON.toJson(settings("alpha")));
        var gym = server.config("gyms/boulder.json");
        // A defender reward every 1 win makes a single defended battle produce the
        // defense_milestone_1 reward checked later.
        Files.writeString(gym, Files.readString(gym).replaceFirst("\"enabled\": false", "\"enabled\": true").replace("\"defenderRewardEveryWins\": 3", "\"defenderRewardEveryWins\": 1"));
        server = TestServer.start();
        beta = new NetworkProgress(settings("beta"), ConfigManager.GSON);
    }

    @AfterAll
    static void stop() { server.close(); }

    static String battle(String name, String result) {
        return server.run("login " + name, "/pokegive " + name + " onix lvl:14", name + " action challenge boulder", "wait 5", name + " battle " + result, "wait 5");
    }

    static String uuid(String name) { return server.player(name).getUUID().toString(); }

    /** Runs one statement on the shared database; a query returns its first row's columns joined by "|". */
    static String sql(String statement, String uuid) throws SQLException {
        try (var c = DriverManager.getConnection(URL, "stellar", System.getenv("STELLAR_GYMS_DATABASE_PASSWORD")); var s = c.prepareStatement(statement)) {
            s.setString(1, REALM); s.setString(2, uuid);
            if (!s.execute()) return "";
            var r = s.getResultSet(); r.next();
            return r.getString(1) + "|" + r.getString(2);
        }
    }

    @Test
    void leaseHoldsTheProfileUntilLogout() throws Exception {
        battle("Ash", "win");
        String ash = uuid("Ash"), row = "SELECT owner, revision FROM sg_gym_profiles WHERE realm=? AND uuid=?";
        // After the win, alpha holds the lease, recorded as an owner starting with alpha:.
        assertTrue(sql(row, ash).startsWith("alpha:"));
        var seed = new PlayerRecord(ash, "Ash");
        assertEquals("Profile is owned by another server session", assertThrows(SQLException.class, () -> beta.acquire(ash, seed)).getMessage());
        server.run("logout Ash");
        // Logout releases alpha's lease, so beta can acquire the profile and sees the win and the
        // conquered boulder.
        var shared = beta.acquire(ash, seed);
        assertEquals(1, shared.wins);
        assertTrue(shared.conqueredGyms.contains("boulder"));
        // While beta holds the profile, alpha refuses the login.
        assertTrue(server.run("login Ash").contains("[Ash] [TalnoLin] Network profile is locked or unavailable."));
        server.run("logout Ash");
        shared.eliteFourCompletions = 2;
        beta.release(ash, shared);
        assertFalse(server.run("login Ash").contains("locked"));
        // The value beta released is what alpha loads on the next login.
        assertEquals(2, GymService.state().players.get(ash).eliteFourCompletions);
        server.run("logout Ash");
    }

    @Test
    void staleRevisionIsRefused() throws Exception {
        server.run("login Dawn", "/pokegive Dawn onix lvl:14");
        String dawn = uuid("Dawn"), row = "SELECT revision, payload FROM sg_gym_profiles WHERE realm=? AND uuid=?";
        long before = Long.parseLong(sql(row, dawn).split("\\|")[0]);
        // wait 30 gives the deferred save time to commit the challenge, so the revision rises and
        // challengesStarted is 1.
        server.run("Dawn action challenge boulder", "wait 30");
        var saved = sql(row, dawn).split("\\|", 2);
        assertTrue(Long.parseLong(saved[0]) > before);
        assertTrue(saved[1].contains("\"challengesStarted\": 1"));
        // Bumping the revision makes alpha's copy stale, so the win's commit is refused and wins
        // stays 0. Afterwards alpha treats the profile as not owned.
        sql("UPDATE sg_gym_profiles SET revision=revision+1 WHERE realm=? AND uuid=?", dawn);
        assertTrue(server.run("Dawn battle win", "wait 5").contains("Shared profile commit failed; rewards were not released"));
        assertTrue(sql(row, dawn).contains("\"wins\": 0,"));
        assertTrue(server.run("Dawn action challenge boulder").contains("[Dawn] [TalnoLin] Your shared gym profile is not owned by this server."));
        server.run("logout Dawn");
    }

    @Test
    void staleRevisionMetByTheDeferredSaveLeavesTheServerRunning() throws Exception {
        server.run("login Erika", "/pokegive Erika onix lvl:14", "login Lance", "/pokegive Lance onix lvl:14");
        String erika = uuid("Erika"), row = "SELECT revision, payload FROM sg_gym_profiles WHERE realm=? AND uuid=?";
        // Here the bump comes before any save: Erika's stale commit fails in the deferred save,
        // while Lance's save in the same pass still lands.
        sql("UPDATE sg_gym_profiles SET revision=revision+1 WHERE realm=? AND uuid=?", erika);
        String out = server.run("Erika action challenge boulder", "Lance action challenge boulder", "wait 60", "Erika action challenge boulder");
        assertTrue(out.contains("[Erika] [TalnoLin] Your shared gym profile is not owned by this server."), out);
        assertTrue(sql(row, uuid("Lance")).contains("\"challengesStarted\": 1"));
        assertTrue(sql(row, erika).contains("\"challengesStarted\": 0"));
        server.run("Erika battle flee", "Lance battle flee", "wait 5", "logout Erika", "logout Lance");
    }

    @Test
    void staleRevisionMetAtLogoutIsLogged() throws Exception {
        server.run("login Koga", "/pokegive Koga onix lvl:14", "wait 30");
        sql("UPDATE sg_gym_profiles SET revision=revision+1 WHERE realm=? AND uuid=?", uuid("Koga"));
        // System.err is swapped to capture the release warning, and it is restored in finally even
        // if the run throws.
        PrintStream err = System.err;
        var log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            server.run("Koga action challenge boulder", "wait 1", "logout Koga");
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("was not cleanly released; its last changes may not be committed"), log.toString());
    }

    @Test
    void rewardForAPlayerOfTheOtherServerIsMailed() throws Exception {
        battle("Misty", "win");
        String misty = uuid("Misty");
        server.run("logout Misty");
        // Misty has logged out of alpha, and her profile is now held by beta.
        var shared = beta.acquire(misty, new PlayerRecord(misty, "Misty"));
        battle("Brock", "lose");
        // Alpha holds no lease on Misty, so the defense reward from Brock's loss is not added to
        // her local record.
        assertTrue(GymService.state().players.get(misty).pendingRewards.isEmpty());
        // Beta's heartbeat delivers the mailed reward into the profile it holds.
        beta.heartbeat(Map.of(misty, shared));
        assertEquals("defense_milestone_1", shared.pendingRewards.getLast().reason);
        beta.release(misty, shared);
        server.run("logout Brock");
    }

    @Test
    void closedSeasonIsFrozenForEveryServer() throws Exception {
        // The season started one second ago, ends in 4 seconds and needs no minimum time.
        long now = System.currentTimeMillis(), ends = now + 4000;
        Files.writeString(server.config("adventure/content.json"), "{\"schemaVersion\":1,\"enabled\":true,\"seasons\":{\"s1\":{\"enabled\":true,\"startsAt\":" + (now - 1000) + ",\"endsAt\":" + ends + ",\"minimumSeconds\":0}}}");
        server.run("/gyms admin reload");
        battle("Gary", "win");
        // Remaining milliseconds divided by 50 per tick, plus 2 ticks: with 3000 ms left that is
        // 62 ticks, so the claim comes after the season ends.
        server.run("wait " + ((ends - System.currentTimeMillis()) / 50 + 2), "Gary /gyms adventure action season_claim {\"id\":\"s1\"}");
        var archive = GymService.adventure().data().archives.get("s1");
        assertEquals("Gary", archive.standings.getFirst().name);
        assertEquals(10, archive.standings.getFirst().points);
        // Beta freezing the same closed season yields an archive identical to alpha's.
        assertEquals(ConfigManager.GSON.toJson(archive), ConfigManager.GSON.toJson(beta.freezeSeason("s1", new AdventureData.Archive())));
        server.run("logout Gary");
    }
}
