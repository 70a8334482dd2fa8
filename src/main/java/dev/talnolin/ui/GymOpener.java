/*
 * Chooses how a player sees the gym interface. Permission and enabled checks come first. If the
 * client UI is preferred and the player has a registered client plus the client permission, the
 * client payload is sent. Otherwise the chest menu opens, but only if the config allows the
 * fallback and the player holds the chest permission. openClient can also be called on its own and
 * returns whether it sent the payload.
 */
package dev.talnolin.ui;

import dev.talnolin.config.ConfigManager;
import dev.talnolin.network.GymPayloadFactory;
import dev.talnolin.permission.GymPermissions;
import dev.talnolin.service.GymService;
import dev.talnolin.util.Text;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;

public final class GymOpener {
    public void open(ServerPlayer player) {
        if (!GymPermissions.has(player, GymPermissions.OPEN)) {
            player.sendSystemMessage(ConfigManager.messages().prefixed(ConfigManager.messages().noPermission, Map.of()));
            return;
        }
        if (!ConfigManager.global().enabled) {
            player.sendSystemMessage(ConfigManager.messages().prefixed(ConfigManager.messages().disabled, Map.of()));
            return;
        }
        if (ConfigManager.global().preferClientUi && GymService.clients().has(player.getUUID()) && GymPermissions.has(player, GymPermissions.CLIENT)) {
            openClient(player);
            return;
        }
        // This point is reached only when the client path was not taken, and either config flag
        // shuts out the chest menu.
        if (ConfigManager.global().requireClientUi || !ConfigManager.global().allowChestFallback) {
            player.sendSystemMessage(ConfigManager.messages().prefixed("&cThe optional TalnoLin client is required by this server.", Map.of()));
            return;
        }
        if (!GymPermissions.has(player, GymPermissions.CHEST)) {
            player.sendSystemMessage(ConfigManager.messages().prefixed(ConfigManager.messages().noPermission, Map.of()));
            return;
        }
        player.openMenu(new SimpleMenuProvider((containerId, inventory, ignored) -> new FallbackGymMenu(containerId, inventory), Text.parse("<gradient:#9D6CFF:#5DEBFF>TalnoLin</gradient> &8• &7Gym Network")));
    }

    public boolean openClient(ServerPlayer player) {
        if (GymService.clients().has(player.getUUID()) && GymPermissions.has(player, GymPermissions.CLIENT)) {
            // Any open container is closed before the payload is sent, so the client screen does
            // not open on top of a server menu.
            player.closeContainer();
            GymPayloadFactory.send(player, true);
            return true;
        }
        // Returns false without sending anything or messaging the player, so callers must handle
        // the refusal themselves.
        return false;
    }
}
