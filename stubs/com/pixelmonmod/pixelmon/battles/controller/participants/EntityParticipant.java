// Stand-in for Pixelmon's EntityParticipant (host program, not rebuilt): an NPC trainer fighting with the party in its storage.
package com.pixelmonmod.pixelmon.battles.controller.participants;

import com.pixelmonmod.pixelmon.api.storage.PartyStorage;
import com.pixelmonmod.pixelmon.battles.controller.ai.BattleAI;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public class EntityParticipant extends BattleParticipant {
    public final PartyStorage storage;
    public final ResourceKey<BattleAI> aiMode;
    /**
     * The mega and dynamax flags are stored but never read in this stub, unlike Pixelmon, where
     * they decide whether the NPC may mega evolve or dynamax.
     */
    public final boolean canMega;
    public final boolean canDynamax;

    private EntityParticipant(Builder builder) {
        super(builder.entity, builder.storage == null ? List.of() : builder.storage.getTeam());
        this.storage = builder.storage;
        this.aiMode = builder.aiMode;
        this.canMega = builder.canMega;
        this.canDynamax = builder.canDynamax;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Entity entity;
        private PartyStorage storage;
        private ResourceKey<BattleAI> aiMode = BattleAI.RANDOM;
        private boolean canMega;
        private boolean canDynamax;

        public Builder entity(Entity entity) { this.entity = entity; return this; }

        public Builder storage(PartyStorage storage) { this.storage = storage; return this; }

        public Builder aiMode(ResourceKey<BattleAI> aiMode) { this.aiMode = aiMode; return this; }

        public Builder canMega(boolean canMega) { this.canMega = canMega; return this; }

        public Builder canDynamax(boolean canDynamax) { this.canDynamax = canDynamax; return this; }

        /** Needs an entity and a storage. */
        public EntityParticipant build() {
            if (entity == null || storage == null) throw new IllegalStateException("An entity participant needs an entity and a party storage");
            return new EntityParticipant(this);
        }
    }
}
