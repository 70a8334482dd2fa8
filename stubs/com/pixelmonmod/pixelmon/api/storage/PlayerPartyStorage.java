// Stand-in for Pixelmon's PlayerPartyStorage (host program, not rebuilt): a player's party, kept per player UUID.
package com.pixelmonmod.pixelmon.api.storage;

import java.util.UUID;

public class PlayerPartyStorage extends PartyStorage {
    public final UUID uuid;
    /** Whether the player may battle at all (Pixelmon lets servers switch it off). */
    public boolean battleEnabled = true;

    public PlayerPartyStorage(UUID uuid) {
        super(null);
        this.uuid = uuid;
    }
}
