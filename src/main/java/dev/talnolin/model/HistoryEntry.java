/*
 * Flat record of one battle outcome at a gym. The static of factory stamps the current time and
 * stores every other argument as given, without checks.
 */
package dev.talnolin.model;

public final class HistoryEntry {
    public long at;
    public String challengerUuid;
    public String challengerName;
    public String result;
    public String leaderBefore;
    public String leaderAfter;
    public long generation;
    public String teamFingerprint;

    public static HistoryEntry of(
            String uuid,
            String name,
            String result,
            String before,
            String after,
            long generation,
            String fingerprint
    ) {
        HistoryEntry entry = new HistoryEntry();
        // The timestamp comes from the wall clock in epoch milliseconds, never from a caller
        // argument.
        entry.at = System.currentTimeMillis();
        entry.challengerUuid = uuid;
        entry.challengerName = name;
        entry.result = result;
        entry.leaderBefore = before;
        entry.leaderAfter = after;
        entry.generation = generation;
        entry.teamFingerprint = fingerprint;
        return entry;
    }
}
