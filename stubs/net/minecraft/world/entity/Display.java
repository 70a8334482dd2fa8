// Stand-in for Minecraft's Display entities (host program, not rebuilt): floating displays; ItemDisplay shows one item.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    private String billboard = "fixed";

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    /**
     * Only the billboard mode is written here; Minecraft's Display also saves its transformation,
     * interpolation, brightness, view range, shadow and glow settings.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putString("billboard", billboard);
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("billboard", 8)) billboard = tag.getString("billboard");
    }

    public static class ItemDisplay extends Display {
        private ItemStack itemStack = ItemStack.EMPTY;
        private String itemTransform = "none";

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override protected void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            if (!itemStack.isEmpty()) tag.put("item", itemStack.save(registryAccess()));
            tag.putString("item_display", itemTransform);
        }

        @Override protected void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            itemStack = tag.contains("item", 10) ? ItemStack.parseOptional(registryAccess(), tag.getCompound("item")) : ItemStack.EMPTY;
            if (tag.contains("item_display", 8)) itemTransform = tag.getString("item_display");
        }
    }
}
