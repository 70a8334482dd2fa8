// Stand-in for Minecraft's SharedConstants (host program, not rebuilt): the version of the stood-in game, 1.21.1.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public final class SharedConstants {
    private static final WorldVersion CURRENT = new WorldVersion() {
        private final DataVersion dataVersion = new DataVersion(3955);

        @Override
        public DataVersion getDataVersion() {
            return dataVersion;
        }
    };

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
