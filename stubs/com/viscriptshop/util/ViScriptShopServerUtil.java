// Stand-in for the ViScriptShop mod's server wallet API (optional host mod, not rebuilt; mod id viscript_shop): an int balance per player UUID and server, kept in memory.
package com.viscriptshop.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ViScriptShopServerUtil {
    private static final Map<MinecraftServer, Map<UUID, Integer>> MONEY = new WeakHashMap<>();

    private ViScriptShopServerUtil() {}

    private static Map<UUID, Integer> wallets(ServerPlayer player) {
        return MONEY.computeIfAbsent(player.getServer(), server -> new HashMap<>());
    }

    public static int getMoney(ServerPlayer player) {
        synchronized (MONEY) {
            return wallets(player).getOrDefault(player.getUUID(), 0);
        }
    }

    /** Adds to the balance; the int wraps as a plain int wallet would, so callers check the range first. */
    public static void addMoney(ServerPlayer player, int amount) {
        synchronized (MONEY) {
            wallets(player).merge(player.getUUID(), amount, Integer::sum);
        }
    }
}
