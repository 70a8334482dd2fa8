// Stand-in for Pixelmon's ContextKeys (host program, not rebuilt): the battle context keys the mod sets.
package com.pixelmonmod.pixelmon.api.context;

public final class ContextKeys {
    public static final ContextKey<Integer> LEVEL_CAP = new ContextKey<>("level_cap");

    private ContextKeys() {}
}
