package dev.talnolin.adventure;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talnolin.TestServer;
import dev.talnolin.service.ConfigEdit;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shared steps of the gauntlet, season/event/display and studio tests: Boulder Gym enabled, content written and reloaded. */
final class AdventureFixture {
    private AdventureFixture() {}

    static TestServer start(String content) throws Exception {
        TestServer server = TestServer.start();
        ConfigEdit.edit(server, "gyms/boulder.json", json -> json.addProperty("enabled", true));
        content(server, content);
        return server;
    }

    static void content(TestServer server, String json) throws Exception {
        Files.writeString(server.config("adventure/content.json"), json);
        has(server.run("/gyms admin reload"), "Reloaded");
    }

    /** The lines that start a player's battle (on the next tick) and end it with the result. */
    static String[] battle(String player, String start, String result) {
        return new String[] {player + " /gyms adventure action " + start, "wait 1", player + " battle " + result, "wait 1"};
    }

    static String has(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), part + " in:\n" + out);
        return out;
    }

    static String find(String out, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(out);
        assertTrue(matcher.find(), regex + " in:\n" + out);
        return matcher.group(1);
    }
}
