/*
 * Connects to the ViScriptShop wallet through reflection, so it only works when that mod is
 * loaded. The API is inspected once, lazily, and the outcome is cached as a Status. canDeposit
 * preflights an amount against the current balance. deposit repeats that check, adds the money,
 * and confirms the balance moved by exactly the amount.
 */
package dev.talnolin.integration;

import dev.talnolin.TalnoLin;

import java.lang.reflect.Method;
import java.math.BigDecimal;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

/**
 * Optional reflective bridge to the ViScriptShop wallet API. It is only used
 * when the mod is installed and fails closed on any runtime mismatch.
 */
public final class ViScriptShopBridge
{
    private static final String MOD_ID = "viscript_shop";
    private static final String API_CLASS = "com.viscriptshop.util.ViScriptShopServerUtil";
    /**
     * Written last inside the lock. Because it is volatile, a thread that reads true also sees the
     * status and Method fields set before it.
     */
    private static volatile boolean inspected;

    public enum Status { AVAILABLE, ABSENT, INCOMPATIBLE }
    private static volatile Status status = Status.ABSENT;
    /**
     * Set only when inspection succeeds, so they are non-null whenever status is AVAILABLE.
     */
    private static Method getMoney;
    private static Method addMoney;

    private ViScriptShopBridge() {}

    public static Status status()
    {
        inspect();
        return status;
    }

    /**
     * A zero amount always succeeds without touching the API. Negative means the amount could not
     * be represented as an int.
     */
    public static boolean canDeposit(ServerPlayer player, BigDecimal rawAmount)
    {
        int amount = amount(rawAmount);
        if (amount == 0) return true;
        if (amount < 0) return false;
        if (status() != Status.AVAILABLE) return false;
        try
        {
            int current = (Integer) getMoney.invoke(null, player);
            // Guards against int overflow. With a balance of 2,147,483,000, MAX_VALUE minus the
            // balance is 647, so a deposit of 1000 is refused.
            return current >= 0 && amount <= Integer.MAX_VALUE - current;
        }
        catch (ReflectiveOperationException | RuntimeException exception)
        {
            TalnoLin.LOGGER.error("ViScriptShop rejected a reward preflight for {}", player.getUUID(), exception);
            return false;
        }
    }

    public static boolean deposit(ServerPlayer player, BigDecimal rawAmount)
    {
        int amount = amount(rawAmount);
        if (amount == 0) return true;
        if (amount < 0) return false;
        // The preflight runs again here, so callers that skip canDeposit still get the overflow
        // check.
        if (!canDeposit(player, rawAmount)) return false;
        try
        {
            int before = (Integer) getMoney.invoke(null, player);
            addMoney.invoke(null, player, amount);
            int after = (Integer) getMoney.invoke(null, player);
            // Success requires the re-read balance to equal before plus amount; any other result
            // is logged and reported as a failure.
            if (after == before + amount) return true;
            TalnoLin.LOGGER.error("ViScriptShop balance verification failed for {} (before={}, expected={}, actual={})",
                player.getUUID(), before, before + amount, after);
            return false;
        }
        catch (ReflectiveOperationException | RuntimeException exception)
        {
            TalnoLin.LOGGER.error("ViScriptShop currency deposit failed for {}", player.getUUID(), exception);
            return false;
        }
    }

    /**
     * Null or non-positive amounts map to 0. Amounts with a fraction or beyond the int range map
     * to -1, so 12.5 gives -1 while 12.00 gives 12.
     */
    private static int amount(BigDecimal raw)
    {
        if (raw == null || raw.signum() <= 0) return 0;
        try { return raw.intValueExact(); }
        catch (ArithmeticException invalid) { return -1; }
    }

    private static void inspect()
    {
        if (inspected) return;
        synchronized (ViScriptShopBridge.class)
        {
            if (inspected) return;
            if (!ModList.get().isLoaded(MOD_ID)) { status = Status.ABSENT; inspected = true; return; }
            try
            {
                // Loads the class without initializing it. A missing class, missing methods or a
                // linkage error all mark the bridge INCOMPATIBLE.
                Class<?> api = Class.forName(API_CLASS, false, ViScriptShopBridge.class.getClassLoader());
                getMoney = api.getMethod("getMoney", ServerPlayer.class);
                addMoney = api.getMethod("addMoney", ServerPlayer.class, int.class);
                status = Status.AVAILABLE;
            }
            catch (ReflectiveOperationException | LinkageError exception)
            {
                status = Status.INCOMPATIBLE;
                TalnoLin.LOGGER.error("ViScriptShop is installed, but its direct wallet API is incompatible",
                    exception);
            }
            inspected = true;
        }
    }
}
