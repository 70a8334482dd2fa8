/*
 * One queued message for a player. The factory turns a null kind into INFO and a null message into
 * an empty string.
 */
package dev.talnolin.model;

public final class PlayerNotice {
    public long at = System.currentTimeMillis();
    public String kind = "INFO";
    public String message = "";
    public boolean read;

    public static PlayerNotice of(String kind, String message) {
        PlayerNotice n = new PlayerNotice();
        n.kind = kind == null ? "INFO" : kind;
        n.message = message == null ? "" : message;
        return n;
    }
}
