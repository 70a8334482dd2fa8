// Stand-in for Bukkit's static server access (optional host, not rebuilt): the services manager and offline players by UUID.
package org.bukkit;

import java.util.UUID;

import org.bukkit.plugin.ServicesManager;

public final class Bukkit {
    private static final ServicesManager SERVICES = new ServicesManager();

    private Bukkit() {}

    public static ServicesManager getServicesManager() {
        return SERVICES;
    }

    public static OfflinePlayer getOfflinePlayer(UUID uuid) {
        return new OfflinePlayer(uuid);
    }
}
