// Stand-in for Pixelmon's NPCTracker (host program, not rebuilt): the tracked NPCs by UUID; an NPC that was removed from its world, or whose server stopped, is no longer tracked.
package com.pixelmonmod.pixelmon.api.entity.npc;

import com.pixelmonmod.pixelmon.entities.npcs.NPC;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class NPCTracker {
    private static final Map<UUID, StoredEntity<NPC>> TRACKED = new ConcurrentHashMap<>();

    static {
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class,
                event -> TRACKED.values().removeIf(stored -> stored.entity.getServer() == event.getServer()));
    }

    private NPCTracker() {}

    public static void track(NPC npc) {
        TRACKED.put(npc.getUUID(), new StoredEntity<>(NPC.class, npc));
    }

    /** The tracked NPC with this UUID, or null. */
    public static StoredEntity<NPC> find(UUID uuid) {
        StoredEntity<NPC> stored = TRACKED.get(uuid);
        if (stored != null && stored.entity.isRemoved()) {
            TRACKED.remove(uuid, stored);
            return null;
        }
        return stored;
    }
}
