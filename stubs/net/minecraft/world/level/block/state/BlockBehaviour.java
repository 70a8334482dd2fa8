// Stand-in for Minecraft's BlockBehaviour (host program, not rebuilt): the physical settings of a block.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() { return properties; }

    public static class Properties {
        public boolean hasCollision = true;
        public boolean replaceable;
        public boolean isAir;

        public static Properties of() { return new Properties(); }

        public Properties noCollission() {
            hasCollision = false;
            return this;
        }

        public Properties replaceable() {
            replaceable = true;
            return this;
        }

        /**
         * In Minecraft air() only sets the air flag; this stub also clears collision and sets
         * replaceable.
         */
        public Properties air() {
            isAir = true;
            hasCollision = false;
            replaceable = true;
            return this;
        }
    }
}
