// Stand-in for Pixelmon's Nature (host program, not rebuilt): the 25 natures, each raising one stat by 10% and lowering another.
package com.pixelmonmod.pixelmon.api.pokemon;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

public enum Nature {
    // Stat indexes: 1 attack, 2 defence, 3 special attack, 4 special defence, 5 speed; 0 means neutral.
    HARDY(0, 0), LONELY(1, 2), BRAVE(1, 5), ADAMANT(1, 3), NAUGHTY(1, 4),
    BOLD(2, 1), DOCILE(0, 0), RELAXED(2, 5), IMPISH(2, 3), LAX(2, 4),
    TIMID(5, 1), HASTY(5, 2), SERIOUS(0, 0), JOLLY(5, 3), NAIVE(5, 4),
    MODEST(3, 1), MILD(3, 2), QUIET(3, 5), BASHFUL(0, 0), RASH(3, 4),
    CALM(4, 1), GENTLE(4, 2), SASSY(4, 5), CAREFUL(4, 3), QUIRKY(0, 0);

    public final int increased;
    public final int decreased;

    Nature(int increased, int decreased) {
        this.increased = increased;
        this.decreased = decreased;
    }

    /** The multiplier this nature applies to the stat with the given index. */
    public double multiplier(int stat) {
        if (increased == decreased) return 1.0;
        return stat == increased ? 1.1 : stat == decreased ? 0.9 : 1.0;
    }

    public static Nature random() {
        Nature[] values = values();
        return values[ThreadLocalRandom.current().nextInt(values.length)];
    }

    /** The nature with this name (any case), or null. */
    public static Nature byName(String name) {
        try {
            return name == null ? null : valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
