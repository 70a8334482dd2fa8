// Stand-in for Minecraft's DataComponentType (host program, not rebuilt): a typed item data key and its NBT form.
package net.minecraft.core.component;

import java.util.function.Function;
import net.minecraft.nbt.Tag;

public final class DataComponentType<T> {
    private final Function<T, Tag> encoder;
    private final Function<Tag, T> decoder;

    public DataComponentType(Function<T, Tag> encoder, Function<Tag, T> decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }

    /** The value as saved in an item's "components" tag. */
    public Tag encode(T value) {
        return encoder.apply(value);
    }

    public T decode(Tag tag) {
        return decoder.apply(tag);
    }
}
