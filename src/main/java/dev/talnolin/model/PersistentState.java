/*
 * Root object of the saved state: a schema version, a write time set at construction, and
 * insertion-ordered maps of gym states and player records.
 */
package dev.talnolin.model;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PersistentState {
    public int schemaVersion = 3;
    public long writtenAt = System.currentTimeMillis();
    public Map<String, GymRuntimeState> gyms = new LinkedHashMap<>();
    /** PlayerUUID -> achievements and retry state. */
    public Map<String, PlayerRecord> players = new LinkedHashMap<>();
}
