/*
 * Appends one JSON line per event to audit.jsonl in the data directory, but only while auditing is
 * on in the global config. Each record holds the current epoch milliseconds as "at", the event
 * name and every field turned into a string with String.valueOf, so a null value is stored as
 * "null". Calls are synchronized, so appends from this process do not interleave, and any failure
 * is only logged as a warning.
 */
package dev.talnolin.storage;

import com.google.gson.JsonObject;

import dev.talnolin.TalnoLin;
import dev.talnolin.config.ConfigManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;

public final class AuditLog {
    private AuditLog() {
    }

    public static synchronized void write(String event, Map<String, ?> fields) {
        if (!ConfigManager.global().auditLog) {
            return;
        }
        try {
            JsonObject object = new JsonObject();
            object.addProperty("at", System.currentTimeMillis());
            object.addProperty("event", event);
            // A field named "at" or "event" replaces the header value written above it.
            fields.forEach((key, value) -> object.addProperty(key, String.valueOf(value)));
            Files.writeString(ConfigManager.dataDirectory().resolve("audit.jsonl"), object.toString()
                    + System.lineSeparator(), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (Exception exception) {
            TalnoLin.LOGGER.warn("Unable to append TalnoLin audit event {}", event, exception);
        }
    }
}
