/*
 * Describes one payout of money, extra currencies, experience, items, command strings and
 * messages, and keeps every part inside fixed bounds. normalize clamps and trims all fields in
 * place. plus and times build new bundles from copies and end by normalizing them, so their
 * results respect the same limits. Only one extra currency id survives canonicalCurrency, under
 * three accepted spellings, and any other key is dropped.
 */
package dev.talnolin.config;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class RewardBundle {
    public static final String VISCRIPT_SHOP_CURRENCY = "viscriptshop";

    public BigDecimal money = BigDecimal.ZERO;
    public Map<String, BigDecimal> currencies = new LinkedHashMap<>();
    public int experience = 0;
    public List<RewardItem> items = new ArrayList<>();
    public List<String> commands = new ArrayList<>();
    public List<String> messages = new ArrayList<>();
    public boolean broadcast = false;

    /**
     * Mutates and returns this. The null-list guards must run before the stream lines, which would
     * otherwise throw. Zero-count items are kept here; only times drops them.
     */
    public RewardBundle normalize() {
        money = clampMoney(money);
        currencies = normalizeCurrencies(currencies);
        experience = Math.max(0, Math.min(10_000_000, experience));
        if (items == null) items = new ArrayList<>();
        if (commands == null) commands = new ArrayList<>();
        if (messages == null) messages = new ArrayList<>();
        // The limit counts non-null entries, so at most 64 items survive, and each is normalized
        // in place.
        items = new ArrayList<>(items.stream().filter(Objects::nonNull).limit(64).map(RewardItem::normalize).toList());
        commands = clean(commands, 64, 512);
        messages = clean(messages, 32, 512);
        return this;
    }

    /**
     * Items are copied one by one, so edits to the copy's items leave this bundle's items
     * untouched. Expects non-null collections, as normalize leaves them.
     */
    public RewardBundle copy() {
        RewardBundle out = new RewardBundle();
        out.money = money; out.currencies = new LinkedHashMap<>(currencies); out.experience = experience;
        out.items = new ArrayList<>(items.stream().map(RewardItem::copy).toList());
        out.commands = new ArrayList<>(commands); out.messages = new ArrayList<>(messages); out.broadcast = broadcast;
        return out;
    }

    /**
     * Sums this bundle and other into a new bundle without changing either. Example: money 10.50
     * plus 5.255 gives 15.755, which clampMoney cuts to 15.75. Combined commands beyond 64 are
     * dropped by the final normalize.
     */
    public RewardBundle plus(RewardBundle other) {
        RewardBundle out = copy();
        if (other == null) return out;
        out.money = clampMoney(out.money.add(other.money == null ? BigDecimal.ZERO : other.money));
        if (other.currencies != null) other.currencies.forEach((currency, amount) -> {
            String id = canonicalCurrency(currency);
            // Amounts under aliases such as vss and viscript_shop add up under one key, and a sum
            // above the cap is cut back by normalize.
            if (!id.isEmpty()) out.currencies.merge(id, clampCurrency(amount), BigDecimal::add);
        });
        out.experience = Math.min(10_000_000, out.experience + Math.max(0, other.experience));
        out.items.addAll(other.items.stream().map(RewardItem::copy).toList());
        out.commands.addAll(other.commands); out.messages.addAll(other.messages);
        out.broadcast |= other.broadcast;
        return out.normalize();
    }

    /**
     * Scales a copy by a multiplier held to 0..100000. Example: 250 experience times 3 gives 750,
     * computed as a long so a large product cannot wrap before the 10,000,000 cap.
     */
    public RewardBundle times(int multiplier) {
        int count = Math.max(0, Math.min(100_000, multiplier));
        RewardBundle out = new RewardBundle();
        out.money = clampMoney(money.multiply(BigDecimal.valueOf(count)));
        currencies.forEach((currency, amount) -> out.currencies.put(currency, clampCurrency(amount.multiply(BigDecimal.valueOf(count)))));
        out.experience = (int) Math.min(10_000_000L, (long) experience * count);
        for (RewardItem item : items) {
            RewardItem copy = item.copy();
            // Each stack caps at 64, so 20 diamonds times 5 yields 64, not 100. A multiplier of 0
            // leaves count 0 and the item is skipped.
            copy.count = (int) Math.min(64L, (long) copy.count * count);
            if (copy.count > 0) out.items.add(copy);
        }
        // Commands repeat once per unit for up to 64 rounds, and normalize then keeps the first 64
        // lines, so 3 commands times 30 gives 90 lines cut to 64. Messages are added once, not
        // repeated.
        for (int i = 0; i < Math.min(count, 64); i++) out.commands.addAll(commands);
        out.messages.addAll(messages); out.broadcast = broadcast;
        return out.normalize();
    }

    /**
     * broadcast is ignored, and a bundle holding only messages is not empty, even after times(0).
     */
    public boolean isEmpty() {
        return money.signum() == 0 && currencies.values().stream().allMatch(value -> value.signum() == 0)
                && experience == 0 && items.isEmpty() && commands.isEmpty() && messages.isEmpty();
    }

    /**
     * Accepts any alias. An unknown id maps to an empty key, which normalize never stores, so it
     * reads as zero.
     */
    public BigDecimal currency(String id) {
        return currencies.getOrDefault(canonicalCurrency(id), BigDecimal.ZERO);
    }

    /**
     * The result always has two decimals rounded toward zero and lies within 0.00 to
     * 1,000,000,000,000.00; null and negative values become 0.00.
     */
    private static BigDecimal clampMoney(BigDecimal value) {
        if (value == null || value.signum() < 0) return BigDecimal.ZERO.setScale(2, RoundingMode.DOWN);
        BigDecimal max = new BigDecimal("1000000000000.00");
        return value.min(max).setScale(2, RoundingMode.DOWN);
    }

    private static Map<String, BigDecimal> normalizeCurrencies(Map<String, BigDecimal> input) {
        LinkedHashMap<String, BigDecimal> out = new LinkedHashMap<>();
        if (input == null) return out;
        // Only the first 16 raw entries are read, and they are counted before unknown ids are
        // dropped.
        input.entrySet().stream().filter(Objects::nonNull).limit(16).forEach(entry -> {
            String id = canonicalCurrency(entry.getKey());
            if (!id.isEmpty()) out.merge(id, clampCurrency(entry.getValue()), BigDecimal::add);
        });
        // Re-clamps because merging several aliases can sum past the cap, then drops zero amounts.
        out.replaceAll((id, amount) -> clampCurrency(amount));
        out.values().removeIf(amount -> amount.signum() == 0);
        return out;
    }

    private static String canonicalCurrency(String raw) {
        // Locale.ROOT keeps the lower-casing independent of the server locale.
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return switch (value) {
            case "viscriptshop", "viscript_shop", "vss" -> VISCRIPT_SHOP_CURRENCY;
            default -> "";
        };
    }

    private static BigDecimal clampCurrency(BigDecimal value) {
        // Whole units only, so 12.9 becomes 12, and values cap at Integer.MAX_VALUE.
        if (value == null || value.signum() < 0) return BigDecimal.ZERO.setScale(0, RoundingMode.DOWN);
        return value.min(BigDecimal.valueOf(Integer.MAX_VALUE)).setScale(0, RoundingMode.DOWN);
    }

    private static ArrayList<String> clean(List<String> input, int count, int length) {
        ArrayList<String> out = new ArrayList<>();
        if (input == null) return out;
        // Blank lines still count toward the limit, since they are dropped after it. Line breaks
        // become spaces so each entry stays on one line, and each entry is then cut to length
        // characters.
        input.stream().filter(Objects::nonNull).limit(count).forEach(value -> {
            String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
            if (!clean.isEmpty()) out.add(clean.substring(0, Math.min(length, clean.length())));
        });
        return out;
    }

    public static final class RewardItem {
        public String id = "minecraft:diamond";
        public int count = 1;
        public RewardItem normalize() {
            // Ids must look like namespace:path in lower case; anything else, including null,
            // becomes minecraft:air. Count is held to 0..64.
            if (id == null || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) id = "minecraft:air";
            count = Math.max(0, Math.min(64, count));
            return this;
        }
        public RewardItem copy() { RewardItem out = new RewardItem(); out.id = id; out.count = count; return out; }
    }
}
