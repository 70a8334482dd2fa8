// Stand-in for Minecraft's DataComponents (host program, not rebuilt): the item data components the code uses.
package net.minecraft.core.component;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public final class DataComponents {
    /**
     * Any tag that is not a compound decodes to empty custom data here, where Minecraft reports a
     * decode error.
     */
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
            data -> data.copyTag(), tag -> CustomData.of(tag instanceof CompoundTag c ? c : new CompoundTag()));
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            DataComponents::text, DataComponents::text);
    public static final DataComponentType<ItemLore> LORE = register("lore", lore -> {
        ListTag list = new ListTag();
        for (Component line : lore.lines()) list.add(text(line));
        return list;
    }, tag -> {
        List<Component> lines = new ArrayList<>();
        if (tag instanceof ListTag list) for (Tag line : list) lines.add(text(line));
        return new ItemLore(lines);
    });
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override",
            ByteTag::valueOf, tag -> tag instanceof NumericTag n && n.getAsByte() != 0);

    private DataComponents() {
    }

    private static Tag text(Component component) {
        return StringTag.valueOf(Component.Serializer.toJson(component));
    }

    private static Component text(Tag tag) {
        return Component.Serializer.fromJson(tag.getAsString());
    }

    private static <T> DataComponentType<T> register(String name, Function<T, Tag> encoder, Function<Tag, T> decoder) {
        DataComponentType<T> type = new DataComponentType<>(encoder, decoder);
        BuiltInRegistries.DATA_COMPONENT_TYPE.register(ResourceLocation.withDefaultNamespace(name), type);
        return type;
    }
}
