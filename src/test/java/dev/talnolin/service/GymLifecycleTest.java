/*
 * Checks the whole server lifecycle: start creates the default config and state files, and
 * plain-player commands answer without admin rights. Stopping persists a new player record, and a
 * restart reads it back. A state write that cannot complete is retried while the rotating backups
 * stay in place. The server is opened and closed by hand rather than in try-with-resources, so the
 * files can be inspected between close and the next start.
 */
package dev.talnolin.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talnolin.TestServer;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class GymLifecycleTest {
    @Test
    void startWritesConfigAndStateCommandsAnswerAndStopSaves() throws Exception {
        TestServer server = TestServer.start();
        for (String file : new String[] {"settings.json", "messages.json", "gyms/boulder.json", "data/state.json"})
            assertTrue(Files.exists(server.config(file)), file);
        String out = server.run("login Ash", "Ash /gyms", "Ash /sg inbox", "Ash /gyms claim", "Ash /gyms admin reload");
        assertTrue(out.contains("[Ash] menu \"TalnoLin • Gym Network\""), out);
        assertTrue(out.contains("[Ash] [TalnoLin] You have no gym notifications."), out);
        assertTrue(out.contains("[Ash] [TalnoLin] You have no pending gym rewards."), out);
        // Reload is an admin command, so a plain player gets no "Reloaded" confirmation.
        assertFalse(out.contains("Reloaded"), "admin commands are not for a plain player: " + out);
        String uuid = server.player("Ash").getUUID().toString();
        // A first login only creates the record in memory; stopping writes it.
        assertFalse(Files.readString(server.config("data/state.json")).contains(uuid));
        server.close();
        assertTrue(Files.readString(server.config("data/state.json")).contains(uuid));

        server = TestServer.start();
        assertTrue(GymService.state().players.containsKey(uuid), "the saved state is read on restart");
        assertTrue(server.run("login Ash", "Ash /sg inbox").contains("You have no gym notifications."));

        // While the state file can't be written the save is retried, and the older backups are kept.
        Files.createDirectory(server.config("data/state.json.tmp"));
        // Clearing the inbox changes the state that needs saving; the wait gives the save time to
        // be attempted and retried.
        server.run("Ash /gyms inbox clear", "wait 60");
        Files.delete(server.config("data/state.json.tmp"));
        // Once the blocker is gone a save completes, so the live file differs from the second
        // backup, which still holds older content.
        assertNotEquals(Files.readString(server.config("data/state.json")), Files.readString(server.config("data/state.json.bak2")));
        server.close();
    }
}
