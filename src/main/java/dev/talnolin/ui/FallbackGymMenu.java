/*
 * Runs a server-side 9x6 chest menu where a player browses gyms, leaderboards and their own
 * profile by clicking display items rather than moving them. Every render goes through rebuild,
 * which fills all 54 slots with filler panes and picks a layout for the current view. The layout
 * writes grid entries and control buttons and records in a slot-to-action map what each clickable
 * slot does. A click looks up that map, and run changes the view, page or selection or calls the
 * gym, warp and reward services; the menu then redraws itself if it is still the player's open
 * container.
 */
package dev.talnolin.ui;

import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.registries.PixelmonSpecies;
import com.pixelmonmod.pixelmon.api.util.helpers.SpriteItemHelper;

import dev.talnolin.config.ConfigManager;
import dev.talnolin.config.GymConfig;
import dev.talnolin.config.RewardBundle;
import dev.talnolin.integration.EconomyService;
import dev.talnolin.model.GymRuntimeState;
import dev.talnolin.model.PlayerRecord;
import dev.talnolin.model.PokemonSnapshot;
import dev.talnolin.permission.GymPermissions;
import dev.talnolin.service.GymService;
import dev.talnolin.service.WarpService;
import dev.talnolin.util.Text;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

public final class FallbackGymMenu extends AbstractContainerMenu {
    /**
     * Matches GENERIC_9x6, six rows of nine. The constructor and rebuild assume slot indices 0 to
     * 53.
     */
    private static final int SIZE = 54;
    /**
     * Equals the length of GRID (7 columns by 4 rows). Paged lists put their index-th entry at
     * GRID[index], so a larger value would run past the end of GRID.
     */
    private static final int PAGE_SIZE = 28;
    // Inner 7x4 area of the chest, leaving the border for controls.
    private static final int[] GRID = {10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34,37,38,39,40,41,42,43};

    /**
     * Backing store for all 54 LockedSlots. Only rebuild and set write to it.
     */
    private final SimpleContainer container = new SimpleContainer(SIZE);
    /**
     * Maps a container slot index to the action a click there triggers. It is cleared at the start
     * of each rebuild so buttons from an earlier view cannot fire. Slots with no entry, such as
     * filler panes and info items, do nothing when clicked.
     */
    private final Map<Integer, Action> actions = new HashMap<>();
    /**
     * Filled by a cast in the constructor, so the menu has to be built with a server player's
     * inventory; any other player type throws ClassCastException.
     */
    private final ServerPlayer viewer;

    /**
     * Zero-based page. PREVIOUS and NEXT can push it below zero or past the end, and each rebuild
     * normalizes it with floorMod, so paging wraps around. With 3 pages, -1 becomes 2 and 3
     * becomes 0.
     */
    private int page;
    /**
     * Id of the selected gym, or empty. It starts empty so the gyms view can default to its first
     * visible gym.
     */
    private String selected = "";
    /**
     * Chooses which layout branch rebuild runs. It starts on the gyms view.
     */
    private View view = View.GYMS;

    private enum View { GYMS, TRADITIONAL, ELITE_FOUR, LEADERBOARD, PROFILE }

    /**
     * Lays the slots out in rows of nine, 18 pixels apart, starting at (8, 18). Each slot's index
     * row*9+column is also its container index, so keys in the action map name both.
     */
    public FallbackGymMenu(int id, Inventory inventory) {
        super(MenuType.GENERIC_9x6, id);
        viewer = (ServerPlayer) inventory.player;
        for (int row = 0; row < 6; row++) {
            for (int column = 0; column < 9; column++) {
                int index = row * 9 + column;
                addSlot(new LockedSlot(container, index, 8 + column * 18, 18 + row * 18));
            }
        }
        // Draws the first view right away so the client receives a filled menu.
        rebuild();
    }

    @Override
    public void clicked(int slot, int button, ClickType clickType, Player player) {
        // Clicks change state only on the server with a ServerPlayer. On the client the method
        // returns at once.
        if (player.level().isClientSide() || !(player instanceof ServerPlayer serverPlayer)) return;
        Action action = actions.get(slot);
        // Only plain pickup clicks and shift-clicks run actions. Number-key swaps, throws and
        // other click types fall through to the reset below without doing anything.
        if (action != null && (clickType == ClickType.PICKUP || clickType == ClickType.QUICK_MOVE)) run(action, serverPlayer);
        // Empties the cursor so no display item can end up held by the player.
        setCarried(ItemStack.EMPTY);
        // CLOSE, CHALLENGE and WARP close the container first. This check keeps rebuild from
        // redrawing a menu the player has already left.
        if (serverPlayer.containerMenu == this) rebuild();
    }

    /**
     * clicked never calls the superclass, so vanilla click handling does not reach this. Returning
     * EMPTY keeps any other caller from moving items.
     */
    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
    /**
     * The menu is not tied to any block or entity, so it is never closed for distance or validity.
     */
    @Override public boolean stillValid(Player player) { return true; }
    @Override public boolean canDragTo(Slot slot) { return false; }
    @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return false; }

    /**
     * Starts from a clean state each time: actions and contents are wiped, every slot gets a
     * filler pane, and the chosen layout then overwrites only the slots it uses.
     */
    private void rebuild() {
        actions.clear();
        container.clearContent();
        // Built once and copied into each slot, so every slot holds its own stack instance rather
        // than one shared ItemStack.
        ItemStack borderFiller = item(Items.BLACK_STAINED_GLASS_PANE, "&0", List.of(), false);
        for (int index = 0; index < SIZE; index++) container.setItem(index, borderFiller.copy());

        // The three other layouts draw onto the filler-covered container. The gyms layout is
        // written inline in the final else.
        if (view == View.LEADERBOARD) rebuildLeaderboard();
        else if (view == View.PROFILE) rebuildProfile();
        else if (view == View.TRADITIONAL || view == View.ELITE_FOUR) rebuildFixedCircuit();
        else {
        // The gyms view lists only SUCCESSION-mode gyms that the adventure check lets this viewer
        // see, sorted by display name.
        var gyms = ConfigManager.gyms().values().stream()
                .filter(this::adventureVisible)
                .filter(gym -> gym.mode() == GymConfig.Mode.SUCCESSION)
                .sorted(Comparator.comparing(gym -> gym.displayName))
                .toList();
        // Ceiling division with at least one page, so an empty list still reads Page 1/1. For
        // example, 29 gyms give (29+27)/28 = 2 pages and 0 gyms give 1 page.
        int pages = Math.max(1, (gyms.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        page = Math.floorMod(page, pages);
        // Skips the earlier pages. On the second page of 29 gyms this leaves only the 29th gym.
        var visible = gyms.stream().skip((long) page * PAGE_SIZE).limit(PAGE_SIZE).toList();

        // Picks the page's first gym only when nothing is selected. A selection made on another
        // page is kept even when it is not shown here, so the challenge button still reflects it.
        if (selected.isBlank() && !visible.isEmpty()) selected = visible.getFirst().id;

        for (int index = 0; index < visible.size(); index++) {
            GymConfig gym = visible.get(index);
            // The selected gym gets a glint and "Selected" lore through gymItem's chosen flag.
            container.setItem(GRID[index], gymItem(gym, gym.id.equals(selected)));
            actions.put(GRID[index], new Action(Type.SELECT, gym.id));
        }

        set(0, item(Items.WRITABLE_BOOK, "&dTalnoLin", List.of(
                "&7AI gyms inherit the exact entering team", "&7of each successful challenger.", "",
                "&7Economy: &f" + EconomyService.activeProvider()), true), null);

        set(1, item(Items.GOLDEN_HELMET, "<gradient:#FFD66B:#FF9C52>Traditional Gyms</gradient>", List.of(
                "&7Permanent server Leaders", "&7and collectible badges."), true), new Action(Type.TRADITIONAL, ""));
        set(2, item(Items.END_CRYSTAL, "<gradient:#FFD66B:#D783FF>Elite Four</gradient>", List.of(
                "&7Enter the ordered League run", "&7after earning enough badges."), true), new Action(Type.ELITE_FOUR, ""));
        // Draws into slot 8 only when the selected gym has a configured warp. Otherwise the filler
        // stays there.
        addWarpButton();
        set(45, item(Items.ARROW, "&bPrevious Page", List.of("&7Page " + (page + 1) + "/" + pages), false), new Action(Type.PREVIOUS, ""));

        // The claim button is always drawn, but it gets an action only with CLAIM permission;
        // without it, clicking does nothing.
        boolean canClaim = GymPermissions.has(viewer, GymPermissions.CLAIM);
        set(46, item(canClaim ? Items.CHEST : Items.GRAY_DYE, "&dPending Rewards", List.of(
                "&7Queued: &f" + GymService.player(viewer).pendingRewards.size(),
                canClaim ? "&eClick to claim." : "&cYou lack permission."), canClaim), canClaim ? new Action(Type.CLAIM, "") : null);

        set(47, item(Items.PLAYER_HEAD, "<gradient:#69EDFF:#D786FF>My Legacy</gradient>", List.of(
                "&7Personal wins, defenses, rank,", "&7holdings, and succession history."), true), new Action(Type.PROFILE, ""));

        set(48, item(Items.NETHER_STAR, "<gradient:#65EFFF:#D886FF>Animated Central Hub</gradient>", List.of(
                GymService.clients().has(viewer.getUUID()) ? "&aClient detected. Click to open." : "&7Install the optional client for four menu worlds",
                GymService.clients().has(viewer.getUUID()) ? "&7Gyms • Rankings • Profile • Rewards" : "&7and eighteen animated type dossiers."), true),
                GymService.clients().has(viewer.getUUID()) && GymPermissions.has(viewer, GymPermissions.CLIENT) ? new Action(Type.CLIENT, "") : null);
        // The selected id may no longer exist in config, in which case a gray placeholder with no
        // action is shown. The challenge action needs both a gym and CHALLENGE permission.
        GymConfig chosen = ConfigManager.gym(selected).orElse(null);
        set(49, chosen == null ? item(Items.GRAY_DYE, "&7Select a Gym", List.of(), false) : challengeItem(chosen),
                chosen != null && GymPermissions.has(viewer, GymPermissions.CHALLENGE) ? new Action(Type.CHALLENGE, chosen.id) : null);
        set(50, item(Items.GOLD_INGOT, "<gradient:#FFD45C:#FF79C8>Leaderboards</gradient>", List.of(
                "&7Browse overall player rankings", "&7with wins and defense records."), true), new Action(Type.RANKINGS, ""));
        set(52, item(Items.ARROW, "&bNext Page", List.of("&7Page " + (page + 1) + "/" + pages), false), new Action(Type.NEXT, ""));
        set(53, item(Items.BARRIER, "&cClose", List.of(), false), new Action(Type.CLOSE, ""));
        }
        // Sends the changed slots to the client once, after whichever layout ran; none of the
        // layout methods send changes themselves.
        broadcastChanges();
    }

    /**
     * Shared by the traditional and Elite Four views. The Elite Four view lists eliteFour gyms by
     * eliteOrder, breaking ties by id; the badge road lists TRADITIONAL-mode gyms by display name.
     */
    private void rebuildFixedCircuit() {
        boolean elite = view == View.ELITE_FOUR;
        var gyms = ConfigManager.gyms().values().stream()
                .filter(this::adventureVisible)
                .filter(gym -> elite ? gym.eliteFour() : gym.mode() == GymConfig.Mode.TRADITIONAL)
                .sorted(elite ? Comparator.<GymConfig>comparingInt(gym -> gym.fixed.eliteOrder).thenComparing(gym -> gym.id)
                        : Comparator.comparing(gym -> gym.displayName))
                .toList();
        int pages = Math.max(1, (gyms.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        page = Math.floorMod(page, pages);
        var visible = gyms.stream().skip((long) page * PAGE_SIZE).limit(PAGE_SIZE).toList();
        // Reset the selection when it is missing or does not belong to this circuit.
        if (ConfigManager.gym(selected).map(gym -> elite ? !gym.eliteFour() : gym.mode() != GymConfig.Mode.TRADITIONAL).orElse(true))
            selected = visible.isEmpty() ? "" : visible.getFirst().id;
        for (int index = 0; index < visible.size(); index++) {
            GymConfig gym = visible.get(index);
            container.setItem(GRID[index], gymItem(gym, gym.id.equals(selected)));
            actions.put(GRID[index], new Action(Type.SELECT, gym.id));
        }
        // Loaded once and reused for the header counts and the pending-reward count.
        PlayerRecord me = GymService.player(viewer);
        // The Elite Four header shows qualification, the badge count against the configured
        // required badges, and the current run stage out of the number of elite members.
        if (elite) set(0, item(Items.END_CRYSTAL, "<gradient:#FFD66B:#D783FF>Stellar League — Elite Four</gradient>", List.of(
                "&7Qualification: " + (GymService.eliteQualified(me) ? "&aREADY" : "&cLOCKED"),
                "&7Badges: &f" + GymService.qualifyingBadgeCount(me) + "/" + ConfigManager.global().eliteFour.requiredBadges,
                "&7Current run: &f" + GymService.eliteFourStage(me) + "/" + GymService.eliteMembers().size(),
                "&7League completions: &e" + me.eliteFourCompletions), true), null);
        else set(0, item(Items.GOLDEN_HELMET, "<gradient:#FFF1A3:#FF9C52>Traditional Badge Road</gradient>", List.of(
                "&7Permanent admin-created Leaders.",
                "&7Badges earned: &f" + GymService.qualifyingBadgeCount(me) + "/" + ConfigManager.global().eliteFour.requiredBadges), true), null);
        // Same conditional warp button as the gyms view, keyed on the selection fixed just above.
        addWarpButton();
        set(45, item(Items.ARROW, "&bPrevious Page", List.of("&7Page " + (page + 1) + "/" + pages), false), new Action(Type.PREVIOUS, ""));
        set(46, item(Items.CHEST, "&dPending Rewards", List.of("&7Queued: &f" + me.pendingRewards.size()), true), new Action(Type.CLAIM, ""));
        set(47, item(Items.COMPASS, "&bSuccession Atlas", List.of("&eOpen inheritable gyms."), true), new Action(Type.GYMS, ""));
        set(48, item(Items.GOLDEN_HELMET, "&6Badge Road", List.of("&eOpen traditional gyms."), true), new Action(Type.TRADITIONAL, ""));
        // Same challenge button rules as the gyms view; only the placeholder label differs.
        GymConfig chosen = ConfigManager.gym(selected).orElse(null);
        set(49, chosen == null ? item(Items.GRAY_DYE, "&7Select a Challenge", List.of(), false) : challengeItem(chosen),
                chosen != null && GymPermissions.has(viewer, GymPermissions.CHALLENGE) ? new Action(Type.CHALLENGE, chosen.id) : null);
        set(50, item(Items.END_CRYSTAL, "&dElite Four", List.of("&eOpen the League chambers."), true), new Action(Type.ELITE_FOUR, ""));
        set(51, item(Items.PLAYER_HEAD, "&dMy Legacy", List.of("&eOpen your private profile."), true), new Action(Type.PROFILE, ""));
        set(52, item(Items.ARROW, "&bNext Page", List.of("&7Page " + (page + 1) + "/" + pages), false), new Action(Type.NEXT, ""));
        set(53, item(Items.BARRIER, "&cClose", List.of(), false), new Action(Type.CLOSE, ""));
    }

    /**
     * Lists players in the order playerRanking returns them. No selection is involved, and the
     * page wraps like the other views.
     */
    private void rebuildLeaderboard() {
        var players = GymService.playerRanking();
        int pages = Math.max(1, (players.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        page = Math.floorMod(page, pages);
        var visible = players.stream().skip((long) page * PAGE_SIZE).limit(PAGE_SIZE).toList();
        for (int index = 0; index < visible.size(); index++) {
            PlayerRecord player = visible.get(index);
            // The rank counts across all pages. For example, page index 1 with index 0 gives
            // 1*28+0+1 = 29.
            int rank = page * PAGE_SIZE + index + 1;
            // Rank 1 gets a nether star, ranks 2 and 3 get gold ingots and the rest get paper. The
            // top three also glint.
            Item icon = rank == 1 ? Items.NETHER_STAR : rank <= 3 ? Items.GOLD_INGOT : Items.PAPER;
            container.setItem(GRID[index], item(icon, (rank <= 3 ? "&e" : "&b") + "#" + rank + " &f" + player.lastName, List.of(
                    "&7Stellar score: &d" + GymService.rankingScore(player),
                    "&7Victories: &a" + player.wins,
                    "&7Defense wins: &b" + player.defenseWins,
                    "&7Best streak: &e" + player.bestDefenseStreak), rank <= 3));
        }
        set(0, item(Items.WRITABLE_BOOK, "<gradient:#FFD45C:#D486FF>Stellar Leaderboards</gradient>", List.of(
                "&7Server-authoritative rankings.",
                "&7Page &f" + (page + 1) + "/" + pages), true), null);
        set(45, item(Items.ARROW, "&bPrevious Page", List.of("&7Page " + (page + 1) + "/" + pages), false), new Action(Type.PREVIOUS, ""));
        set(46, item(Items.CHEST, "&dPending Rewards", List.of("&7Queued: &f" + GymService.player(viewer).pendingRewards.size()), true), new Action(Type.CLAIM, ""));
        set(47, item(Items.PLAYER_HEAD, "&dMy Legacy", List.of("&eOpen your private profile."), true), new Action(Type.PROFILE, ""));
        set(51, item(Items.COMPASS, "&bGym Atlas", List.of("&eReturn to every gym."), true), new Action(Type.GYMS, ""));
        set(52, item(Items.ARROW, "&bNext Page", List.of("&7Page " + (page + 1) + "/" + pages), false), new Action(Type.NEXT, ""));
        set(53, item(Items.BARRIER, "&cClose", List.of(), false), new Action(Type.CLOSE, ""));
    }

    /**
     * A fixed, unpaged layout with no grid. Of the items drawn here, only the reward ledger and
     * slots 47, 51 and 53 carry actions, and page is left as it was.
     */
    private void rebuildProfile() {
        PlayerRecord player = GymService.player(viewer);
        var ranking = GymService.playerRanking();
        int rank = 0;
        // The rank is the 1-based position of this player's uuid in the ranking. It stays 0 when
        // the player is absent and then shows as Unranked.
        for (int index = 0; index < ranking.size(); index++) if (ranking.get(index).uuid.equals(player.uuid)) { rank = index + 1; break; }
        // Collects, sorted by display name, the gyms whose runtime state has a defender owned by
        // this player. Gyms with no runtime state or no defender count as not held.
        var held = ConfigManager.gyms().values().stream().filter(gym -> GymService.runtime(gym.id).map(runtime -> runtime.defender != null
                && player.uuid.equals(runtime.defender.ownerUuid)).orElse(false)).map(gym -> gym.displayName).sorted().toList();
        set(0, item(Items.PLAYER_HEAD, "<gradient:#69EDFF:#D786FF>" + player.lastName + "'s Legacy</gradient>", List.of(
                "&7Private account statistics."), true), null);
        set(11, item(Items.NETHER_STAR, "&eGlobal Rank", List.of(rank == 0 ? "&7Unranked" : "&f#" + rank,
                "&7Score: &d" + GymService.rankingScore(player)), true), null);
        set(13, item(Items.DIAMOND_SWORD, "&aChallenge Record", List.of("&7Victories: &a" + player.wins,
                "&7Losses: &c" + player.losses, "&7Takeovers: &f" + player.takeovers), true), null);
        set(15, item(Items.SHIELD, "&bDefender Record", List.of("&7Defense wins: &b" + player.defenseWins,
                "&7Best streak: &e" + player.bestDefenseStreak), true), null);
        set(20, item(Items.COMPASS, "&dCurrent Holdings", held.isEmpty() ? List.of("&7No gyms currently held.")
                : held.stream().limit(20).map(name -> "&7• &f" + name).toList(), !held.isEmpty()), null);
        set(22, item(Items.WRITABLE_BOOK, "&bConquest Archive", List.of("&7Unique gyms conquered: &f" + player.conqueredGyms.size(),
                "&7Challenges started: &f" + player.challengesStarted), true), null);
        set(24, item(Items.CHEST, "&dReward Ledger", List.of("&7Claimed receipts: &f" + player.rewardsClaimed,
                "&7Pending: &f" + player.pendingRewards.size()), true), new Action(Type.CLAIM, ""));
        set(29, item(Items.BLAZE_POWDER, "&6Challenger Momentum", List.of("&7Current streak: &f" + player.currentWinStreak,
                "&7Best streak: &e" + player.bestWinStreak, "&7Flawless wins: &b" + player.flawlessWins,
                "&7Featured wins: &d" + player.featuredWins), true), null);
        set(31, item(Items.CLOCK, "&bDaily Gym Circuit", List.of("&7Unique wins: &f" + GymService.dailyCircuitProgress(player)
                + "/" + GymService.dailyCircuitGoal(), GymService.dailyCircuitClaimed(player) ? "&aComplete for today."
                : "&eDefeat different gyms to advance."), true), null);
        set(33, item(Items.PAPER, "&dLeader Inbox", List.of("&7Unread notifications: &f" + GymService.unreadNotices(player),
                "&7Use &f/sg inbox &7for recent details."), GymService.unreadNotices(player) > 0), null);
        set(47, item(Items.GOLD_INGOT, "&eLeaderboards", List.of("&eBrowse player rankings."), true), new Action(Type.RANKINGS, ""));
        set(51, item(Items.COMPASS, "&bGym Atlas", List.of("&eReturn to every gym."), true), new Action(Type.GYMS, ""));
        set(53, item(Items.BARRIER, "&cClose", List.of(), false), new Action(Type.CLOSE, ""));
    }

    /**
     * Builds the lore in order: description, mode, type, optional warp and featured notes, then
     * either leader details with a reward preview or "Unconfigured" when there is no runtime state
     * or defender.
     */
    private ItemStack gymItem(GymConfig gym, boolean chosen) {
        GymRuntimeState runtime = GymService.runtime(gym.id).orElse(null);
        List<String> lore = new ArrayList<>();
        lore.add("&7" + gym.description);
        lore.add("&7Mode: &f" + gym.mode());
        lore.add("&7Type: &f" + gym.resolvedGymType());
        if (WarpService.configured(gym)) lore.add("&bWarp destination configured");
        if (gym.id.equals(GymService.featuredGymId())) lore.add("&d★ Featured gym bonus active");
        lore.add("");
        if (runtime != null && runtime.defender != null) {
            lore.add("&7Leader: &f" + runtime.defender.ownerName + (runtime.defender.initial ? " &8(initial)" : ""));
            lore.add("&7Defense streak: &e" + runtime.defender.currentStreak);
            // Whether this viewer has already conquered the gym. For fixed-leader gyms it decides
            // both the badge line and the reward preview.
            boolean cleared = GymService.player(viewer).conqueredGyms.contains(gym.id);
            if (gym.fixedLeader()) lore.add(cleared ? "&a◆ " + gym.fixed.badgeName + " secured" : "&8◇ " + gym.fixed.badgeName + " unclaimed");
            // Fixed-leader gyms preview initialWin until cleared, then repeatWin if
            // rewardRepeatWins is set, else an empty bundle. Other gyms preview initialWin while
            // the initial defender holds the gym, else conquestBase plus the current defender's
            // accumulated bounty.
            RewardBundle reward = gym.fixedLeader() ? (!cleared ? gym.rewards.initialWin.copy()
                    : gym.fixed.rewardRepeatWins ? gym.fixed.repeatWin.copy() : new RewardBundle())
                    : (runtime.defender.initial ? gym.rewards.initialWin.copy()
                    : gym.rewards.conquestBase.plus(runtime.defender.accumulatedBounty));
            lore.add("&7Money reward: &a" + reward.money.toPlainString());
            // The extra currency line appears only when that amount is positive.
            if (reward.currency(RewardBundle.VISCRIPT_SHOP_CURRENCY).signum() > 0) lore.add("&7ViScriptShop currency: &d"
                    + reward.currency(RewardBundle.VISCRIPT_SHOP_CURRENCY).toPlainString() + "◎");
            if (runtime.defender.team != null) {
                lore.add("");
                lore.add("&dDefending team");
                // Shows at most six team members, with a star mark on shiny ones.
                runtime.defender.team.pokemon.stream().limit(6).forEach(pokemon ->
                        lore.add("&7• &f" + pokemon.species + " &8Lv." + pokemon.level + (pokemon.shiny ? " &e✦" : "")));
            }
        } else {
            lore.add("&cUnconfigured");
        }
        lore.add("");
        lore.add(chosen ? "&aSelected" : "&eClick to inspect/select.");
        // The icon comes from the configured badge item id through resolveItem's fallback.
        // Disabled gyms get a dark name color.
        return item(resolveItem(gym.badgeItem), (gym.enabled ? "&b" : "&8") + gym.displayName, lore, chosen);
    }

    private ItemStack challengeItem(GymConfig gym) {
        GymRuntimeState runtime = GymService.runtime(gym.id).orElse(null);
        // Any missing piece, or a team that reports itself unusable, gives an "Unavailable" item
        // instead of a challenge button.
        if (runtime == null || runtime.defender == null || runtime.defender.team == null || !runtime.defender.team.isUsable()) {
            return item(Items.REDSTONE, "&cGym Unavailable", List.of("&7No valid defending team."), false);
        }
        // A usable but empty team shows a sword. Otherwise the icon is the first team member's
        // sprite.
        ItemStack stack = runtime.defender.team.pokemon.isEmpty()
                ? Items.DIAMOND_SWORD.getDefaultInstance()
                : sprite(runtime.defender.team.pokemon.getFirst());
        PlayerRecord record = GymService.player(viewer);
        // A blank reason means the viewer may progress to this gym. Any other text is shown as the
        // lock reason, and the item then gets no glint. The click action itself is decided by the
        // callers from permission alone.
        String progression = GymService.progressionReason(viewer, gym);
        decorate(stack, progression.isBlank() ? "&aChallenge " + gym.displayName : "&cLocked: " + gym.displayName, List.of(
                "&7" + (gym.access.challengeFromAnywhere ? "Remote challenge allowed." : "NPC proximity required."),
                "&7Your rivalry: &a" + record.gymWins.getOrDefault(gym.id, 0L) + "W &c" + record.gymLosses.getOrDefault(gym.id, 0L) + "L",
                progression.isBlank() ? "&eClick to battle." : "&c" + progression), progression.isBlank());
        return stack;
    }


    /**
     * Only changes state or calls services; clicked redraws afterwards. Switching views resets the
     * page to 0 but keeps the selection.
     */
    private void run(Action action, ServerPlayer player) {
        switch (action.type) {
            case SELECT -> selected = action.value;
            // No bounds check here, because rebuild wraps the page.
            case PREVIOUS -> page--;
            case NEXT -> page++;
            case PROFILE -> { view = View.PROFILE; page = 0; }
            case RANKINGS -> { view = View.LEADERBOARD; page = 0; }
            case GYMS -> { view = View.GYMS; page = 0; }
            case TRADITIONAL -> { view = View.TRADITIONAL; page = 0; }
            case ELITE_FOUR -> { view = View.ELITE_FOUR; page = 0; }
            case CLIENT -> GymService.opener().openClient(player);
            case CLAIM -> GymService.claim(player, true);
            // Closing first means clicked sees another containerMenu and skips the redraw.
            case CHALLENGE -> { player.closeContainer(); GymService.challenges().challenge(player, action.value, false); }
            case WARP -> { player.closeContainer(); WarpService.warp(player, action.value); }
            case CLOSE -> player.closeContainer();
        }
    }

    private void addWarpButton() {
        // Null when nothing valid is selected. It is passed to WarpService.configured as is, and
        // the button is drawn only when that returns true.
        GymConfig gym = ConfigManager.gym(selected).orElse(null);
        if (!WarpService.configured(gym)) return;
        boolean allowed = GymPermissions.has(viewer, GymPermissions.WARP);
        set(8, item(allowed ? Items.ENDER_PEARL : Items.GRAY_DYE,
                "<gradient:#67F3FF:#9D6CFF>Warp to " + gym.displayName + "</gradient>",
                List.of("&7Travel to this gym's saved location.", allowed ? "&eClick to warp." : "&cYou lack permission."), allowed),
                allowed ? new Action(Type.WARP, gym.id) : null);
    }

    /**
     * Always overwrites the slot but registers the action only when one is given, so display-only
     * items stay unclickable.
     */
    private void set(int slot, ItemStack stack, Action action) {
        container.setItem(slot, stack);
        if (action != null) actions.put(slot, action);
    }

    /**
     * Looks up the species by dex number and renders a photo item. An unknown dex number, or any
     * RuntimeException during lookup or creation, falls back to paper.
     */
    private static ItemStack sprite(PokemonSnapshot snapshot) {
        try {
            Species species = PixelmonSpecies.fromDex(snapshot.dex).orElse(null);
            if (species != null) return SpriteItemHelper.getPhoto(PokemonFactory.create(species));
        } catch (RuntimeException ignored) {
        }
        return Items.PAPER.getDefaultInstance();
    }

    /**
     * Falls back to a nether star when parsing throws or the id is unknown (the registry gives air).
     */
    private static Item resolveItem(String id) {
        try { Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)); return item == Items.AIR ? Items.NETHER_STAR : item; }
        catch (RuntimeException ignored) { return Items.NETHER_STAR; }
    }

    /**
     * Starts from the item's default stack, then applies the name, lore and glint.
     */
    private static ItemStack item(Item item, String name, List<String> lore, boolean glow) {
        ItemStack stack = item.getDefaultInstance();
        decorate(stack, name, lore, glow);
        return stack;
    }

    /**
     * The name and each lore line are parsed through Text.parse. Lore is set only when there are
     * lines, and glow forces the enchantment glint.
     */
    private static void decorate(ItemStack stack, String name, List<String> lore, boolean glow) {
        stack.set(DataComponents.CUSTOM_NAME, Text.parse(name));
        if (!lore.isEmpty()) stack.set(DataComponents.LORE, new ItemLore(lore.stream().map(Text::parse).toList()));
        if (glow) stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
    }

    /**
     * When no adventure service is present, every gym is visible.
     */
    private boolean adventureVisible(GymConfig gym) {
        return GymService.adventure() == null || GymService.adventure().visible(viewer, gym.id);
    }

    /**
     * SELECT, CHALLENGE and WARP carry a gym id in the action's value; every other type is created
     * with an empty value.
     */
    private enum Type { SELECT, PREVIOUS, NEXT, PROFILE, RANKINGS, GYMS, TRADITIONAL, ELITE_FOUR, CLAIM, CLIENT, CHALLENGE, WARP, CLOSE }
    private record Action(Type type, String value) {}

    /**
     * Refuses both placing and taking, so the displayed items cannot be moved through slot logic.
     */
    private static final class LockedSlot extends Slot {
        private LockedSlot(Container container, int index, int x, int y) { super(container, index, x, y); }
        @Override public boolean mayPlace(ItemStack stack) { return false; }
        @Override public boolean mayPickup(Player player) { return false; }
    }
}
