// Stand-in for Minecraft's Items (host program, not rebuilt): the vanilla items the code names, and the Pixelmon badges its configs name, registered on load.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = register("air", 64);
    public static final Item ARROW = register("arrow", 64);
    public static final Item BARRIER = register("barrier", 64);
    public static final Item BLACK_STAINED_GLASS_PANE = register("black_stained_glass_pane", 64);
    public static final Item BLAZE_POWDER = register("blaze_powder", 64);
    public static final Item BLAZE_ROD = register("blaze_rod", 64);
    public static final Item CHEST = register("chest", 64);
    public static final Item CLOCK = register("clock", 64);
    public static final Item COMPASS = register("compass", 64);
    public static final Item DIAMOND_SWORD = register("diamond_sword", 1);
    public static final Item END_CRYSTAL = register("end_crystal", 64);
    public static final Item ENDER_PEARL = register("ender_pearl", 16);
    public static final Item GOLDEN_HELMET = register("golden_helmet", 1);
    public static final Item GOLD_INGOT = register("gold_ingot", 64);
    public static final Item GOLD_NUGGET = register("gold_nugget", 64);
    public static final Item GRAY_DYE = register("gray_dye", 64);
    public static final Item NETHER_STAR = register("nether_star", 64);
    public static final Item PAPER = register("paper", 64);
    public static final Item PLAYER_HEAD = register("player_head", 64);
    public static final Item REDSTONE = register("redstone", 64);
    public static final Item SHIELD = register("shield", 1);
    public static final Item WRITABLE_BOOK = register("writable_book", 1);

    static {
        // Items that the code's default configs name by id only.
        for (String id : new String[] {"diamond", "filled_map", "iron_nugget", "lime_dye", "stone_button",
                "tripwire_hook"}) register(id, 64);
        // Pixelmon's Kanto badge items, which the real host has from Pixelmon and the gym configs name by id.
        for (String badge : new String[] {"boulder", "cascade", "thunder", "rainbow", "soul", "marsh", "volcano", "earth"})
            BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("pixelmon", badge + "_badge"),
                    new Item(new Item.Properties().stacksTo(64)));
    }

    private Items() {
    }

    private static Item register(String path, int maxStackSize) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(path),
                new Item(new Item.Properties().stacksTo(maxStackSize)));
    }
}
