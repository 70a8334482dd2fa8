// Stand-in for Minecraft's ItemLike (host program, not rebuilt): anything with an item form (items and blocks).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
