// Stand-in for an economy plugin behind Vault (optional host, not rebuilt): balances per player UUID kept in memory.
package net.milkbowl.vault.economy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

public final class InMemoryEconomy implements Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (player == null) return new EconomyResponse(amount, 0, "No player");
        if (!(amount > 0) || Double.isInfinite(amount)) return new EconomyResponse(amount, getBalance(player), "Cannot deposit " + amount);
        return new EconomyResponse(amount, balances.merge(player.getUniqueId(), amount, Double::sum), null);
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }
}
