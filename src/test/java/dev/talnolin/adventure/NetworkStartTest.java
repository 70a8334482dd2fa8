/*
 * Checks that turning on network mode with a database the server cannot connect to makes the next
 * server start throw, with a message saying network mode cannot start.
 */
package dev.talnolin.adventure;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talnolin.TestServer;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class NetworkStartTest {
    @Test
    void unreachableDatabaseStopsTheStart() throws Exception {
        var server = TestServer.start();
        // The first start only creates the config tree; it is closed before network.json is
        // written, so the second start reads the new file.
        server.close();
        Files.writeString(server.config("adventure/network.json"), "{\"enabled\": true, \"jdbcUrl\": \"jdbc:postgresql://localhost:1/stellar\"}");
        var error = assertThrows(RuntimeException.class, TestServer::start);
        assertTrue(error.getMessage().contains("Shared gym database is unavailable. Network mode cannot safely start."));
    }
}
