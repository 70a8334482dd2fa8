// Stand-in for Minecraft's EntityType (host program, not rebuilt): an entity kind with its id and box size, registered in BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /** Players join with their profile; the type makes none. */
    public static final EntityType<Player> PLAYER = new EntityType<>(ResourceLocation.withDefaultNamespace("player"), (type, level) -> null, 0.6F, 1.8F);
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = new EntityType<>(ResourceLocation.withDefaultNamespace("item_display"), Display.ItemDisplay::new, 0.0F, 0.0F);
    public static final EntityType<ItemEntity> ITEM = new EntityType<>(ResourceLocation.withDefaultNamespace("item"),
            (type, level) -> new ItemEntity(level, 0, 0, 0, ItemStack.EMPTY), 0.25F, 0.25F);

    private final ResourceLocation id;
    private final EntityFactory<T> factory;
    private final float width;
    private final float height;

    /** Stand-in: makes the type and registers it in BuiltInRegistries.ENTITY_TYPE (Pixelmon makes its NPC type this way). */
    public EntityType(ResourceLocation id, EntityFactory<T> factory, float width, float height) {
        this.id = id;
        this.factory = factory;
        this.width = width;
        this.height = height;
        BuiltInRegistries.ENTITY_TYPE.register(id, this);
    }

    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    /** A new entity of this type in the level (how a saved entity is made again before it is loaded), or null. */
    public T create(Level level) { return factory.create(this, level); }

    public float getWidth() { return width; }

    public float getHeight() { return height; }

    @Override public String toString() { return id.toString(); }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
