// Stand-in for Minecraft's LevelResource (host program, not rebuilt): a path inside the world folder.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String getId() { return id; }

    @Override public String toString() { return "/" + id; }
}
