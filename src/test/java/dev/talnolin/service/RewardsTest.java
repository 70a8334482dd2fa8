/*
 * Checks that a gym reward is kept as a pending receipt while the configured economy cannot pay
 * it. It then checks that /gyms claim pays every part through Vault. Finally, a defender reward
 * queued while the defender is offline is paid into the Pixelmon bank at the next login. Featured
 * and circuit bonuses are turned off so that only the configured initialWin reward reaches Ash,
 * and defenderRewardEveryWins 1 pays the defender on each defence. The helper economy rewrites the
 * setting and reloads before the next command.
 */
package dev.talnolin.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pixelmonmod.pixelmon.api.economy.BankAccountProxy;
import com.viscriptshop.util.ViScriptShopServerUtil;

import dev.talnolin.TestServer;

import java.math.BigDecimal;

import net.milkbowl.vault.economy.Economy;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class RewardsTest {
    private static final String P = "[TalnoLin] ";

    private static void has(String out, String... lines) {
        for (String line : lines) assertTrue(out.contains(line), line + " in:\n" + out);
    }

    /**
     * Swaps the economy backend and reloads, so the next payout uses the new setting.
     */
    private static void economy(TestServer server, String economy) {
        ConfigEdit.edit(server, "settings.json", json -> json.addProperty("economy", economy));
        server.run("/gyms admin reload");
    }

    /**
     * Sums stack sizes for the full item id across the main inventory, so split stacks add up; for
     * example, stacks of 2 and 1 diamonds give 3.
     */
    private static int count(ServerPlayer player, String item) {
        return player.getInventory().items.stream().filter(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(item))
                .mapToInt(stack -> stack.getCount()).sum();
    }

    /**
     * Reads the player's Pixelmon bank balance at once, as a BigDecimal.
     */
    private static BigDecimal bank(ServerPlayer player) {
        return BankAccountProxy.getBankAccountNow(player).getBalance();
    }

    @Test
    void claimPaysEveryPartThroughTheConfiguredEconomyAndLoginClaimsPending() {
        try (TestServer server = TestServer.start()) {
            ConfigEdit.edit(server, "settings.json", json -> {
                ConfigEdit.at(json, "featuredGym").addProperty("enabled", false);
                ConfigEdit.at(json, "dailyCircuit").addProperty("enabled", false);
            });
            ConfigEdit.edit(server, "gyms/boulder.json", json -> {
                json.addProperty("enabled", true);
                ConfigEdit.at(json, "access").addProperty("cooldownSeconds", 0);
                JsonObject rewards = ConfigEdit.at(json, "rewards");
                rewards.addProperty("defenderRewardEveryWins", 1);
                // One reward of every kind: money, a second currency, experience, items, a console
                // command and a chat message, with {player} filled in at payout.
                rewards.add("initialWin", JsonParser.parseString("{\"money\": 1000, \"currencies\": {\"viscriptshop\": 25}, \"experience\": 100,"
                        + " \"items\": [{\"id\": \"minecraft:diamond\", \"count\": 3}], \"commands\": [\"give {player} minecraft:gold_nugget 2\"],"
                        + " \"messages\": [\"&aWell done {player}\"]}"));
            });
            // With no economy the money can't be paid, so the receipt stays pending.
            economy(server, "NONE");
            server.run("login Ash", "/pokegive Ash pikachu lvl:10");
            ServerPlayer ash = server.player("Ash");
            // Before any win the queue is empty, so the claim says so.
            has(server.run("Ash /gyms claim"), "[Ash] " + P + "You have no pending gym rewards.");
            server.run("Ash /gyms", "Ash click 49", "wait 1", "Ash battle win", "wait 1");
            // The whole receipt stays queued; even the experience, which needs no economy, is held
            // back, as the 0 below shows.
            assertEquals(1, GymService.player(ash).pendingRewards.size());
            assertEquals(0, ash.totalExperience);

            economy(server, "VAULT");
            // With Vault the claim pays every part: the give command runs as the console and the
            // message is sent with Ash's name filled in.
            has(server.run("Ash /gyms claim"), "[Ash] " + P + "Claimed 1 pending reward(s).", "[console] Gave 2 [minecraft:gold_nugget] to Ash",
                    "[Ash] Well done Ash");
            Economy vault = Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();
            // The money goes only to Vault; the Pixelmon bank stays at zero.
            assertEquals(1000.0, vault.getBalance(Bukkit.getOfflinePlayer(ash.getUUID())));
            assertEquals(0, bank(ash).signum());
            assertEquals(25, ViScriptShopServerUtil.getMoney(ash));
            assertEquals(100, ash.totalExperience);
            assertEquals(3, count(ash, "minecraft:diamond"));
            assertEquals(2, count(ash, "minecraft:gold_nugget"));
            assertTrue(GymService.player(ash).pendingRewards.isEmpty());

            // A defense milestone (250) queued while Ash is offline is paid into the Pixelmon bank at login.
            economy(server, "AUTO");
            // Ash logs out, and Misty loses to the gym that Ash's win made Ash lead, which queues
            // the defender's 250 for Ash.
            server.run("logout Ash", "login Misty", "/pokegive Misty psyduck lvl:10", "Misty /gyms", "Misty click 49", "wait 1",
                    "Misty battle lose", "wait 1");
            // Ash is offline, so the record is read from the global state by UUID string.
            assertEquals(1, GymService.state().players.get(ash.getUUID().toString()).pendingRewards.size());
            server.run("login Ash");
            // The player is fetched again because the earlier reference dates from before the
            // logout.
            ash = server.player("Ash");
            // compareTo is used so that a differing scale, such as 250 against 250.00, still
            // counts as equal.
            assertEquals(0, new BigDecimal("250").compareTo(bank(ash)));
            assertTrue(GymService.player(ash).pendingRewards.isEmpty());
            assertTrue(server.run("Ash /gyms claim").contains("You have no pending gym rewards."));
        }
    }
}
