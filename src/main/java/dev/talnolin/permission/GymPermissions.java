/*
 * Defines seventeen boolean permission nodes in two tiers and the checks that read them. The eight
 * player nodes are granted to everyone by default, and the nine admin nodes by default need the
 * vanilla permission level set in adminPermissionLevel. has() asks PermissionAPI first. If that
 * call throws, has() falls back to the same split, using DEFAULT membership or the admin level.
 * Sources that are not players are checked only through vanilla permission levels. nodes() returns
 * the full list.
 */
package dev.talnolin.permission;

import dev.talnolin.TalnoLin;
import dev.talnolin.config.ConfigManager;

import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

/** TalnoLin permission nodes, checked through NeoForge's PermissionAPI. */
public final class GymPermissions {
    /**
     * Each player node is built by player(), whose default resolver always grants it. Each one is
     * also in DEFAULT, so the fallback paths grant it as well.
     */
    public static final PermissionNode<Boolean> OPEN = player("open", "Open the gym browser");
    public static final PermissionNode<Boolean> CHALLENGE = player("challenge", "Challenge configured gyms");
    public static final PermissionNode<Boolean> INFO = player("info", "View gym status and teams");
    public static final PermissionNode<Boolean> TOP = player("top", "View gym rankings");
    public static final PermissionNode<Boolean> CLAIM = player("claim", "Claim pending defense rewards");
    public static final PermissionNode<Boolean> WARP = player("warp", "Warp to configured gym destinations");
    public static final PermissionNode<Boolean> CHEST = player("chest", "Use the vanilla chest interface");
    public static final PermissionNode<Boolean> CLIENT = player("client", "Use the optional animated interface");

    /**
     * Admin nodes compare against adminPermissionLevel, which is read from ConfigManager.global()
     * at check time. A config reload therefore takes effect without rebuilding any node.
     */
    public static final PermissionNode<Boolean> ADMIN = admin("admin", "Use TalnoLin administrative commands");
    public static final PermissionNode<Boolean> RELOAD = admin("reload", "Reload TalnoLin configuration");
    public static final PermissionNode<Boolean> CREATE = admin("create", "Create gyms and capture initial teams");
    public static final PermissionNode<Boolean> NPC = admin("npc", "Place, spawn, and remove gym NPCs");
    public static final PermissionNode<Boolean> RESET = admin("reset", "Reset gym succession state");
    public static final PermissionNode<Boolean> REWARD = admin("reward", "Edit gym money rewards");
    public static final PermissionNode<Boolean> WARP_ADMIN = admin("warp_admin", "Set and clear gym warp destinations");
    public static final PermissionNode<Boolean> STRUCTURE = admin("structure", "Capture, place, generate, and undo gym structures");
    public static final PermissionNode<Boolean> LOOT = admin("loot", "Create, preview, and bind gym loot tables");

    /**
     * Every node declared above must appear here, because nodes() returns only this list.
     */
    private static final List<PermissionNode<?>> ALL = List.of(OPEN, CHALLENGE, INFO, TOP, CLAIM, WARP, CHEST, CLIENT,
            ADMIN, RELOAD, CREATE, NPC, RESET, REWARD, WARP_ADMIN, STRUCTURE, LOOT);
    /**
     * Drives both fallbacks in has(): members pass outright, and everything else needs the admin
     * level. Keep this set in step with which nodes are built by player() and which by admin().
     */
    private static final Set<PermissionNode<Boolean>> DEFAULT = Set.of(OPEN, CHALLENGE, INFO, TOP, CLAIM, WARP, CHEST,
            CLIENT);

    private GymPermissions() {
    }

    public static Iterable<PermissionNode<?>> nodes() {
        return ALL;
    }

    /**
     * Any RuntimeException from PermissionAPI is swallowed and replaced by the built-in rule. For
     * example, RELOAD is granted to a player at level 2 when adminPermissionLevel is 2, and OPEN
     * is granted to anyone.
     */
    public static boolean has(ServerPlayer player, PermissionNode<Boolean> node) {
        try {
            return PermissionAPI.getPermission(player, node);
        } catch (RuntimeException ignored) {
            return DEFAULT.contains(node) || player.hasPermissions(ConfigManager.global().adminPermissionLevel);
        }
    }

    /**
     * Player sources go through the player overload, so permission handlers apply to them. Other
     * sources need level 0 for default nodes and the admin level for the rest.
     */
    public static boolean has(CommandSourceStack source, PermissionNode<Boolean> node) {
        return source.getEntity() instanceof ServerPlayer player
                ? has(player, node)
                : source.hasPermission(DEFAULT.contains(node) ? 0 : ConfigManager.global().adminPermissionLevel);
    }

    /**
     * The default resolver ignores the player and context and always returns true.
     */
    private static PermissionNode<Boolean> player(String id, String description) {
        // Node name is "talnolin." plus the id, e.g. "talnolin.warp_admin", under the
        // "stellar_gyms" owner.
        PermissionNode<Boolean> node = new PermissionNode<>(TalnoLin.MODID, "talnolin." + id,
                PermissionTypes.BOOLEAN, (player, uuid, context) -> true);
        // The display name is "TalnoLin " plus the id, with the given description.
        node.setInformation(Component.literal("TalnoLin " + id), Component.literal(description));
        return node;
    }

    private static PermissionNode<Boolean> admin(String id, String description) {
        PermissionNode<Boolean> node = new PermissionNode<>(TalnoLin.MODID, "talnolin." + id,
                PermissionTypes.BOOLEAN,
                (player, uuid, context) -> player != null && player.hasPermissions(ConfigManager.global().adminPermissionLevel));
        node.setInformation(Component.literal("TalnoLin " + id), Component.literal(description));
        return node;
    }
}
