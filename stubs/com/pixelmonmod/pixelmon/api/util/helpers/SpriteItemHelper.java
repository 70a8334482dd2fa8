// Stand-in for Pixelmon's SpriteItemHelper (host program, not rebuilt): a "photo" item of a Pokémon, here paper named after the species.
package com.pixelmonmod.pixelmon.api.util.helpers;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class SpriteItemHelper {
    private SpriteItemHelper() {}

    public static ItemStack getPhoto(Pokemon pokemon) {
        ItemStack photo = new ItemStack(Items.PAPER);
        photo.set(DataComponents.CUSTOM_NAME, Component.literal(pokemon.getSpecies().getName()));
        return photo;
    }
}
