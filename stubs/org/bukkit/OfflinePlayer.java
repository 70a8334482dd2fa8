// Stand-in for Bukkit's OfflinePlayer (optional host, not rebuilt): a player known by UUID.
package org.bukkit;

import java.util.UUID;

public final class OfflinePlayer {
    private final UUID uuid;

    OfflinePlayer(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUniqueId() {
        return uuid;
    }
}
