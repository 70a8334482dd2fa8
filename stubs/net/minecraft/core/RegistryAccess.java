// Stand-in for Minecraft's RegistryAccess (host program, not rebuilt): every instance sees the one static registry table.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess implements HolderLookup.Provider {
    private static final Map<ResourceKey<?>, Registry<?>> REGISTRIES = new ConcurrentHashMap<>();

    static {
        BuiltInRegistries.bootStrap();
    }

    /** Makes a registry known to every RegistryAccess (built-in ones and those the host or mods add). */
    public static void add(ResourceKey<? extends Registry<?>> key, Registry<?> registry) {
        REGISTRIES.put(key, registry);
    }

    @SuppressWarnings("unchecked")
    public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        return Optional.ofNullable((Registry<E>) REGISTRIES.get(key));
    }

    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
}
