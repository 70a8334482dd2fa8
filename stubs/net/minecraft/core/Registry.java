// Stand-in for Minecraft's Registry (host program, not rebuilt): id <-> value table with holders and tag membership.
package net.minecraft.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> toId = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<ResourceLocation>> tags = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    /** A registry whose unknown ids answer the value registered under {@code defaultKey}. */
    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    /**
     * This stub refuses neither a value already held under another id nor a write after bootstrap,
     * while Minecraft throws for both; here toId just moves the value to its newest id.
     */
    public synchronized T register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.location());
        byId.put(id, value);
        toId.put(value, id);
        return value;
    }

    public synchronized T get(ResourceLocation id) {
        T value = id == null ? null : byId.get(id);
        return value != null || defaultKey == null ? value : byId.get(defaultKey);
    }

    public synchronized ResourceLocation getKey(T value) {
        ResourceLocation id = toId.get(value);
        return id != null ? id : defaultKey;
    }

    public synchronized boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public synchronized Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet()));
    }

    /**
     * A new Reference is built on each call; Minecraft keeps one Reference per entry and returns
     * that.
     */
    public synchronized Optional<Holder.Reference<T>> getHolder(ResourceKey<T> elementKey) {
        T value = byId.get(elementKey.location());
        return value == null ? Optional.empty() : Optional.of(new Holder.Reference<>(this, elementKey, value));
    }

    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> elementKey) {
        return getHolder(elementKey).orElseThrow(() -> new IllegalStateException("Missing key in " + key.location()
                + ": " + elementKey.location()));
    }

    /** Adds ids to a tag of this registry (the stand-in's replacement for tag data files). */
    public synchronized void addToTag(TagKey<T> tag, List<ResourceLocation> ids) {
        tags.computeIfAbsent(tag, t -> new HashSet<>()).addAll(ids);
    }

    public synchronized boolean isInTag(TagKey<T> tag, ResourceLocation id) {
        Set<ResourceLocation> members = tags.get(tag);
        return members != null && members.contains(id);
    }

    public HolderLookup<T> asLookup() {
        return this::getHolder;
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
