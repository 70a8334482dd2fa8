// Stand-in for Bukkit's RegisteredServiceProvider (optional host, not rebuilt): one registered service and its provider.
package org.bukkit.plugin;

public final class RegisteredServiceProvider<T> {
    private final T provider;

    RegisteredServiceProvider(T provider) {
        this.provider = provider;
    }

    public T getProvider() {
        return provider;
    }
}
