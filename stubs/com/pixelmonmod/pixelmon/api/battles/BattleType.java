// Stand-in for Pixelmon's BattleType (host program, not rebuilt): single or double battles.
package com.pixelmonmod.pixelmon.api.battles;

public enum BattleType {
    SINGLE, DOUBLE
}
