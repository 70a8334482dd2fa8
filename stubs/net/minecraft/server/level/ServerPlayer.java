// Stand-in for Minecraft's ServerPlayer (host program, not rebuilt): a connected player; chat, menus and payloads are printed through the server.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.OptionalInt;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private int permissionLevel;
    private int containerCounter;
    private Component menuTitle;
    private BlockPos lookTarget;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        String name = profile.getName();
        this.connection = new ServerGamePacketListenerImpl(
                new Connection(payload -> server.print("[" + name + "] payload " + payload.type().id() + " " + payload)), this);
    }

    @Override public MinecraftServer getServer() { return server; }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    // Permissions and chat

    public void setPermissionLevel(int permissionLevel) { this.permissionLevel = permissionLevel; }

    /**
     * Unlike the game, which looks up the player's operator level on the server, this stub
     * compares against the level given to setPermissionLevel, which starts at 0.
     */
    @Override public boolean hasPermissions(int level) { return permissionLevel >= level; }

    public void sendSystemMessage(Component message) {
        server.print("[" + getGameProfile().getName() + "] " + message.getString());
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, serverLevel(), position(), this, permissionLevel, getGameProfile().getName());
    }

    // Movement

    public void teleportTo(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        lookTarget = null;
        if (target != level()) {
            level().removeEntity(this);
            setPos(x, y, z);
            target.addFreshEntity(this);
        } else {
            setPos(x, y, z);
        }
        setYRot(yRot);
        setXRot(xRot);
    }

    // Looking at blocks

    /** Stand-in: the block the player is looking at (the stand-in server sets it when the player uses or hits a block). */
    public void setLookTarget(BlockPos pos) { lookTarget = pos == null ? null : pos.immutable(); }

    /**
     * The block the player looks at within the distance: the look target when one is set and in reach, otherwise
     * the first non-air block along the player's view direction; a MISS when there is none.
     */
    public HitResult pick(double distance, float partialTicks, boolean hitFluids) {
        Vec3 eye = new Vec3(getX(), getEyeY(), getZ());
        Level level = level();
        if (lookTarget != null) {
            double nx = Math.max(lookTarget.getX(), Math.min(lookTarget.getX() + 1, eye.x));
            double ny = Math.max(lookTarget.getY(), Math.min(lookTarget.getY() + 1, eye.y));
            double nz = Math.max(lookTarget.getZ(), Math.min(lookTarget.getZ() + 1, eye.z));
            BlockState state = level.getBlockState(lookTarget);
            if (eye.distanceToSqr(nx, ny, nz) <= distance * distance && hittable(state, hitFluids)) {
                // A set look target always reports the UP face, at the block's point nearest the
                // eye, whichever side the player actually faces.
                return new BlockHitResult(new Vec3(nx, ny, nz), Direction.UP, lookTarget, false);
            }
        }
        double yaw = Math.toRadians(getYRot()), pitch = Math.toRadians(getXRot());
        double dx = -Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
        BlockPos previous = BlockPos.containing(eye.x, eye.y, eye.z);
        // The game finds the hit with an exact block-by-block clip, while this stub samples the
        // ray every 0.05 blocks, so a ray that only grazes a block's corner can pass it, and the
        // hit point lies just inside the block rather than on its face.
        for (double t = 0.0; t <= distance; t += 0.05) {
            Vec3 at = eye.add(dx * t, dy * t, dz * t);
            BlockPos pos = BlockPos.containing(at.x, at.y, at.z);
            if (hittable(level.getBlockState(pos), hitFluids)) {
                Direction face = pos.getX() != previous.getX() ? (dx > 0 ? Direction.WEST : Direction.EAST)
                        : pos.getY() != previous.getY() ? (dy > 0 ? Direction.DOWN : Direction.UP)
                        : dz > 0 ? Direction.NORTH : Direction.SOUTH;
                return new BlockHitResult(at, face, pos, false);
            }
            previous = pos;
        }
        Vec3 end = eye.add(dx * distance, dy * distance, dz * distance);
        return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end.x, end.y, end.z));
    }

    private static boolean hittable(BlockState state, boolean hitFluids) {
        return !state.isAir() && (state.getFluidState().isEmpty() || hitFluids);
    }

    // Menus

    /** Opens the provider's menu (closing any other), prints it and returns its container id. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        menuTitle = provider.getDisplayName();
        printMenu();
        return OptionalInt.of(containerCounter);
    }

    @Override public void closeContainer() {
        super.closeContainer();
        menuTitle = null;
    }

    /** Stand-in: prints the open menu's title and its non-empty slots (nothing when no menu is open). */
    public void printMenu() {
        if (containerMenu == inventoryMenu) return;
        String name = getGameProfile().getName();
        server.print("[" + name + "] menu \"" + (menuTitle == null ? "" : menuTitle.getString()) + "\"");
        for (Slot slot : containerMenu.slots) {
            ItemStack stack = slot.getItem();
            if (stack.isEmpty()) continue;
            StringBuilder line = new StringBuilder("[").append(name).append("]   slot ").append(slot.index).append(": ")
                    .append(BuiltInRegistries.ITEM.getKey(stack.getItem())).append(" x").append(stack.getCount())
                    .append(" \"").append(stack.getHoverName().getString()).append("\"");
            ItemLore lore = stack.get(DataComponents.LORE);
            if (lore != null) for (Component lineText : lore.lines()) line.append(" | ").append(lineText.getString());
            server.print(line.toString());
        }
    }
}
