// Stand-in for Pixelmon's BankAccount (host program, not rebuilt): one player's PokéDollar balance, kept in memory.
package com.pixelmonmod.pixelmon.api.economy;

import java.math.BigDecimal;
import java.util.UUID;

public final class BankAccount {
    private final UUID owner;
    private BigDecimal balance = BigDecimal.ZERO;

    BankAccount(UUID owner) {
        this.owner = owner;
    }

    public UUID getIdentifier() {
        return owner;
    }

    public synchronized BigDecimal getBalance() {
        return balance;
    }

    /** Adds a positive amount; a null, zero or negative amount is refused. */
    public synchronized boolean add(BigDecimal amount) {
        if (amount == null || amount.signum() <= 0) return false;
        balance = balance.add(amount);
        return true;
    }

    @Override
    public String toString() {
        return "BankAccount[" + owner + " = " + balance.toPlainString() + "]";
    }
}
