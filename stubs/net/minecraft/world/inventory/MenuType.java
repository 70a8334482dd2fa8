// Stand-in for Minecraft's MenuType (host program, not rebuilt): the kind of screen a menu uses.
package net.minecraft.world.inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<AbstractContainerMenu> GENERIC_9x6 = new MenuType<>("generic_9x6");

    private final String name;

    private MenuType(String name) {
        this.name = name;
    }

    @Override public String toString() { return "minecraft:" + name; }
}
