// Stand-in for Pixelmon's StoredEntity (host program, not rebuilt): a tracked entity's UUID, dimension and last known position.
package com.pixelmonmod.pixelmon.api.entity.npc;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class StoredEntity<T extends Entity> {
    private final Class<T> type;
    private final UUID uuid;
    private ResourceKey<Level> world;
    private BlockPos lastPosition;
    final T entity;

    StoredEntity(Class<T> type, T entity) {
        this.type = type;
        this.entity = entity;
        this.uuid = entity.getUUID();
        this.world = entity.level().dimension();
        this.lastPosition = entity.blockPosition();
    }

    /** The live entity in that level, or null when it is not there; a found entity refreshes the stored position. */
    public T findEntity(ServerLevel level) {
        Entity found = level.getEntity(uuid);
        if (!type.isInstance(found) || found.isRemoved()) return null;
        world = level.dimension();
        lastPosition = found.blockPosition();
        return type.cast(found);
    }

    public ResourceKey<Level> world() {
        return world;
    }

    public BlockPos lastPosition() {
        return lastPosition;
    }
}
