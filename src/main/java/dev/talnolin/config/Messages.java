/*
 * Holds the player-facing text templates as public string fields and turns one of them into a chat
 * Component. The templates carry & codes, <gradient> tags and {name} placeholders, and Text.parse
 * is left to read the codes and tags. prefixed fills the placeholders from a map, puts prefix in
 * front and passes the result to Text.parse. Each field starts with a default value that can be
 * overwritten before use.
 */
package dev.talnolin.config;

import dev.talnolin.util.Text;

import java.util.Map;

import net.minecraft.network.chat.Component;

public final class Messages {
    /**
     * prefixed adds this after the placeholders are filled, so any {name} written here is never
     * replaced.
     */
    public String prefix = "&8[<gradient:#9D6CFF:#5DEBFF>TalnoLin</gradient>&8] ";
    public String noPermission = "&cYou do not have permission to do that.";
    public String disabled = "&cTalnoLin is currently disabled.";
    public String unknownGym = "&cThat gym does not exist.";
    /**
     * The whole message comes from the {reason} value, so an empty reason leaves only the prefix.
     */
    public String gymUnavailable = "&c{reason}";
    public String challengeStarting = "&bYour challenge against &f{gym}&b is beginning.";
    public String levelCapApplied = "&ePokemon above level &f{level}&e are temporarily downscaled for this battle; their real levels are unchanged.";
    public String challengeWon = "&aYou defeated &f{gym}&a. Your exact entering team now defends it!";
    public String challengeLost = "&cYour team fell to &f{leader}&c. The gym bounty has grown.";
    public String staleBattle = "&eThat gym changed leaders while you battled. No succession or payout was applied.";
    public String rewardQueued = "&dA defense reward from &f{gym}&d was queued for you.";
    public String rewardsClaimed = "&aClaimed &f{count}&a pending reward(s).";
    public String noRewards = "&7You have no pending gym rewards.";
    public String badgeEarned = "&6Badge registered: &f{gym}&6 is now in your badge cabinet.";
    public String traditionalGymWon = "&aYou defeated Leader &f{leader}&a at &f{gym}&a!";
    public String traditionalGymLost = "&cLeader &f{leader}&c defended &f{gym}&c. Train and challenge again.";
    public String eliteFourMemberWon = "&dYou conquered &f{gym}&d and defeated Elite member &f{leader}&d!";
    public String eliteFourMemberLost = "&cElite member &f{leader}&c defeated you in &f{gym}&c.";
    public String eliteFourProgress = "&dElite Four run: &f{progress}/{goal}&d chambers cleared.";
    public String eliteFourRunReset = "&cYour Elite Four run has reset to the first chamber.";
    public String eliteFourComplete = "<gradient:#FFD66B:#D783FF>League conquered!</gradient> &fCompletion #{count} &7has been recorded and the grand reward was queued.";
    public String featuredBonus = "&dFeatured gym bonus secured for &f{gym}&d!";
    public String dailyCircuitProgress = "&bDaily circuit: &f{progress}/{goal}&b unique gym victories.";
    public String dailyCircuitComplete = "&aDaily circuit complete! Your network reward was queued.";
    public String inboxReminder = "&dYou have &f{count}&d unread gym notification(s). Use &f/sg inbox&d.";

    public String reloaded = "&aReloaded &f{count}&a gym configuration(s).";
    public String npcSpawned = "&aSpawned the NPC for &f{gym}&a.";
    public String teamCaptured = "&aCaptured &f{count}&a exact Pokemon for &f{gym}&a.";
    public String warpSuccess = "&aWarped to &f{gym}&a.";
    public String warpSet = "&aSet the warp for &f{gym}&a at &f{x}, {y}, {z}&a in &f{dimension}&a.";
    public String warpCleared = "&eCleared the warp for &f{gym}&e.";

    /**
     * For each map entry, every {key} becomes String.valueOf of its value, so a null value prints
     * as "null". A placeholder with no matching key stays as written, and the map itself must not
     * be null. Example: challengeStarting with gym=Cinder gives prefix + "&bYour challenge against
     * &fCinder&b is beginning." before parsing.
     */
    public Component prefixed(String raw, Map<String, ?> values) {
        // A null template yields just the prefix.
        String value = raw == null ? "" : raw;
        for (Map.Entry<String, ?> entry : values.entrySet()) value = value.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
        return Text.parse(prefix + value);
    }
}
