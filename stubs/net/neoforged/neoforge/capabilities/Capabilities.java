// Stand-in for NeoForge's Capabilities (host program, not rebuilt): the item-handler capability of container blocks.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

public final class Capabilities {
    private Capabilities() {
    }

    public static final class ItemHandler {
        /** Every block entity that is a Container has an item handler over it, from any side. */
        public static final BlockCapability<IItemHandler, Direction> BLOCK = new BlockCapability<>(
                ResourceLocation.fromNamespaceAndPath("neoforge", "item_handler"),
                (blockEntity, side) -> blockEntity instanceof Container container ? new InvWrapper(container) : null);

        private ItemHandler() {
        }
    }
}
