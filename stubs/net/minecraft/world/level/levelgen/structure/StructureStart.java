// Stand-in for Minecraft's StructureStart (host program, not rebuilt): one generated structure's pieces; INVALID_START when there is none.
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, null);

    private final Structure structure;
    private final BoundingBox box;

    public StructureStart(Structure structure, BoundingBox box) {
        this.structure = structure;
        this.box = box;
    }

    public boolean isValid() { return structure != null && box != null; }
}
