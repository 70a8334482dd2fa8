// Stand-in for Bukkit's ServicesManager (optional host, not rebuilt): service registrations; Vault's Economy is registered with an in-memory provider, as a server running Vault and an economy plugin has.
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.InMemoryEconomy;

public final class ServicesManager {
    private final Map<Class<?>, RegisteredServiceProvider<?>> registrations = new ConcurrentHashMap<>();

    public ServicesManager() {
        registrations.put(Economy.class, new RegisteredServiceProvider<Economy>(new InMemoryEconomy()));
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) registrations.get(service);
    }
}
