// Stand-in for Pixelmon's BattleEndCause (host program, not rebuilt): why a battle ended; abnormal causes carry an id.
package com.pixelmonmod.pixelmon.api.battles;

import net.minecraft.resources.ResourceLocation;

public final class BattleEndCause {
    public static final BattleEndCause NORMAL = new BattleEndCause(ResourceLocation.fromNamespaceAndPath("pixelmon", "normal"), false);

    private final ResourceLocation id;
    private final boolean abnormal;

    private BattleEndCause(ResourceLocation id, boolean abnormal) {
        this.id = id;
        this.abnormal = abnormal;
    }

    public static BattleEndCause abnormal(ResourceLocation id) {
        return new BattleEndCause(id, true);
    }

    public boolean isAbnormal() {
        return abnormal;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
