/*
 * Points the FML root at a fresh temp directory, writes crafted settings and gym files, runs
 * ConfigManager.load() once and checks the result. Defaults and preset examples are written,
 * out-of-range values are clamped and saved, an unparsable file and a duplicate id are skipped,
 * and a legacy gym is migrated and rewritten.
 */
package dev.talnolin.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

class ConfigManagerTest {
    @Test
    void loadWritesDefaultsNormalizesSkipsBadFilesAndMigratesLegacy() throws Exception {
        Path run = Files.createTempDirectory("talnolin-config");
        // Must come before load() so the config is read from the temp directory.
        FMLPaths.setRoot(run);
        Path root = run.resolve("config/TalnoLin");
        Path gyms = root.resolve("gyms");
        Files.createDirectories(gyms);
        // Level 9 is clamped to 4, and " vault " is trimmed and upper-cased to VAULT.
        Files.writeString(root.resolve("settings.json"), "{\"adminPermissionLevel\": 9, \"economy\": \" vault \"}");
        // Team size 9 becomes 6, level 5000 becomes MAX_POKEMON_LEVEL, and -4 daily attempts
        // becomes 0.
        Files.writeString(gyms.resolve("wide.json"), "{\"rules\": {\"minimumTeamSize\": 9, \"maximumLevel\": 5000}, \"access\": {\"maxAttemptsPerDay\": -4}}");
        Files.writeString(gyms.resolve("broken.json"), "{ \"displayName\": ");
        Files.writeString(gyms.resolve("Twin.json"), "{\"displayName\": \"First Twin\"}");
        // Twin.json and twin.json both give the id twin; the first one loaded is kept.
        Files.writeString(gyms.resolve("twin.json"), "{\"displayName\": \"Second Twin\"}");
        Files.writeString(gyms.resolve("legacy.json"), "{\"schemaVersion\": 1, \"theme\": \"astral_observatory\", \"npc\": {\"enabled\": true}}");

        ConfigManager.load();

        assertTrue(Files.exists(root.resolve("messages.json")));
        assertTrue(Files.exists(gyms.resolve("boulder.json")));
        try (var examples = Files.list(root.resolve("examples/kanto_lets_go"))) {
            assertEquals(KantoLetsGoPreset.gyms().size(), examples.count());
        }
        // settings.json is normalized and written back.
        assertEquals(4, ConfigManager.global().adminPermissionLevel);
        assertTrue(Files.readString(root.resolve("settings.json")).contains("\"adminPermissionLevel\": 4"));
        assertEquals("VAULT", ConfigManager.global().economy);

        GymConfig wide = ConfigManager.gym("wide").orElseThrow();
        assertEquals(6, wide.rules.minimumTeamSize);
        assertEquals(GymConfig.MAX_POKEMON_LEVEL, wide.rules.maximumLevel);
        assertEquals(0, wide.access.maxAttemptsPerDay);

        assertFalse(ConfigManager.gym("broken").isPresent());
        assertEquals("First Twin", ConfigManager.gym("twin").orElseThrow().displayName);
        assertTrue(Files.readString(gyms.resolve("twin.json")).contains("Second Twin"), "a skipped duplicate is left as it was");
        // broken and the second twin are skipped, leaving these four.
        assertEquals(4, ConfigManager.gyms().size(), "boulder, wide, twin and legacy");

        GymConfig legacy = ConfigManager.gym("legacy").orElseThrow();
        // The legacy theme becomes default, the NPC gets a generated uuid, and the file is saved
        // at schemaVersion 9.
        assertEquals("default", legacy.theme);
        assertFalse(legacy.npc.uuid.isBlank());
        String rewritten = Files.readString(gyms.resolve("legacy.json"));
        assertTrue(rewritten.contains("\"schemaVersion\": 9") && rewritten.contains(legacy.npc.uuid));
    }
}
