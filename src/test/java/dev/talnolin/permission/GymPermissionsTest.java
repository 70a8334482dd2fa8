/*
 * Checks which permission nodes players, operators, the console and a level-2 Rcon source pass.
 * Player nodes such as OPEN and CLAIM pass for an ordinary player, and admin nodes pass only at
 * the admin level.
 */
package dev.talnolin.permission;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talnolin.TestServer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class GymPermissionsTest {
    @Test
    void playerNodesAreOpenAndAdminNodesNeedTheAdminLevel() {
        try (TestServer server = TestServer.start()) {
            server.run("login Ash", "login Brock op");
            ServerPlayer ash = server.player("Ash");
            assertTrue(GymPermissions.has(ash, GymPermissions.OPEN));
            assertTrue(GymPermissions.has(ash.createCommandSourceStack(), GymPermissions.CLAIM));
            assertFalse(GymPermissions.has(ash, GymPermissions.ADMIN));
            assertFalse(GymPermissions.has(ash.createCommandSourceStack(), GymPermissions.RELOAD));
            // adminPermissionLevel is 3 by default.
            ash.setPermissionLevel(3);
            assertTrue(GymPermissions.has(ash, GymPermissions.STRUCTURE));
            assertTrue(GymPermissions.has(server.player("Brock"), GymPermissions.LOOT));

            var console = server.main.server.createCommandSourceStack();
            assertTrue(GymPermissions.has(console, GymPermissions.ADMIN));
            // A source at permission level 2, below the default admin level 3, passes the player
            // node TOP but not RESET.
            var rcon = new CommandSourceStack(server.main.server, server.main.server.overworld(), Vec3.ZERO, null, 2, "Rcon");
            assertTrue(GymPermissions.has(rcon, GymPermissions.TOP));
            assertFalse(GymPermissions.has(rcon, GymPermissions.RESET));
        }
    }
}
