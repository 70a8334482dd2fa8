/*
 * Shares one server and an op player across tests that manage custom loot tables with /gyms admin
 * loot. The tests read the saved JSON back from the config folder, page through the preview menu
 * and bind a table to a double chest. Each test uses its own table name (rewards, hoard, coins),
 * so the shared files do not clash.
 */
package dev.talnolin.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.talnolin.TestServer;

import java.nio.file.Files;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Custom loot tables edited with /gyms admin loot, previewed, and rolled into bound chests on first use. */
class LootTablesTest {
    static TestServer server;

    @BeforeAll
    static void start() {
        server = TestServer.start();
        server.run("login Ash op");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * Parses the saved table file for the given id from the config folder.
     */
    static JsonObject table(String id) throws Exception {
        return JsonParser.parseString(Files.readString(server.config("loot_tables/" + id + ".json"))).getAsJsonObject();
    }

    /**
     * Reads the block entity at the position and casts it, so a container must be there.
     */
    static Container chest(int x, int y, int z) {
        return (Container) server.main.server.overworld().getBlockEntity(new BlockPos(x, y, z));
    }

    /**
     * Sums the counts of every slot whose item's toString equals the given id.
     */
    static int count(Container chest, String item) {
        int total = 0;
        for (int i = 0; i < chest.getContainerSize(); i++)
            if (chest.getItem(i).getItem().toString().equals(item)) total += chest.getItem(i).getCount();
        return total;
    }

    @Test
    void commandsEditAndSaveTheTable() throws Exception {
        // The arguments are item, minimum count, maximum count, weight and chance: diamond 2-2,
        // weight 10, chance 100. addheld takes the stack Ash holds (the gold given above) with
        // count 1-3, weight 5, chance 50. The duplicate create and the unknown item are rejected.
        String out = server.run("/give Ash minecraft:gold_ingot 5",
                "Ash /gyms admin loot create rewards", "Ash /gyms admin loot create rewards",
                "Ash /gyms admin loot add rewards minecraft:diamond 2 2 10 100",
                "Ash /gyms admin loot add rewards minecraft:unobtainium 1 1 1 100",
                "Ash /gyms admin loot addheld rewards 1 3 5 50");
        assertTrue(out.contains("[Ash] [TalnoLin] Created loot table rewards"), out);
        assertTrue(out.contains("[Ash] Loot table already exists"), out);
        assertTrue(out.contains("[Ash] Unknown item ID"), out);
        assertTrue(out.contains("[Ash] [TalnoLin] Added loot entry #2 to rewards"), out);
        // The rejected item added no entry, so index 1 is the held gold ingot.
        JsonObject held = table("rewards").getAsJsonArray("entries").get(1).getAsJsonObject();
        assertEquals("minecraft:gold_ingot", held.get("item").getAsString());
        assertTrue(held.get("stackNbt").getAsString().contains("minecraft:gold_ingot"), held.toString());
        assertEquals(50.0, held.get("chancePercent").getAsDouble());
        out = server.run("Ash /gyms admin loot preview rewards", "Ash click 49");
        // Slot 1 shows the second entry with the counts, weight and chance given to addheld.
        assertTrue(out.contains("[Ash]   slot 1: minecraft:gold_ingot x1 \"Gold Ingot\" | Entry #2 | weight 5 | Count 1-3 | chance 50.0%"), out);

        // Removing entry 3 fails because only two exist; removing 2 drops the held entry, and
        // "rolls 3 3" sets both roll bounds to 3.
        out = server.run("Ash /gyms admin loot remove rewards 3", "Ash /gyms admin loot remove rewards 2",
                "Ash /gyms admin loot rolls rewards 3 3", "Ash /gyms admin loot list",
                "Ash /gyms admin loot info rewards", "Ash /gyms admin loot info nothing");
        assertTrue(out.contains("[Ash] Entry does not exist"), out);
        assertTrue(out.contains("[Ash] [TalnoLin] Removed entry 2"), out);
        assertTrue(out.contains("[Ash] [TalnoLin] rewards: 1 entries, 3-3 weighted rolls. /gyms admin loot preview rewards"), out);
        assertTrue(out.contains("[Ash] Unknown custom loot table nothing"), out);
        JsonObject saved = table("rewards");
        assertEquals(3, saved.get("minimumRolls").getAsInt());
        assertEquals(1, saved.getAsJsonArray("entries").size());
        assertEquals("minecraft:diamond", saved.getAsJsonArray("entries").get(0).getAsJsonObject().get("item").getAsString());
    }

    @Test
    void previewPagesThroughTheEntries() throws Exception {
        StringBuilder entries = new StringBuilder();
        // Builds 46 diamond entries, each with a weight equal to its index, so weight 45
        // identifies entry #45.
        for (int i = 1; i <= 46; i++) entries.append(i > 1 ? "," : "").append("{\"item\":\"minecraft:diamond\",\"weight\":").append(i).append('}');
        Files.writeString(server.config("loot_tables/hoard.json"), "{\"entries\":[" + entries + "]}");
        String out = server.run("/gyms admin reload", "login Brock op", "Brock /gyms admin loot preview hoard");
        assertTrue(out.contains("[Brock] menu \"Gym loot: hoard\""), out);
        // Page 1 holds 45 entries in slots 0..44; the file sets no rolls, and the preview shows
        // 2-5.
        assertTrue(out.contains("[Brock]   slot 44: minecraft:diamond x1 \"Diamond\" | Entry #45 | weight 45 | Count 1-1 | chance 100.0% | Preview only; rolls 2-5"), out);
        // Slot 53 moves to page 2, where entry 46 is alone at slot 0.
        out = server.run("Brock click 53");
        assertTrue(out.contains("[Brock]   slot 0: minecraft:diamond x1 \"Diamond\" | Entry #46 | weight 46"), out);
        assertTrue(!out.contains("slot 1:"), out);
        // The output holds both renders, so the Entry #1 check passes if either shows page 1; the
        // tail must be an entry followed by navigation slots 45, 49 and 53.
        out = server.run("Brock click 53", "Brock click 45");
        assertTrue(out.endsWith("Preview only; rolls 2-5\n[Brock]   slot 45: minecraft:arrow x1 \"Arrow\"\n[Brock]   slot 49: minecraft:barrier x1 \"Barrier\"\n[Brock]   slot 53: minecraft:arrow x1 \"Arrow\""), out);
        assertTrue(out.contains("Entry #1 | weight 1"), out);
    }

    @Test
    void boundChestFillsOnceWithBothHalves() {
        // The table yields 3 rolls of exactly 2 diamonds at 100%. Both halves of the double chest
        // are targeted and bound, and binding stone is refused.
        String out = server.run("Ash /gyms admin loot create coins", "Ash /gyms admin loot add coins minecraft:diamond 2 2 1 100",
                "Ash /gyms admin loot rolls coins 3 3",
                "/setblock 3 65 3 minecraft:chest[facing=north,type=left]", "/setblock 4 65 3 minecraft:chest[facing=north,type=right]",
                "Ash hit 3 65 3", "Ash /gyms admin loot bind coins", "Ash hit 4 65 3", "Ash /gyms admin loot bind coins",
                "/setblock 6 65 3 minecraft:stone", "Ash hit 6 65 3", "Ash /gyms admin loot bind coins");
        assertTrue(out.contains("[Ash] [TalnoLin] Loot table assigned to the targeted empty container (one roll on first open)."), out);
        assertTrue(out.contains("[Ash] Target a chest, barrel, or other inventory block"), out);
        // Binding only assigns the table; nothing is rolled until a chest is opened.
        assertTrue(chest(3, 65, 3).isEmpty() && chest(4, 65, 3).isEmpty());

        server.run("Ash use 4 65 3");
        // Opening one half fills both, and each half holds 3 rolls × 2 = 6 diamonds.
        assertEquals(6, count(chest(3, 65, 3), "minecraft:diamond"));
        assertEquals(6, count(chest(4, 65, 3), "minecraft:diamond"));
        // Emptied and opened again, the chest stays empty, so the table rolls only on first open.
        chest(3, 65, 3).clearContent();
        server.run("Ash use 3 65 3");
        assertTrue(chest(3, 65, 3).isEmpty());
    }
}
