// Stand-in for Pixelmon's BattleResults (host program, not rebuilt): how a battle ended for one side.
package com.pixelmonmod.pixelmon.api.battles;

public enum BattleResults {
    VICTORY, DEFEAT, DRAW, FLEE;

    /** The result the other side gets: a win for one is a loss for the other; draws and flights stay. */
    public BattleResults opposite() {
        return switch (this) {
            case VICTORY -> DEFEAT;
            case DEFEAT -> VICTORY;
            default -> this;
        };
    }
}
