// Stand-in for Minecraft's block-state Property (host program, not rebuilt): a named property with a fixed value set.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() { return name; }

    public Class<T> getValueClass() { return clazz; }

    public abstract Collection<T> getPossibleValues();

    /** The text form of a value, as written in NBT and in `block[prop=value]`. */
    public abstract String getName(T value);

    /** Parses the text form of a value; empty when it is not one of this property's values. */
    public Optional<T> getValue(String text) {
        for (T value : getPossibleValues()) if (getName(value).equals(text)) return Optional.of(value);
        return Optional.empty();
    }

    @Override public String toString() { return name; }
}
