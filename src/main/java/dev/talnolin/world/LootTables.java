/*
 * Keeps custom loot tables, loaded from JSON files in the config loot_tables folder, and binds
 * them or namespaced vanilla tables to empty container blocks. A custom binding lives in the block
 * entity's persistent data as a table ID plus a seed. When open is called, fill rolls that table
 * into the container and removes the binding so it fills only once. Vanilla IDs go to the
 * container's native loot-table fields instead. Edits go through save, which normalizes and writes
 * the file before updating the in-memory map. preview shows a table's entries in a read-only,
 * paged chest menu.
 */
package dev.talnolin.world;

import dev.talnolin.TalnoLin;
import dev.talnolin.config.ConfigManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.storage.loot.LootTable;

public final class LootTables {
    /**
     * Persistent-data key holding the bound custom table ID; SEED below holds that binding's
     * random seed.
     */
    private static final String KEY = "TalnoLinLoot";
    private static final String SEED = "TalnoLinLootSeed";
    /**
     * A TreeMap, so ids() lists the tables alphabetically.
     */
    private final Map<String, Table> tables = new TreeMap<>();
    private final Path directory = ConfigManager.root().resolve("loot_tables");

    /**
     * Clearing first makes a reload replace the whole set. A file that fails to parse or normalize
     * is logged and skipped, while a failure to list the folder aborts with IllegalStateException.
     */
    public void load() {
        tables.clear();
        try {
            Files.createDirectories(directory);
            try (var paths = Files.list(directory)) {
                paths.filter(p -> p.getFileName().toString().endsWith(".json")).sorted().forEach(path -> {
                    try {
                        String file = path.getFileName().toString();
                        Table table = ConfigManager.GSON.fromJson(Files.readString(path), Table.class);
                        // The ID comes from the file name without ".json" and overrides any id in
                        // the JSON. Because of sorting and lowercasing, "A.json" and "a.json" both
                        // map to "a", and the later one in sort order, "a.json", wins.
                        table.normalize(file.substring(0, file.length() - 5));
                        tables.put(table.id, table);
                    } catch (Exception ex) {
                        TalnoLin.LOGGER.error("Skipping invalid gym loot table {}", path, ex);
                    }
                });
            }
        } catch (Exception error) {
            throw new IllegalStateException("Could not load gym loot tables", error);
        }
    }

    public Set<String> ids() { return Collections.unmodifiableSet(tables.keySet()); }
    /**
     * Returns a deep copy made by a Gson round trip, so a caller's edits don't touch the loaded
     * table until it is passed to save.
     */
    public Table require(String raw) {
        String id = validId(raw);
        Table value = tables.get(id);
        if (value == null) throw new IllegalArgumentException("Unknown custom loot table " + id);
        return ConfigManager.GSON.fromJson(ConfigManager.GSON.toJson(value), Table.class);
    }

    /**
     * Only plain IDs without a namespace are allowed. The new table keeps the defaults: 2 to 5
     * rolls and no entries.
     */
    public void create(String id) throws Exception {
        String safe = validId(id);
        if (safe.contains(":")) throw new IllegalArgumentException("Custom table IDs have no namespace");
        if (tables.containsKey(safe)) throw new IllegalArgumentException("Loot table already exists");
        Table table = new Table();
        table.id = safe;
        save(table);
    }

    /**
     * Normalizing again re-clamps any values the caller edited. The map is only updated after the
     * atomic write succeeds, so a failed write leaves the old table loaded.
     */
    public void save(Table table) throws Exception {
        table.normalize(table.id);
        ConfigManager.atomicWrite(directory.resolve(table.id + ".json"), ConfigManager.GSON.toJson(table));
        tables.put(table.id, table);
    }

    /**
     * The ID is trimmed and lowercased first, so " Gym_A " becomes "gym_a". It is accepted either
     * as a custom ID of 1 to 48 characters starting with a letter or digit, or as namespace:path
     * for a vanilla table.
     */
    public static String validId(String raw) {
        if (raw == null) throw new IllegalArgumentException("Missing loot table ID");
        String id = raw.trim().toLowerCase(Locale.ROOT);
        if (!id.matches("[a-z0-9][a-z0-9_-]{0,47}") && !id.matches("[a-z0-9_.-]+:[a-z0-9_/-]+")) {
            throw new IllegalArgumentException("Invalid loot table ID");
        }
        return id;
    }

    /**
     * Custom IDs must be loaded, or require throws. Namespaced IDs are looked up in the server's
     * reloadable loot tables, where LootTable.EMPTY stands for missing or empty.
     */
    public void validateReference(ServerLevel level, String id) {
        id = validId(id);
        if (!id.contains(":")) {
            require(id);
            return;
        }
        ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse(id));
        if (level.getServer().reloadableRegistries().getLootTable(key) == LootTable.EMPTY) {
            throw new IllegalArgumentException("Unknown/empty vanilla loot table " + id);
        }
    }

    /**
     * The container must already be empty, so bound loot never mixes with existing items. A
     * vanilla ID sets the native table and seed and drops any custom key. A custom ID clears the
     * native table, so vanilla generation doesn't also fill the container, then stores the ID and
     * seed. setChanged marks the block entity to be saved.
     */
    public void bind(ServerLevel level, BlockPos pos, String raw, long seed) {
        String id = validId(raw);
        validateReference(level, id);
        BlockEntity block = level.getBlockEntity(pos);
        if (!(block instanceof Container inventory)) {
            throw new IllegalArgumentException("Target a chest, barrel, or other inventory block");
        }
        if (!inventory.isEmpty()) {
            throw new IllegalArgumentException("Empty the container before assigning a loot table");
        }
        if (id.contains(":")) {
            if (!(block instanceof RandomizableContainerBlockEntity randomizable)) {
                throw new IllegalArgumentException("This container does not support native loot tables");
            }
            randomizable.setLootTable(ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse(id)));
            randomizable.setLootTableSeed(seed);
            block.getPersistentData().remove(KEY);
        } else {
            if (block instanceof RandomizableContainerBlockEntity randomizable) randomizable.setLootTable(null);
            block.getPersistentData().putString(KEY, id);
            block.getPersistentData().putLong(SEED, seed);
        }
        block.setChanged();
    }

    /**
     * Gives "" for a null block or an unbound one.
     */
    public String bound(BlockEntity block) {
        return block == null ? "" : block.getPersistentData().getString(KEY);
    }

    /**
     * The two halves of a double chest are separate block entities, each with its own binding, so
     * the connected half is filled too when it is the same chest block.
     */
    public void open(ServerLevel level, BlockPos pos) {
        fill(level, pos);
        BlockState block = level.getBlockState(pos);
        if (block.getBlock() instanceof ChestBlock && block.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos other = pos.relative(ChestBlock.getConnectedDirection(block));
            if (block.getBlock() == level.getBlockState(other).getBlock()) fill(level, other);
        }
    }

    /**
     * Does nothing if the block is not a container, is unbound, or names a table that is no longer
     * loaded. In that last case the binding stays in place.
     */
    private void fill(ServerLevel level, BlockPos pos) {
        BlockEntity block = level.getBlockEntity(pos);
        if (!(block instanceof Container inventory)) return;
        String id = bound(block);
        if (id.isBlank()) return;
        Table table = tables.get(id);
        if (table == null) return;

        // Seeding from the stored seed makes both the rolls and the slot order repeatable for the
        // same seed and table.
        RandomSource random = RandomSource.create(block.getPersistentData().getLong(SEED));
        List<ItemStack> rolls = roll(table, level, random);
        // The binding is removed before items are placed, so a later open finds nothing to fill.
        block.getPersistentData().remove(KEY);
        block.getPersistentData().remove(SEED);
        // Only slots that are empty now are used, shuffled and taken from the end. A stack over
        // its max size is split across several slots; for example, 48 items with a max of 16 take
        // three slots. Items left over once slots run out are not placed.
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < inventory.getContainerSize(); i++) if (inventory.getItem(i).isEmpty()) slots.add(i);
        Collections.shuffle(slots, new Random(random.nextLong()));
        for (ItemStack stack : rolls) {
            while (!stack.isEmpty() && !slots.isEmpty()) {
                int slot = slots.removeLast();
                inventory.setItem(slot, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
            }
        }
        block.setChanged();
    }

    /**
     * The roll count is uniform between minimumRolls and maximumRolls. Each roll draws a ticket
     * below the total weight and subtracts entry weights until the ticket turns negative. With
     * weights 3 and 1, tickets 0 to 2 pick the first entry and ticket 3 the second. A failed
     * chance check still uses up the roll. With no entries the total is 0 and nothing is rolled.
     * Normalization keeps every weight at 1 or more and max at least min, so both nextInt bounds
     * stay positive.
     */
    List<ItemStack> roll(Table table, ServerLevel level, RandomSource random) {
        List<ItemStack> out = new ArrayList<>();
        int rolls = table.minimumRolls + random.nextInt(table.maximumRolls - table.minimumRolls + 1);
        int total = table.entries.stream().mapToInt(e -> e.weight).sum();
        for (int r = 0; r < rolls && total > 0; r++) {
            int ticket = random.nextInt(total);
            for (Entry entry : table.entries) {
                ticket -= entry.weight;
                if (ticket >= 0) continue;
                if (random.nextDouble() * 100.0 < entry.chancePercent) {
                    ItemStack stack = stack(entry, level);
                    if (!stack.isEmpty()) {
                        // The count is uniform between minimumCount and maximumCount and replaces
                        // any count set in the stack NBT.
                        stack.setCount(entry.minimumCount + random.nextInt(entry.maximumCount - entry.minimumCount + 1));
                        out.add(stack);
                    }
                }
                break;
            }
        }
        return out;
    }

    /**
     * Non-blank stackNbt takes priority over item. Any parse error or unknown item ID gives EMPTY,
     * which roll skips and the preview shows as a barrier.
     */
    static ItemStack stack(Entry entry, ServerLevel level) {
        try {
            if (!entry.stackNbt.isBlank()) {
                return ItemStack.parseOptional(level.registryAccess(), TagParser.parseTag(entry.stackNbt));
            }
            ResourceLocation key = ResourceLocation.parse(entry.item);
            return BuiltInRegistries.ITEM.containsKey(key) ? new ItemStack(BuiltInRegistries.ITEM.get(key)) : ItemStack.EMPTY;
        } catch (Exception error) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * require supplies a copy, so the open menu doesn't change if the table is saved again later.
     */
    public void preview(ServerPlayer player, String id) {
        Table table = require(id);
        player.openMenu(new SimpleMenuProvider((menuId, inventory, p) -> new Preview(menuId, inventory, table),
                Component.literal("Gym loot: " + table.id)));
    }

    public static final class Table {
        public String id = "loot";
        public int minimumRolls = 2, maximumRolls = 5;
        public List<Entry> entries = new ArrayList<>();

        /**
         * Clamps rolls to 0 to 54 and raises maximumRolls to at least minimumRolls; for example,
         * min 6 and max 3 becomes 6 and 6. Entries are clamped to weight 1 to 100000, counts 1 to
         * 64 and chance 0 to 100, with a non-finite chance becoming 0. At most 512 entries of at
         * most 100000 weight keep the summed weight within int range. Any throw here makes load
         * skip the file and makes save fail.
         */
        public void normalize(String fileId) {
            id = validId(fileId);
            if (id.contains(":")) throw new IllegalArgumentException("Custom table IDs have no namespace");
            minimumRolls = Math.max(0, Math.min(54, minimumRolls));
            maximumRolls = Math.max(minimumRolls, Math.min(54, maximumRolls));
            if (entries == null) entries = new ArrayList<>();
            if (entries.size() > 512) throw new IllegalArgumentException("At most 512 loot entries");
            for (Entry e : entries) {
                if (e == null) throw new IllegalArgumentException("Null loot entry");
                e.weight = Math.max(1, Math.min(100000, e.weight));
                e.minimumCount = Math.max(1, Math.min(64, e.minimumCount));
                e.maximumCount = Math.max(e.minimumCount, Math.min(64, e.maximumCount));
                e.chancePercent = Double.isFinite(e.chancePercent) ? Math.max(0, Math.min(100, e.chancePercent)) : 0;
                if (e.stackNbt == null) e.stackNbt = "";
                if (e.stackNbt.length() > 32768) throw new IllegalArgumentException("Loot stack NBT too large");
                // The item ID is only parsed so that malformed IDs are rejected; whether the item
                // exists is not checked here.
                ResourceLocation.parse(e.item);
            }
        }
    }

    public static final class Entry {
        public String item = "minecraft:diamond";
        public String stackNbt = "";
        public int weight = 1, minimumCount = 1, maximumCount = 1;
        public double chancePercent = 100.0;
    }

    /**
     * A six-row menu: slots 0 to 44 show one page of 45 entries, slot 45 goes back, 49 closes and
     * 53 goes forward. Every slot refuses placing and pickup.
     */
    private static final class Preview extends AbstractContainerMenu {
        final SimpleContainer contents = new SimpleContainer(54);
        final ServerPlayer player;
        final Table table; int page;

        Preview(int id, Inventory inventory, Table table) {
            super(MenuType.GENERIC_9x6, id);
            this.player = (ServerPlayer) inventory.player;
            this.table = table;
            // Lays the slots out on an 18-pixel grid: column i % 9 and row i / 9.
            for (int i = 0; i < 54; i++) addSlot(new Slot(contents, i, 8 + i % 9 * 18, 18 + i / 9 * 18) {
                @Override public boolean mayPlace(ItemStack stack) { return false; }
                @Override public boolean mayPickup(Player p) { return false; }
            });
            rebuild();
        }

        void rebuild() {
            contents.clearContent();
            // Page p shows entries p*45 to p*45+44, and the lore numbers them from 1.
            for (int i = 0; i < 45 && page * 45 + i < table.entries.size(); i++) {
                Entry e = table.entries.get(page * 45 + i);
                ItemStack stack = stack(e, player.serverLevel());
                if (stack.isEmpty()) stack = Items.BARRIER.getDefaultInstance();
                stack.set(DataComponents.LORE, new ItemLore(List.of(
                        Component.literal("Entry #" + (page * 45 + i + 1) + " | weight " + e.weight),
                        Component.literal("Count " + e.minimumCount + "-" + e.maximumCount + " | chance " + e.chancePercent + "%"),
                        Component.literal("Preview only; rolls " + table.minimumRolls + "-" + table.maximumRolls))));
                contents.setItem(i, stack);
            }
            contents.setItem(45, Items.ARROW.getDefaultInstance());
            contents.setItem(49, Items.BARRIER.getDefaultInstance());
            contents.setItem(53, Items.ARROW.getDefaultInstance());
            broadcastChanges();
        }

        /**
         * Only a left-click pickup navigates. Clearing the carried stack after every click means
         * no item can be taken out. The last page is (size - 1) / 45, so 91 entries give pages 0
         * to 2, and an empty table stays on page 0.
         */
        @Override public void clicked(int slot, int button, ClickType type, Player p) {
            if (type == ClickType.PICKUP && button == 0) {
                if (slot == 45) { page = Math.max(0, page - 1); rebuild(); }
                if (slot == 53) { page = Math.min(Math.max(0, (table.entries.size() - 1) / 45), page + 1); rebuild(); }
                if (slot == 49) p.closeContainer();
            }
            setCarried(ItemStack.EMPTY);
        }
        @Override public ItemStack quickMoveStack(Player p, int slot) { return ItemStack.EMPTY; }
        /**
         * Only the player the menu was opened for may keep it open.
         */
        @Override public boolean stillValid(Player p) { return p == player; }
        @Override public boolean canDragTo(Slot slot) { return false; }
        @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return false; }
    }
}
