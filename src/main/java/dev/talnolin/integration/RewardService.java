/*
 * Pays out a gym reward bundle to a player: economy money, optional ViScriptShop currency,
 * experience, items, console commands and messages. Every check that can refuse the reward runs
 * before anything is deposited. Once money has been deposited, the method returns true even if
 * later steps are skipped or logged. Placeholders in commands and messages are filled from values
 * restricted to a narrow character set.
 */
package dev.talnolin.integration;

import dev.talnolin.TalnoLin;
import dev.talnolin.config.ConfigManager;
import dev.talnolin.config.RewardBundle;
import dev.talnolin.util.Text;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class RewardService
{
    private RewardService() {}

    public static boolean grant(ServerPlayer player,
        RewardBundle raw,
        String gym,
        String leader)
    {
        // A null bundle is treated as an empty default.
        RewardBundle reward = raw == null ? new RewardBundle() : raw.copy().normalize();
        BigDecimal viScriptMoney = reward.currency(RewardBundle.VISCRIPT_SHOP_CURRENCY);
        boolean viScriptReady = ViScriptShopBridge.canDeposit(player, viScriptMoney);
        // Both configurable refusals are checked before any deposit, so a false return here leaves
        // the player unchanged.
        if (!EconomyService.canDeposit(reward.money) && ConfigManager.global().failRewardIfEconomyUnavailable) return false;
        if (!viScriptReady && ConfigManager.global().failRewardIfOptionalCurrencyUnavailable) return false;
        // A failed deposit refuses the reward only when there was positive money to pay.
        if (!EconomyService.deposit(player, reward.money) && reward.money.signum() > 0) return false;
        if (viScriptMoney.signum() > 0 && viScriptReady
            && !ViScriptShopBridge.deposit(player, viScriptMoney))
        {
            // A failure after a successful preflight is only logged; the reward still counts as granted.
            TalnoLin.LOGGER.error("A preflighted ViScriptShop reward failed for {} at gym {}; consuming the at-most-once receipt",
                player.getUUID(), gym);
        }
        else if (viScriptMoney.signum() > 0 && !viScriptReady)
        {
            // Reached when the optional currency is unavailable but the config does not require
            // it; the rest of the reward is still granted.
            TalnoLin.LOGGER.warn("Skipping unavailable optional ViScriptShop reward for {} at gym {}",
                player.getUUID(), gym);
        }
        if (reward.experience > 0) player.giveExperiencePoints(reward.experience);
        for (RewardBundle.RewardItem configured : reward.items)
        {
            try
            {
                ResourceLocation id = ResourceLocation.parse(configured.id);
                Item item = BuiltInRegistries.ITEM.get(id);
                // Air or a non-positive count is skipped. An id that fails to parse throws and is
                // logged below.
                if (item == Items.AIR || configured.count <= 0) continue;
                ItemStack stack = new ItemStack(item, configured.count);
                // When the inventory cannot take the stack, it is dropped at the player instead of
                // being lost.
                if (!player.getInventory().add(stack)) player.drop(stack, false);
            }
            catch (RuntimeException exception)
            {
                TalnoLin.LOGGER.warn("Skipping invalid reward item {}", configured.id, exception);
            }
        }
        Map<String, String> replacements = replacements(player, gym, leader);
        MinecraftServer server = player.getServer();
        if (server != null)
        {
            for (String configured : reward.commands)
            {
                String command = replace(configured, replacements);
                // A leading slash is stripped, and commands run with the server's own command
                // source, not the player's permissions.
                if (command.startsWith("/")) command = command.substring(1);
                if (!command.isBlank())
                {
                    server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
                }
            }
            for (String message : reward.messages)
            {
                Component component = Text.parse(replace(message, replacements));
                if (reward.broadcast) server.getPlayerList().broadcastSystemMessage(component, false);
                else player.sendSystemMessage(component);
            }
        }
        return true;
    }

    private static Map<String, String> replacements(ServerPlayer player, String gym, String leader)
    {
        Map<String, String> values = new HashMap<>();
        String name = player.getGameProfile().getName();
        // A name outside the standard 1–16 character username pattern is replaced by the UUID.
        if (!name.matches("[A-Za-z0-9_]{1,16}")) name = player.getUUID().toString();
        values.put("player", name);
        values.put("uuid", player.getUUID().toString());
        values.put("gym", safe(gym, 48));
        values.put("leader", safe(leader, 64));
        return values;
    }

    private static String safe(String value, int max)
    {
        // Keeps only letters, digits, spaces, underscores and hyphens, then trims and truncates. A
        // leader "Bob; op" becomes "Bob op".
        String clean = value == null ? "" : value.replaceAll("[^A-Za-z0-9 _-]", "").trim();
        return clean.substring(0, Math.min(max, clean.length()));
    }

    /**
     * Plain literal replacement of {key} tokens. No value can contain braces, so the order of map
     * iteration cannot change the result.
     */
    private static String replace(String input, Map<String, String> values)
    {
        String out = input == null ? "" : input;
        for (Map.Entry<String, String> entry : values.entrySet())
            out = out.replace("{" + entry.getKey() + "}", entry.getValue());
        return out;
    }
}
