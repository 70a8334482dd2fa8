// Stand-in for Minecraft's DimensionDataStorage (host program, not rebuilt): loads and saves a level's SavedData as gzip NBT files.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    private Path file(String name) { return dataFolder.resolve(name + ".dat"); }

    /** The cached data, else the data read from its file, else a new one (which is kept and saved later). */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        T data;
        Path path = file(name);
        if (Files.exists(path)) {
            try {
                CompoundTag root = NbtIo.readCompressed(path, NbtAccounter.create(104857600L));
                data = factory.deserializer().apply(root.getCompound("data"), registries);
            } catch (IOException error) {
                throw new UncheckedIOException("Could not read saved data " + path, error);
            }
        } else {
            data = factory.constructor().get();
        }
        cache.put(name, data);
        return data;
    }

    /** Writes every dirty saved data to its file (the server calls this on save and stop). */
    public synchronized void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (!data.isDirty()) continue;
            CompoundTag root = new CompoundTag();
            root.put("data", data.save(new CompoundTag(), registries));
            root.putInt("DataVersion", SharedConstants.getCurrentVersion().getDataVersion().getVersion());
            try {
                Files.createDirectories(dataFolder);
                NbtIo.writeCompressed(root, file(entry.getKey()));
            } catch (IOException error) {
                throw new UncheckedIOException("Could not save data " + entry.getKey(), error);
            }
            data.setDirty(false);
        }
    }
}
