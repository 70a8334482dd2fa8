// Stand-in for Pixelmon's Type (host program, not rebuilt): an elemental type, registered in PixelmonRegistry's type registry.
package com.pixelmonmod.pixelmon.api.pokemon.type;

import com.pixelmonmod.pixelmon.init.registry.PixelmonRegistry;

import java.util.Locale;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Type {
    private final String name;

    public Type(String name) {
        this.name = name;
    }

    /** A bare id such as "rock" becomes pixelmon:rock; an unparseable id or one with no registered type gives null. */
    public static ResourceKey<Type> parseOrNull(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String id = raw.trim().toLowerCase(Locale.ROOT);
        ResourceLocation location = ResourceLocation.tryParse(id.indexOf(':') < 0 ? "pixelmon:" + id : id);
        if (location == null || !PixelmonRegistry.TYPES.containsKey(location)) return null;
        return ResourceKey.create(PixelmonRegistry.TYPE_REGISTRY, location);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
