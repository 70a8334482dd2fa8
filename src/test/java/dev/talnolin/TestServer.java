package dev.talnolin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;

/**
 * Starts the stand-in server the way Main does and reads what it prints. The run folder is one per JVM (each test
 * class runs in its own), because the mod reads its config folder once; a second start is a restart on it.
 */
public final class TestServer implements AutoCloseable {
    private static Path runDir;
    public final Path dir;
    public final Main main;

    private TestServer(Path dir) {
        this.dir = dir;
        this.main = Main.start(dir);
    }

    public static synchronized TestServer start() {
        try {
            if (runDir == null) runDir = Files.createTempDirectory("talnolin");
            return new TestServer(runDir);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Runs the lines and returns everything printed while they ran. */
    public String run(String... lines) {
        int from = main.server.log.size();
        for (String line : lines) main.run(line);
        synchronized (main.server.log) {
            return String.join("\n", main.server.log.subList(from, main.server.log.size()));
        }
    }

    public ServerPlayer player(String name) {
        return main.server.getPlayerList().getPlayerByName(name);
    }

    public Path config(String file) {
        return dir.resolve("config/TalnoLin").resolve(file);
    }

    public List<String> log() {
        return main.server.log;
    }

    @Override
    public void close() {
        main.stop();
    }
}
