/*
 * Persists the list of structure placements as world saved data, storing each placement as its own
 * JSON string in an NBT list and reading either that list form or an older single-array string
 * form.
 */
package dev.talnolin.world;

import dev.talnolin.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;

public final class StructureWorldState extends SavedData {
    /**
     * The null third argument attaches no data fixer type.
     */
    public static final Factory<StructureWorldState> FACTORY = new Factory<>(
            StructureWorldState::new, StructureWorldState::load, null);

    public List<Placement> placements = new ArrayList<>();

    static StructureWorldState load(CompoundTag tag, HolderLookup.Provider registries) {
        StructureWorldState state = new StructureWorldState();
        if (tag.contains("placements", Tag.TAG_LIST)) {
            // Elements are read as string tags, the form save writes.
            ListTag placementTags = tag.getList("placements", Tag.TAG_STRING);
            for (int i = 0; i < placementTags.size(); i++) {
                state.placements.add(ConfigManager.GSON.fromJson(
                        placementTags.getString(i), Placement.class));
            }
        } else if (tag.contains("placements", Tag.TAG_STRING)) {
            // older saves stored all placements as one JSON array string
            Placement[] legacy = ConfigManager.GSON.fromJson(
                    tag.getString("placements"), Placement[].class);
            // Wrapped in an ArrayList so the list stays mutable like the default one; List.of
            // rejects null elements, so a JSON null inside the array throws here.
            if (legacy != null) {
                state.placements = new ArrayList<>(List.of(legacy));
            }
        }
        return state;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag placementTags = new ListTag();
        for (Placement placement : placements) {
            placementTags.add(StringTag.valueOf(ConfigManager.GSON.toJson(placement)));
        }
        // Always writes the list form under the same key, so a legacy string is replaced on the
        // next save.
        tag.put("placements", placementTags);
        return tag;
    }

    public static final class Placement {
        public String id;
        public String template;
        public String dimension;
        /**
         * These initial values stay in place when Gson reads JSON that omits the fields.
         */
        public String gymId = "";
        public String npcUuid = "";
        public String status = "PLACING";
        public int x;
        public int y;
        public int z;
        public int width;
        public int height;
        public int depth;
        public int rotation;
        public int cursor;
        public long seed;
        public long createdAt;
        public boolean automatic;
        public boolean hasLeader;
        public int leaderChunkX;
        public int leaderChunkZ;
    }
}
