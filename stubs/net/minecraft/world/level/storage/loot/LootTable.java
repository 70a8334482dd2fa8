// Stand-in for Minecraft's LootTable (host program, not rebuilt): a loot table known to the server; EMPTY stands for "no such table".
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceKey;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(null);

    private final ResourceKey<LootTable> key;

    public LootTable(ResourceKey<LootTable> key) {
        this.key = key;
    }

    @Override public String toString() { return key == null ? "LootTable[EMPTY]" : "LootTable[" + key.location() + "]"; }
}
