// Stand-in for Minecraft's LivingEntity (host program, not rebuilt): an entity with held items.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public ItemStack getMainHandItem() { return ItemStack.EMPTY; }
}
