// Stand-in for Minecraft's HolderLookup (host program, not rebuilt): a registry view; Provider gives the registries.
package net.minecraft.core;

public interface HolderLookup<T> extends HolderGetter<T> {
    /** Access to the registries, passed to saving and loading code (RegistryAccess is one). */
    interface Provider {
    }
}
