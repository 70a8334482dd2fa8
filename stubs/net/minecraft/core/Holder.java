// Stand-in for Minecraft's Holder (host program, not rebuilt): a value, with its registry key when it has one.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    boolean is(TagKey<T> tag);

    boolean is(ResourceKey<T> key);

    /** A holder of a registered value. */
    final class Reference<T> implements Holder<T> {
        private final Registry<T> owner;
        private final ResourceKey<T> key;
        private final T value;

        /**
         * Always given a value here; Minecraft can also make unbound references, whose value()
         * then throws.
         */
        Reference(Registry<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public boolean is(TagKey<T> tag) {
            return owner.isInTag(tag, key.location());
        }

        @Override
        public boolean is(ResourceKey<T> other) {
            return key.equals(other);
        }

        /**
         * Equal by key here; Minecraft's Reference keeps identity equality.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof Reference<?> other && key.equals(other.key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
