// Stand-in for Minecraft's WorldVersion (host program, not rebuilt): the running game version.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public interface WorldVersion {
    DataVersion getDataVersion();
}
