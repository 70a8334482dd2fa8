// Stand-in for Minecraft's StructureManager (host program, not rebuilt): structure lookups for a level; the flat stand-in world has no vanilla structures.
package net.minecraft.world.level;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    /** The structures whose references cover the position, with the chunks of their starts. None in a flat world. */
    public Map<Structure, Set<Long>> getAllStructuresAt(BlockPos pos) {
        return Map.of();
    }

    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        return StructureStart.INVALID_START;
    }
}
