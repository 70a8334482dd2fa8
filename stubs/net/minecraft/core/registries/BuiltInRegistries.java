// Stand-in for Minecraft's BuiltInRegistries (host program, not rebuilt): item, block and component registries, filled on load.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, ResourceLocation.withDefaultNamespace("air"));
    /**
     * No default key, unlike the game's entity type registry, which defaults to pig.
     */
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = new Registry<>(Registries.DATA_COMPONENT_TYPE);

    static {
        RegistryAccess.add(Registries.ITEM, ITEM);
        RegistryAccess.add(Registries.BLOCK, BLOCK);
        RegistryAccess.add(Registries.ENTITY_TYPE, ENTITY_TYPE);
        RegistryAccess.add(Registries.DATA_COMPONENT_TYPE, DATA_COMPONENT_TYPE);
        // The registries exist now; loading these classes registers their constants into them.
        for (String name : new String[] {"net.minecraft.core.component.DataComponents", "net.minecraft.world.item.Items",
                "net.minecraft.world.level.block.Blocks", "net.minecraft.world.entity.EntityType", "net.minecraft.tags.BlockTags"}) {
            try {
                // Filling is all the set-up; nothing here freezes the registries as the game's
                // bootstrap does.
                Class.forName(name, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Missing registry content class " + name, e);
            }
        }
    }

    private BuiltInRegistries() {
    }

    /** Forces the registries and their content to load. */
    public static void bootStrap() {
    }
}
