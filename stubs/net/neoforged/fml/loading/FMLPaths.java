// Stand-in for NeoForge's FMLPaths (host program, not rebuilt): the game folder and its config folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    // The game folder is the working directory until the host sets it. Set it before any class that caches a
    // path (ConfigManager keeps FMLPaths.CONFIGDIR in a static final) is loaded.
    private static volatile Path root = Path.of("").toAbsolutePath();

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return relative.isEmpty() ? root : root.resolve(relative);
    }

    /** Called by the stand-in server and tests: GAMEDIR becomes gameDir, CONFIGDIR gameDir/config. */
    public static void setRoot(Path gameDir) {
        root = gameDir.toAbsolutePath();
    }
}
