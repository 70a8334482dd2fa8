// Stand-in for Pixelmon's PixelmonRegistry (host program, not rebuilt): the type registry (the 18 types), made known to RegistryAccess.
package com.pixelmonmod.pixelmon.init.registry;

import com.pixelmonmod.pixelmon.api.pokemon.type.Type;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class PixelmonRegistry {
    public static final ResourceKey<Registry<Type>> TYPE_REGISTRY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("pixelmon", "type"));
    public static final Registry<Type> TYPES = new Registry<>(TYPE_REGISTRY);

    static {
        for (String name : List.of("normal", "fire", "water", "electric", "grass", "ice", "fighting", "poison", "ground",
                "flying", "psychic", "bug", "rock", "ghost", "dragon", "dark", "steel", "fairy"))
            TYPES.register(ResourceLocation.fromNamespaceAndPath("pixelmon", name),
                    new Type(Character.toUpperCase(name.charAt(0)) + name.substring(1)));
        RegistryAccess.add(TYPE_REGISTRY, TYPES);
    }

    private PixelmonRegistry() {}
}
