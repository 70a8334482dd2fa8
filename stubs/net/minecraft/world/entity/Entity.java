// Stand-in for Minecraft's Entity (host program, not rebuilt): id, position, rotation, flags and NeoForge persistent data, kept in a Level.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final EntityType<?> type;
    private Level level;
    protected UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    public float fallDistance;
    protected final RandomSource random = RandomSource.create(System.nanoTime() ^ uuid.getLeastSignificantBits());
    private RemovalReason removalReason;
    private boolean addedToLevel;
    private boolean invisible;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean customNameVisible;
    private Component customName;
    private CompoundTag persistentData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }

    public RegistryAccess registryAccess() { return level.registryAccess(); }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public RandomSource getRandom() { return random; }

    // Position and rotation

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    /**
     * Eyes sit at 0.9 of the type's height, so a 1.8-high box gives 1.62; Minecraft takes eye
     * height from the entity's dimensions, 0.85 of the height unless the type sets its own.
     */
    public double getEyeY() { return y + type.getHeight() * 0.9; }

    public Vec3 position() { return new Vec3(x, y, z); }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) { this.xRot = xRot; }

    public AABB getBoundingBox() {
        double half = type.getWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + type.getHeight(), z + half);
    }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }

    /** Nothing rides anything in the stand-in world, so there is no vehicle to leave. */
    public void stopRiding() {
    }

    // Life cycle

    public void discard() { remove(RemovalReason.DISCARDED); }

    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        if (level != null) level.removeEntity(this);
    }

    public boolean isRemoved() { return removalReason != null; }

    public boolean isAlive() { return !isRemoved(); }

    /** NeoForge extension: true while the entity is in a level's entity list. */
    public boolean isAddedToLevel() { return addedToLevel; }

    public void onAddedToLevel() { addedToLevel = true; }

    public void onRemovedFromLevel() { addedToLevel = false; }

    public boolean hasPermissions(int level) { return false; }

    // Flags and names

    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    public void setCustomName(Component name) { customName = name; }

    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }

    /**
     * Without a custom name this gives the type's registry path as plain text, for example
     * "item_display"; Minecraft gives the type's translatable description instead.
     */
    public Component getName() {
        return customName != null ? customName : Component.literal(EntityType.getKey(type).getPath());
    }

    /** NeoForge extension: a live tag saved with the entity under "NeoForgeData". */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // NBT

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Only position, rotation, fall distance, a few flags, the name and NeoForge data are
        // written; Minecraft's Entity also saves motion, fire, air, ground state, tags and
        // passengers.
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(x));
        pos.add(DoubleTag.valueOf(y));
        pos.add(DoubleTag.valueOf(z));
        tag.put("Pos", pos);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rotation);
        tag.putFloat("FallDistance", fallDistance);
        tag.putBoolean("Invulnerable", invulnerable);
        // The UUID is written as a string, and load accepts only a string; Minecraft stores it as
        // an array of four ints.
        tag.putString("UUID", uuid.toString());
        // The custom name is kept as plain text, so styling is lost; Minecraft writes it as
        // serialised text component JSON.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (invisible) tag.putBoolean("Invisible", true);
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", 6);
        if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        ListTag rotation = tag.getList("Rotation", 5);
        if (rotation.size() == 2) {
            yRot = rotation.getFloat(0);
            xRot = rotation.getFloat(1);
        }
        fallDistance = tag.getFloat("FallDistance");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.contains("UUID", 8)) uuid = UUID.fromString(tag.getString("UUID"));
        customName = tag.contains("CustomName", 8) ? Component.literal(tag.getString("CustomName")) : null;
        customNameVisible = tag.getBoolean("CustomNameVisible");
        noGravity = tag.getBoolean("NoGravity");
        invisible = tag.getBoolean("Invisible");
        if (tag.contains("NeoForgeData", 10)) persistentData = tag.getCompound("NeoForgeData").copy();
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + uuid + ", l='"
                + (level == null ? "~NULL~" : level.dimension().location()) + "', x=" + x + ", y=" + y + ", z=" + z + "]";
    }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }
}
