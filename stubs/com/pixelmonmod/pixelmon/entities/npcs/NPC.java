// Stand-in for Pixelmon's NPC entity (host program, not rebuilt): a trainer NPC with a name, look, properties, its own party, and optional tracking.
package com.pixelmonmod.pixelmon.entities.npcs;

import com.pixelmonmod.pixelmon.api.behaviour.impl.LookAtNearbyBehaviourProvider;
import com.pixelmonmod.pixelmon.api.entity.npc.NPCTracker;
import com.pixelmonmod.pixelmon.api.model.RenderingHandler;
import com.pixelmonmod.pixelmon.api.npc.entity.EntityProperties;
import com.pixelmonmod.pixelmon.api.storage.PartyStorage;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class NPC extends Entity {
    private static final EntityType<NPC> TYPE = new EntityType<>(ResourceLocation.fromNamespaceAndPath("pixelmon", "npc"),
            (type, level) -> new NPC(level), 0.6F, 1.8F);

    private final PartyStorage party = new PartyStorage(this);
    /**
     * The rendering handler, AI provider and interaction flag are stored but never read in this
     * stub, unlike Pixelmon, where they drive the NPC's look, behaviour and response to players.
     */
    private RenderingHandler renderingHandler;
    private EntityProperties properties;
    private LookAtNearbyBehaviourProvider aiProvider;
    private boolean interactions = true;

    public NPC(Level level) {
        super(TYPE, level);
    }

    public static Builder builder() {
        return new Builder();
    }

    public PartyStorage getParty() {
        return party;
    }

    /** Records this NPC (its level and position) in the NPC tracker. */
    public void track() {
        NPCTracker.track(this);
    }

    public static final class Builder {
        private UUID uuid;
        private Component name;
        private RenderingHandler renderingHandler;
        private boolean interactions = true;
        private EntityProperties properties = EntityProperties.builder().build();
        private double x;
        private double y;
        private double z;
        private LookAtNearbyBehaviourProvider aiProvider;
        private boolean track;

        public Builder uuid(UUID uuid) { this.uuid = uuid; return this; }

        public Builder name(Component name) { this.name = name; return this; }

        public Builder renderingHandler(RenderingHandler handler) { renderingHandler = handler; return this; }

        public Builder noInteractions() { interactions = false; return this; }

        public Builder properties(EntityProperties properties) { this.properties = properties; return this; }

        public Builder position(double x, double y, double z) { this.x = x; this.y = y; this.z = z; return this; }

        public Builder aiProvider(LookAtNearbyBehaviourProvider provider) { aiProvider = provider; return this; }

        public Builder track() { track = true; return this; }

        public Builder noTracking() { track = false; return this; }

        /** Makes the NPC for the level (the caller adds it to the level); a tracked one is recorded in the tracker. */
        public NPC build(ServerLevel level) {
            NPC npc = new NPC(level);
            if (uuid != null) npc.setUUID(uuid);
            npc.setPos(x, y, z);
            if (name != null) npc.setCustomName(name);
            npc.setCustomNameVisible(properties.nameplate);
            npc.setInvulnerable(properties.invulnerable);
            npc.renderingHandler = renderingHandler;
            npc.properties = properties;
            npc.aiProvider = aiProvider;
            npc.interactions = interactions;
            if (track) npc.track();
            return npc;
        }
    }
}
