// Stand-in for Pixelmon's BattleAI (host program, not rebuilt): the keys of the NPC battle AIs.
package com.pixelmonmod.pixelmon.battles.controller.ai;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * In this stub these are bare keys with no AI behind them, unlike Pixelmon, where the key picks
 * how an NPC chooses its moves.
 */
public final class BattleAI {
    private static final ResourceKey<Registry<BattleAI>> REGISTRY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("pixelmon", "battle_ai"));
    public static final ResourceKey<BattleAI> RANDOM = key("random");
    public static final ResourceKey<BattleAI> AGGRESSIVE = key("aggressive");
    public static final ResourceKey<BattleAI> ADVANCED = key("advanced");

    private BattleAI() {}

    private static ResourceKey<BattleAI> key(String name) {
        return ResourceKey.create(REGISTRY, ResourceLocation.fromNamespaceAndPath("pixelmon", name));
    }
}
