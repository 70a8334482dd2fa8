/*
 * Drives a live test server through the gym structure admin commands the way an op player types
 * them. It then checks the chat output, the saved JSON and template files, and the blocks and
 * entities left in the overworld. The four tests run in the fixed order of their Order values and
 * share one server and its world. Later tests therefore rely on the enabled boulder gym, the
 * prizes loot table and the hall template made earlier. The third test closes and restarts the
 * server, replacing the static field, so later helper calls and the AfterAll hook reach the new
 * server.
 */
package dev.talnolin.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.talnolin.TestServer;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.ChestBlock;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Capture, template rules, placement with undo and restart, and natural generation, typed as an op would. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StructureTest {
    /**
     * Reassigned by the restart in the third test; the helpers read it on each call, so they reach
     * whichever server is running.
     */
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.start();
        var gym = server.config("gyms/boulder.json");
        // Turns the first "enabled": false in the boulder gym file into true before the reload
        // that follows; every capture here names boulder. If that text is absent, replaceFirst
        // leaves the file as it was.
        Files.writeString(gym, Files.readString(gym).replaceFirst("\"enabled\": false", "\"enabled\": true"));
        // Ash is logged in as an op and the prizes loot table is created once here; later tests
        // mark chests with it.
        server.run("/gyms admin reload", "login Ash op", "Ash /gyms admin loot create prizes");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /** Builds stone and a north-facing chest on the grass at (x, z) and captures the 4x3x3 box from there. */
    static String capture(String id, int x, int z) {
        // With x 10 and z 10, the stone lands at 11, 65, 11 and the chest at 12, 65, 11. Ash
        // stands on 10, 64, 10 for pos1, and pos2 is 13, 66, 12, which gives a box 4 wide, 3 high
        // and 3 deep, 36 blocks in all. The trailing wait lets the queued capture finish before
        // the caller reads the files.
        return server.run("/setblock " + (x + 1) + " 65 " + (z + 1) + " minecraft:stone",
                "/setblock " + (x + 2) + " 65 " + (z + 1) + " minecraft:chest[facing=north]",
                "Ash tp " + (x + 0.5) + " 64 " + (z + 0.5), "Ash /gyms admin structure pos1",
                "Ash /gyms admin structure pos2 " + (x + 3) + " 66 " + (z + 2),
                "Ash /gyms admin structure save " + id + " boulder", "wait 5");
    }

    static JsonObject json(String file) throws Exception {
        return JsonParser.parseString(Files.readString(server.config(file))).getAsJsonObject();
    }

    static String block(int x, int y, int z) {
        // A BlockState prints as Block{id} followed by its properties, which is why the checks use
        // startsWith for the id and contains for facing.
        return server.main.server.overworld().getBlockState(new BlockPos(x, y, z)).toString();
    }

    @Test @Order(1)
    void captureWritesTemplateAndRefusesBadSelections() throws Exception {
        String out = capture("hall", 10, 10);
        assertTrue(out.contains("[Ash] [TalnoLin] Set selection corner 1 to 10, 64, 10"), out);
        assertTrue(out.contains("[Ash] [TalnoLin] Set corner 2 to 13, 66, 12"), out);
        assertTrue(out.contains("[Ash] [TalnoLin] Capture queued; completion will be reported in chat."), out);
        assertTrue(out.contains("[Ash] [TalnoLin] Saved structure hall (36 blocks)."), out);
        JsonObject def = json("structures/hall.json");
        assertEquals("boulder", def.get("gymId").getAsString());
        assertEquals(4, def.get("width").getAsInt());
        assertEquals(3, def.get("depth").getAsInt());
        assertTrue(Files.size(server.config("structures/templates/hall.nbt")) > 0);

        // hall2 names a gym that does not exist, and hall is already taken by the first capture.
        // pos2 at y -40 makes the box 64 - (-40) + 1 = 105 blocks tall, over the 96 limit. Misty
        // has set only pos1.
        out = server.run("Ash /gyms admin structure save hall2 nogym", "Ash /gyms admin structure save hall boulder",
                "Ash /gyms admin structure pos2 10 -40 12", "Ash /gyms admin structure save tall boulder",
                "login Misty op", "Misty /gyms admin structure pos1", "Misty /gyms admin structure save solo boulder");
        assertTrue(out.contains("[Ash] Unknown gym"), out);
        assertTrue(out.contains("[Ash] Structure exists; use a new ID to preserve existing templates"), out);
        assertTrue(out.contains("[Ash] Build exceeds 96 blocks per side or 65,536 blocks total"), out);
        assertTrue(out.contains("[Misty] Select pos1 and pos2 first"), out);
        // The refused tall save writes no definition file.
        assertFalse(Files.exists(server.config("structures/tall.json")));
    }

    @Test @Order(2)
    void templateRulesAreSaved() throws Exception {
        // The dojo box runs over x 10..13, y 64..66 and z -20..-18, with its chest at 12, 65, -19;
        // Ash sets the origin standing on 10, 64, -21.
        capture("dojo", 10, -20);
        String out = server.run("Ash tp 10.5 64 -20.5", "Ash /gyms admin structure origin dojo",
                "Ash tp 11.5 65 -18.5", "Ash /gyms admin structure leader dojo",
                "Ash use 12 65 -19", "Ash /gyms admin structure lootmark dojo prizes",
                "Ash /gyms admin structure enable dojo true",
                "Ash /gyms admin structure spawnrules dojo 40 8 minecraft:plains",
                "Ash /gyms admin structure village dojo minecraft:village_plains",
                "Ash /gyms admin structure list", "Ash /gyms admin structure info dojo",
                "Ash /gyms admin structure info nowhere", "/setblock 15 65 -19 minecraft:chest", "Ash use 15 65 -19",
                "Ash /gyms admin structure lootmark dojo prizes");
        assertTrue(out.contains("[Ash] [TalnoLin] Leader marker saved at your feet, including facing direction."), out);
        assertTrue(out.contains("[Ash] [TalnoLin] Loot marker saved for the targeted container."), out);
        assertTrue(out.contains("[Ash] [TalnoLin] dojo, hall"), out);
        // The list shows dojo before hall. The spawnrules values 40 and 8 appear as 40.0% and 8
        // chunks, and the village command switches villagesOnly on.
        assertTrue(out.contains("[Ash] [TalnoLin] dojo | 4x3x3 | gym=boulder | enabled=true | leader=true | loot=1 | 40.0% / 8 chunks"
                + " | biomes=[minecraft:plains] | villagesOnly=true [minecraft:village_plains]"), out);
        assertTrue(out.contains("[Ash] Unknown structure nowhere"), out);
        // The second chest at x 15 lies east of the box's edge at x 13, so its loot mark is
        // refused.
        assertTrue(out.contains("[Ash] Container is outside the saved structure"), out);
        JsonObject def = json("structures/dojo.json");
        // The origin is one block north of the captured corner, so the chest is at z 2 and the leader at 1.5, 1, 2.5.
        assertEquals(1.5, def.get("leaderX").getAsDouble());
        assertEquals(1.0, def.get("leaderY").getAsDouble());
        assertEquals(2.5, def.get("leaderZ").getAsDouble());
        JsonObject marker = def.getAsJsonArray("loot").get(0).getAsJsonObject();
        // Each coordinate is a JSON number printed through toString. The chest at world 12, 65,
        // -19 minus the origin 10, 64, -21 gives 2 1 2.
        assertEquals("2 1 2 prizes", marker.get("x") + " " + marker.get("y") + " " + marker.get("z") + " " + marker.get("table").getAsString());
        assertTrue(def.get("enabled").getAsBoolean());
        JsonObject gen = def.getAsJsonObject("generation");
        assertEquals(8, gen.get("spacingChunks").getAsInt());
        assertTrue(gen.get("villagesOnly").getAsBoolean());
    }

    @Test @Order(3)
    void placeRotatedUndoAndKeepStateOverRestart() throws Exception {
        // No origin is set for arena, so its captured corner -20, 64, -20 is local zero. Stone
        // sits at local 1, 1, 1, the chest at 2, 1, 1, and the leader at -18.5, 65, -17.5 is local
        // 1.5, 1, 2.5.
        capture("arena", -20, -20);
        server.run("Ash tp -18.5 65 -17.5", "Ash /gyms admin structure leader arena",
                "Ash use -18 65 -19", "Ash /gyms admin structure lootmark arena prizes");
        // Rotation 1 maps the 4 by 3 footprint onto x 20..22 and z 20..23. The second placement,
        // at 22, 64, 22 with rotation 0, would cover x 22..25 and z 22..24, so it overlaps and is
        // refused.
        String out = server.run("Ash tp 0.5 65 0.5", "Ash /gyms admin structure placeat arena 20 64 20 1 confirm", "wait 10",
                "Ash /gyms admin structure placeat arena 22 64 22 0 confirm", "Ash /gyms admin structure placements", "entities");
        // Only the first placement gets queued, so the first match is its ID.
        Matcher queued = Pattern.compile("Queued placement (\\S+)").matcher(out);
        assertTrue(queued.find(), out);
        String id = queued.group(1);
        assertTrue(out.contains("[Ash] Build overlaps a recorded gym structure"), out);
        assertTrue(out.contains("[Ash] [TalnoLin] " + id + " | arena | COMPLETE | minecraft:overworld 20 64 20"), out);
        // One quarter turn: local (x, y, z) goes to (2 - z, y, x); the chest turns from north to east.
        assertTrue(block(21, 65, 21).startsWith("Block{minecraft:stone}"), block(21, 65, 21));
        // The chest at local 2, 1, 1 turns to 1, 1, 2, which is world 21, 65, 22.
        assertTrue(block(21, 65, 22).contains("facing=east"), block(21, 65, 22));
        ServerLevel level = server.main.server.overworld();
        // The loot mark is carried onto the placed chest's block entity as a persistent
        // TalnoLinLoot string.
        assertEquals("prizes", level.getBlockEntity(new BlockPos(21, 65, 22)).getPersistentData().getString("TalnoLinLoot"));
        // The leader stood at local (1.5, 1, 2.5), which turns to (0.5, 1, 1.5).
        assertTrue(out.contains("pixelmon:npc minecraft:overworld 20, 65, 21 {TalnoLinGym:\"boulder\",TalnoLinManaged:1b,TalnoLinStructure:\"" + id + "\"}"), out);

        // "nothing" is not a placement ID, so only the second undo acts.
        out = server.run("Ash /gyms admin structure undo nothing confirm", "Ash /gyms admin structure undo " + id + " confirm",
                "wait 10", "Ash /gyms admin structure placements", "entities");
        assertTrue(out.contains("[Ash] Unknown placement UUID"), out);
        assertTrue(out.contains("[Ash] [TalnoLin] Undo queued. Edited structures are protected from overwrite."), out);
        assertTrue(out.contains(id + " | arena | UNDONE |"), out);
        assertFalse(out.contains("TalnoLinStructure:\"" + id), out);
        // The undo restores the air that stood there before, and the chest's block entity goes
        // with it.
        assertTrue(block(21, 65, 21).startsWith("Block{minecraft:air}"), block(21, 65, 21));
        assertNull(level.getBlockEntity(new BlockPos(21, 65, 22)));

        // "place" builds on the block under the player and waits until the player has left the footprint.
        out = server.run("Ash tp 30.5 65 -29.5", "Ash /gyms admin structure place arena 0 confirm", "wait 5",
                "Ash /gyms admin structure placements", "Ash tp 0.5 65 0.5", "wait 5");
        // The status is listed while Ash still stands inside the footprint at x 30..33 and z
        // -30..-28. The blocks are checked only after Ash has moved away and the last wait has
        // passed.
        assertTrue(out.contains("| arena | PREPARING |") || out.contains("| arena | PLACING |"), out);
        // Ash stood above 30, 64, -30, so with rotation 0 the chest at local 2, 1, 1 lands at 32,
        // 65, -29 and still faces north.
        assertTrue(block(32, 65, -29).contains("facing=north"), block(32, 65, -29));

        // Restarting replaces the static server; the level taken above belongs to the old server
        // and is not read again.
        server.close();
        server = TestServer.start();
        // Ash must log in again on the new server. The placeat at 31, 64, -30 falls inside the
        // kept placement's footprint, and its refusal shows the record survived the restart.
        out = server.run("login Ash op", "Ash /gyms admin structure placements",
                "Ash /gyms admin structure placeat arena 31 64 -30 0 confirm");
        assertTrue(out.contains(id + " | arena | UNDONE | minecraft:overworld 20 64 20"), out);
        Matcher kept = Pattern.compile("(\\S+) \\| arena \\| COMPLETE \\| minecraft:overworld 30 64 -30").matcher(out);
        assertTrue(kept.find(), out);
        assertTrue(out.contains("[Ash] Build overlaps a recorded gym structure"), out);
        // The placed blocks were saved with their chunks, so the placement still stands and its undo puts back what was there.
        assertTrue(block(32, 65, -29).contains("facing=north"), block(32, 65, -29));
        server.run("Ash /gyms admin structure undo " + kept.group(1) + " confirm", "wait 10");
        assertTrue(block(32, 65, -29).startsWith("Block{minecraft:air}"), block(32, 65, -29));
    }

    @Test @Order(4)
    void enabledTemplateGeneratesOnNewChunksWithItsLeader() {
        capture("outpost", -20, 10);
        // The rules give a chance of 100 and a spacing of 2 chunks, limited to plains.
        server.run("Ash tp -18.5 65 12.5", "Ash /gyms admin structure leader outpost",
                "Ash /gyms admin structure enable outpost true", "Ash /gyms admin structure spawnrules outpost 100 2 minecraft:plains");
        // The teleport to 1000, 1000 loads chunks far from every earlier build, and the long wait
        // gives generation time to place one there.
        String out = server.run("Ash tp 1000.5 65 1000.5", "wait 100", "Ash /gyms admin structure placements", "entities");
        // The groups match digits only, so this finds a completed outpost at non-negative x and z,
        // at y 65.
        Matcher placed = Pattern.compile("(\\S+) \\| outpost \\| COMPLETE \\| minecraft:overworld (\\d+) 65 (\\d+)").matcher(out);
        assertTrue(placed.find(), out);
        // The entity listing must include a managed NPC tagged with this placement's ID, meaning
        // the leader was spawned along with the generated structure.
        assertTrue(out.contains("TalnoLinStructure:\"" + placed.group(1) + "\""), out);
        int x = Integer.parseInt(placed.group(2)), z = Integer.parseInt(placed.group(3));
        // A distance under 48 keeps the placement within 47 blocks of where Ash arrived, less than
        // three 16-block chunks.
        assertTrue(Math.abs(x - 1000) < 48 && Math.abs(z - 1000) < 48, out);
    }
}
