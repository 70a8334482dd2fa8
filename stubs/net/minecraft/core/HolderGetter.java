// Stand-in for Minecraft's HolderGetter (host program, not rebuilt): finds a registered value's holder by key.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface HolderGetter<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);
}
