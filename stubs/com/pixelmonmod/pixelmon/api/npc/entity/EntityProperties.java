// Stand-in for Pixelmon's EntityProperties (host program, not rebuilt): an NPC's flags (invulnerable, immovable, nameplate, title).
package com.pixelmonmod.pixelmon.api.npc.entity;

import net.minecraft.network.chat.Component;

public final class EntityProperties {
    public final boolean invulnerable;
    public final boolean immovable;
    public final boolean pushable;
    public final boolean nameplate;
    public final Component title;

    private EntityProperties(Builder builder) {
        this.invulnerable = builder.invulnerable;
        this.immovable = builder.immovable;
        this.pushable = builder.pushable;
        this.nameplate = builder.nameplate;
        this.title = builder.title;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean invulnerable;
        private boolean immovable;
        private boolean pushable = true;
        private boolean nameplate = true;
        private Component title;

        public Builder invulnerable() { invulnerable = true; return this; }

        public Builder immovable() { immovable = true; return this; }

        public Builder notPushable() { pushable = false; return this; }

        public Builder nameplate() { nameplate = true; return this; }

        public Builder noNameplate() { nameplate = false; return this; }

        public Builder title(Component title) { this.title = title; return this; }

        public EntityProperties build() { return new EntityProperties(this); }
    }
}
