/*
 * Keeps a concurrent set of player UUIDs. Adding or removing an id twice has no extra effect, and
 * has() only reports whether an id is present.
 */
package dev.talnolin.service;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Thread-safe set of remembered player ids. */
public final class ClientTracker {
    private final Set<UUID> clients = ConcurrentHashMap.newKeySet();

    public void remember(UUID id) { clients.add(id); }
    public boolean has(UUID id) { return clients.contains(id); }
    public void forget(UUID id) { clients.remove(id); }
    public void clear() { clients.clear(); }
}
