package dev.talnolin.service;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.talnolin.TestServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

/** Edits a JSON file under run/config/TalnoLin as an admin would by hand (the test then runs /gyms admin reload). */
public final class ConfigEdit {
    private ConfigEdit() {}

    public static void edit(TestServer server, String file, Consumer<JsonObject> change) {
        Path path = server.config(file);
        try {
            JsonObject json = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            change.accept(json);
            Files.writeString(path, json.toString());
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    public static JsonObject at(JsonObject json, String key) {
        return json.getAsJsonObject(key);
    }
}
