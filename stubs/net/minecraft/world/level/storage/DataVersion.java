// Stand-in for Minecraft's DataVersion (host program, not rebuilt): the save-format version number of a game version.
package net.minecraft.world.level.storage;

public class DataVersion {
    private final int version;

    public DataVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}
