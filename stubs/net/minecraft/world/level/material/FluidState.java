// Stand-in for Minecraft's FluidState (host program, not rebuilt): the fluid a block state holds (none, water or lava).
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState("empty");
    public static final FluidState WATER = new FluidState("water");
    public static final FluidState LAVA = new FluidState("lava");

    private final String fluid;

    private FluidState(String fluid) {
        this.fluid = fluid;
    }

    public boolean isEmpty() { return this == EMPTY; }

    @Override public String toString() { return "FluidState{minecraft:" + fluid + "}"; }
}
