/*
 * Team of Pokemon snapshots with a SHA-256 fingerprint over their SNBT strings, used to check
 * whether a stored team has changed. The list constructor computes the fingerprint. verify
 * recomputes it and caches the outcome in transient fields. isUsable requires 1 to 6 members and a
 * passing verify.
 */
package dev.talnolin.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

public final class TeamSnapshot {
    public List<PokemonSnapshot> pokemon = new ArrayList<>();
    public long capturedAt = System.currentTimeMillis();
    public String fingerprint = "";
    /** Cached inputs and result of the last verify() call. */
    private transient String checkedFingerprint;
    private transient List<String> checkedNbt;
    private transient boolean checkedResult;

    public TeamSnapshot() {
    }

    public TeamSnapshot(List<PokemonSnapshot> pokemon) {
        this.pokemon = new ArrayList<>(pokemon);
        this.fingerprint = calculateFingerprint(this.pokemon);
    }

    public boolean isUsable() {
        return pokemon != null && !pokemon.isEmpty() && pokemon.size() <= 6 && verify();
    }

    public boolean verify() {
        List<PokemonSnapshot> current = pokemon == null ? List.of() : pokemon;
        // The cache check uses reference equality (==), not equals. A result is reused only while
        // the same fingerprint object and the same SNBT string objects are in place, and any
        // reassignment forces a recompute.
        boolean cached = checkedFingerprint == fingerprint
                && checkedNbt != null
                && checkedNbt.size() == current.size();
        if (cached) {
            for (int i = 0; i < current.size(); i++) {
                if (current.get(i) == null || checkedNbt.get(i) != current.get(i).snbt) {
                    cached = false;
                    break;
                }
            }
        }
        if (cached) return checkedResult;
        // A null entry fails right away and leaves the cache untouched.
        if (current.stream().anyMatch(Objects::isNull)) return false;
        checkedResult = fingerprint != null && fingerprint.equals(calculateFingerprint(current));
        checkedFingerprint = fingerprint;
        checkedNbt = current.stream().map(pokemon -> pokemon.snbt).toList();
        return checkedResult;
    }

    public static String calculateFingerprint(List<PokemonSnapshot> team) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (PokemonSnapshot mon : team) {
                digest.update((mon.snbt == null ? "" : mon.snbt).getBytes(StandardCharsets.UTF_8));
                // A zero byte after each entry keeps the boundaries distinct, so entries "ab","c"
                // and "a","bc" hash differently.
                digest.update((byte) 0);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
