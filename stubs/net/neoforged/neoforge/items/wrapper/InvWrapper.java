// Stand-in for NeoForge's InvWrapper (host program, not rebuilt): the IItemHandler over a Minecraft Container.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.Container;
import net.neoforged.neoforge.items.IItemHandler;

public class InvWrapper implements IItemHandler {
    private final Container container;

    public InvWrapper(Container container) {
        this.container = container;
    }

    @Override
    public String toString() {
        return "InvWrapper[" + container + "]";
    }
}
