// Stand-in for Minecraft's ReloadableServerRegistries (host program, not rebuilt): the data-pack loot tables known to the server (vanilla chest tables).
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    /**
     * Unlike the game, which loads every loot table (blocks, entities, chests and more) from data
     * packs, this stub knows only the chest tables named here, so any other key, a data pack's or
     * mod's own included, gives LootTable.EMPTY.
     */
    private static final String[] VANILLA_CHEST_TABLES = {
            "abandoned_mineshaft", "ancient_city", "ancient_city_ice_box", "bastion_bridge", "bastion_hoglin_stable",
            "bastion_other", "bastion_treasure", "buried_treasure", "desert_pyramid", "end_city_treasure", "igloo_chest",
            "jungle_temple", "jungle_temple_dispenser", "nether_bridge", "pillager_outpost", "ruined_portal",
            "shipwreck_map", "shipwreck_supply", "shipwreck_treasure", "simple_dungeon", "spawn_bonus_chest",
            "stronghold_corridor", "stronghold_crossing", "stronghold_library", "underwater_ruin_big",
            "underwater_ruin_small", "woodland_mansion", "village/village_armorer", "village/village_butcher",
            "village/village_cartographer", "village/village_desert_house", "village/village_fisher",
            "village/village_fletcher", "village/village_mason", "village/village_plains_house",
            "village/village_savanna_house", "village/village_shepherd", "village/village_snowy_house",
            "village/village_taiga_house", "village/village_tannery", "village/village_temple",
            "village/village_toolsmith", "village/village_weaponsmith", "trial_chambers/corridor",
            "trial_chambers/entrance", "trial_chambers/intersection", "trial_chambers/intersection_barrel",
            "trial_chambers/reward", "trial_chambers/supply"};

    private ReloadableServerRegistries() {
    }

    public static final class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> lootTables = new HashMap<>();

        public Holder() {
            for (String path : VANILLA_CHEST_TABLES) {
                ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.withDefaultNamespace("chests/" + path));
                lootTables.put(key, new LootTable(key));
            }
        }

        /** The loot table with that key, or LootTable.EMPTY when there is none. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables.getOrDefault(key, LootTable.EMPTY);
        }
    }
}
