// Stand-in for Pixelmon's LookAtNearbyBehaviourProvider (host program, not rebuilt): an NPC's "look at nearby players" AI settings.
package com.pixelmonmod.pixelmon.api.behaviour.impl;

public final class LookAtNearbyBehaviourProvider {
    public final float range;
    public final boolean onlyPlayers;
    public final float chance;

    public LookAtNearbyBehaviourProvider(float range, boolean onlyPlayers, float chance) {
        this.range = range;
        this.onlyPlayers = onlyPlayers;
        this.chance = chance;
    }
}
