/*
 * Pays money to players through whichever economy the global config selects: Pixelmon's bank API,
 * or Vault on a Bukkit-style server, reached only by reflection. activeProvider is worked out
 * again on each call from the config mode, and deposit dispatches on it, turning failures into a
 * false result with a log entry. VaultBridge looks up the Vault provider once, caches it, and
 * adapts to two depositPlayer signatures.
 */
package dev.talnolin.integration;

import com.pixelmonmod.pixelmon.api.economy.BankAccount;
import com.pixelmonmod.pixelmon.api.economy.BankAccountProxy;

import dev.talnolin.TalnoLin;
import dev.talnolin.config.ConfigManager;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class EconomyService {
    public enum Provider { PIXELMON, VAULT, NONE }
    private EconomyService() {}

    /**
     * AUTO prefers the Pixelmon bank when it has an implementation and falls back to Vault.
     * PIXELMON or VAULT try only that provider, and any other mode gives NONE.
     */
    public static Provider activeProvider() {
        String mode = ConfigManager.global().economy.toUpperCase(Locale.ROOT);
        if ((mode.equals("AUTO") || mode.equals("PIXELMON")) && BankAccountProxy.hasImplementation()) return Provider.PIXELMON;
        if ((mode.equals("AUTO") || mode.equals("VAULT")) && VaultBridge.available()) return Provider.VAULT;
        return Provider.NONE;
    }

    /**
     * A zero or null amount needs no economy, so it is allowed even with NONE; any other amount
     * needs a provider.
     */
    public static boolean canDeposit(BigDecimal amount) {
        return amount == null || amount.signum() == 0 || activeProvider() != Provider.NONE;
    }

    public static boolean deposit(ServerPlayer player, BigDecimal amount) {
        // Nothing to pay counts as success, so empty rewards go through without a provider.
        if (amount == null || amount.signum() <= 0) return true;
        try {
            return switch (activeProvider()) {
                case PIXELMON -> {
                    BankAccount account = BankAccountProxy.getBankAccountNow(player);
                    yield account != null && account.add(amount);
                }
                // Vault takes a double, so the BigDecimal is converted and may lose precision on
                // very large or long-fraction amounts.
                case VAULT -> VaultBridge.deposit(player, amount.doubleValue());
                case NONE -> false;
            };
        } catch (RuntimeException exception) {
            TalnoLin.LOGGER.error("Economy deposit failed for {}", player.getGameProfile().getName(), exception);
            return false;
        }
    }

    private static final class VaultBridge {
        private static volatile Object economy;
        private static volatile boolean attempted;

        /**
         * Triggers the one-time lookup on first use.
         */
        static boolean available() { return resolve() != null; }

        static boolean deposit(ServerPlayer player, double amount) {
            Object provider = resolve();
            if (provider == null) return false;
            try {
                try {
                    // The name-based overload is tried first. If the provider class lacks it, the
                    // OfflinePlayer overload is used with the player's UUID.
                    Method method = provider.getClass().getMethod("depositPlayer", String.class, double.class);
                    Object response = method.invoke(provider, player.getGameProfile().getName(), amount);
                    return transactionSucceeded(response);
                } catch (NoSuchMethodException ignored) {
                    Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
                    Object offline = bukkit.getMethod("getOfflinePlayer", UUID.class).invoke(null, player.getUUID());
                    Method method = provider.getClass().getMethod("depositPlayer", Class.forName("org.bukkit.OfflinePlayer"), double.class);
                    return transactionSucceeded(method.invoke(provider, offline, amount));
                }
            } catch (ReflectiveOperationException exception) {
                TalnoLin.LOGGER.warn("Vault economy call failed", exception);
                return false;
            }
        }

        /**
         * Uses double-checked locking: the unsynchronized read skips the lock once attempted is
         * set, and both fields are volatile so that read sees the stored provider. The result is
         * fixed after the first lookup, so a provider registered later is not picked up.
         */
        private static Object resolve() {
            if (attempted) return economy;
            synchronized (VaultBridge.class) {
                if (attempted) return economy;
                try {
                    Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
                    Class<?> economyClass = Class.forName("net.milkbowl.vault.economy.Economy");
                    Object manager = bukkit.getMethod("getServicesManager").invoke(null);
                    Object registration = manager.getClass().getMethod("getRegistration", Class.class).invoke(manager, economyClass);
                    // With no registration, economy stays null, which makes available false.
                    if (registration != null) economy = registration.getClass().getMethod("getProvider").invoke(registration);
                } catch (ReflectiveOperationException ignored) {
                    economy = null;
                } finally {
                    // Set only once the lookup is done, so another thread never reads a half-done one.
                    attempted = true;
                }
                return economy;
            }
        }

        /**
         * Reads the transactionSuccess flag when the response has one. A response without that
         * method counts as success, and a null response counts as failure.
         */
        private static boolean transactionSucceeded(Object response) throws ReflectiveOperationException {
            if (response == null) return false;
            try {
                Method success = response.getClass().getMethod("transactionSuccess");
                return (Boolean) success.invoke(response);
            } catch (NoSuchMethodException ignored) {
                return true;
            }
        }
    }
}
