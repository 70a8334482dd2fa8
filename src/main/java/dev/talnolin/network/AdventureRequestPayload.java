/*
 * Client request for an adventure UI action plus the view to show next. The handler queues
 * process, which checks the OPEN and CLIENT permissions and a 150 ms per-player gap. It then
 * bounds JSON nesting, parses the object, runs the op through AdventureUI.act and builds a view,
 * adding loot simulation or structure preview data for some ops. Every path ends in one
 * AdventureViewPayload reply echoing the request id and open flag, and any failure becomes an
 * error view.
 */
package dev.talnolin.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.talnolin.TalnoLin;
import dev.talnolin.adventure.AdventureAdmin;
import dev.talnolin.adventure.AdventureConfig;
import dev.talnolin.adventure.AdventureUI;
import dev.talnolin.config.ConfigManager;
import dev.talnolin.permission.GymPermissions;
import dev.talnolin.service.GymService;
import dev.talnolin.world.StructureDefinition;
import dev.talnolin.world.StructureMath;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AdventureRequestPayload(long request, boolean open, String json) implements CustomPacketPayload {
    public static final Type<AdventureRequestPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath(TalnoLin.MODID, "adventure_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AdventureRequestPayload> STREAM_CODEC = new StreamCodec<>() {
        public AdventureRequestPayload decode(RegistryFriendlyByteBuf b) {
            // Fields are read in the order encode writes them, and the JSON is capped at 32768
            // characters both ways.
            return new AdventureRequestPayload(b.readVarLong(), b.readBoolean(), b.readUtf(32768));
        }

        public void encode(RegistryFriendlyByteBuf b, AdventureRequestPayload p) {
            b.writeVarLong(p.request);
            b.writeBoolean(p.open);
            b.writeUtf(p.json, 32768);
        }
    };

    /**
     * Time of each player's last accepted request, in epoch milliseconds. Only forget removes
     * entries.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    public static void handle(AdventureRequestPayload msg, IPayloadContext ctx) {
        if (ctx.player() instanceof ServerPlayer player) {
            // Payloads whose sender is not a ServerPlayer are dropped with no reply.
            ctx.enqueueWork(() -> process(player, msg));
        }
    }

    public static void forget(UUID id) {
        LAST.remove(id);
    }

    private static void process(ServerPlayer player, AdventureRequestPayload msg) {
        AdventureUI.View view;
        try {
            AdventureConfig.require(GymPermissions.has(player, GymPermissions.OPEN)
                            && GymPermissions.has(player, GymPermissions.CLIENT),
                    "Client gym access is not permitted");
            long now = System.currentTimeMillis();
            long previous = LAST.getOrDefault(player.getUUID(), 0L);
            AdventureConfig.require(now - previous >= 150L, "Please wait briefly before sending another action");
            // The time is stored only after the gap check passes. For example, requests at 1000
            // and 1100 ms leave 1000 stored, and a request at 1150 ms is accepted.
            LAST.put(player.getUUID(), now);
            // The depth scan runs before parsing, so deep nesting is rejected without building a
            // tree. It runs after the timestamp update, so a rejected payload still counts toward
            // the gap.
            checkDepth(msg.json);
            JsonObject input = JsonParser.parseString(msg.json).getAsJsonObject();
            // A missing op defaults to view, and the op is capped at 32 characters before act runs
            // it.
            String op = input.has("op") ? input.get("op").getAsString() : "view";
            AdventureConfig.require(op.length() <= 32, "Invalid operation");
            // act runs before the view arguments below are read and length-checked.
            AdventureUI.act(player, op, input);
            String target = input.has("target") ? input.get("target").getAsString() : "";
            String kind = input.has("kind") ? input.get("kind").getAsString() : "";
            String viewName = input.has("view") ? input.get("view").getAsString() : "overview";
            String query = input.has("search") ? input.get("search").getAsString() : "";
            AdventureConfig.require(target.length() <= 128 && kind.length() <= 32
                            && viewName.length() <= 32 && query.length() <= 128,
                    "View arguments too long");
            // Some ops override the requested view. gym shows the dossier of the named gym,
            // simulate_loot shows rewards with a simulation: target, and the builder ops in the
            // set below show review.
            if (op.equals("gym")) {
                viewName = "dossier";
                target = AdventureAdmin.string(input, "gym");
            }
            if (op.equals("simulate_loot")) {
                viewName = "rewards";
                target = "simulation:" + AdventureAdmin.string(input, "id");
            }
            if (Set.of("stage_field", "capture_team", "spec_team", "create", "builder_op", "retry").contains(op)) {
                viewName = "review";
            }
            view = AdventureUI.build(player, viewName, target, kind,
                    input.has("page") ? input.get("page").getAsInt() : 0, query);
            // The simulation is added after the view is built, using the id argument with the
            // constants 1000 and 42L.
            if (op.equals("simulate_loot")) {
                view.stats.put("simulation", AdventureUI.simulate(
                        AdventureAdmin.string(input, "id"), 1000, 42L));
            }
            if (op.equals("preview")) {
                // Server-generated preview coordinates; the client never supplies these values.
                AdventureAdmin.require(player, GymPermissions.STRUCTURE);
                // Preview also needs the STRUCTURE permission, and the target must resolve to a
                // structure definition.
                StructureDefinition def = GymService.structures().require(target);
                int rotation = input.has("rotation") ? input.get("rotation").getAsInt() : 0;
                AdventureConfig.require(rotation >= 0 && rotation < 4, "Rotation must be 0-3");
                // Odd rotations swap width and depth. For example, a structure 5 wide and 9 deep
                // gives a footprint 9 along x and 5 along z at rotation 1.
                int pw = rotation % 2 == 0 ? def.width : def.depth;
                int pd = rotation % 2 == 0 ? def.depth : def.width;
                // The origin is the block below the player's feet. The max corner adds the
                // footprint and height, and the leader marker adds the rotated leader offset.
                BlockPos pos = player.blockPosition().below();
                double[] leader = StructureMath.rotate(def.leaderX, def.leaderY, def.leaderZ,
                        def.width, def.depth, rotation);
                view.stats.put("overlay", Map.of(
                        "dimension", player.level().dimension().location().toString(),
                        "min", List.of(pos.getX(), pos.getY(), pos.getZ()),
                        "max", List.of(pos.getX() + pw, pos.getY() + def.height, pos.getZ() + pd),
                        "leader", List.of(pos.getX() + leader[0], pos.getY() + leader[1], pos.getZ() + leader[2]),
                        "expires", System.currentTimeMillis() + 60_000L,
                        "rotation", rotation));
                view.message = "World preview active for 60 seconds. No blocks or NPCs have been placed.";
            }
            // A view over the packet limit throws here and is answered with the error view.
            AdventureViewPayload.send(player, msg.request, msg.open, view);
            return;
        } catch (Exception error) {
            view = new AdventureUI.View();
            view.view = "error";
            view.title = "ACTION NOT COMPLETED";
            view.message = error.getMessage() == null
                    ? "The action could not be completed. Check the server log." : error.getMessage();
            view.admin = GymPermissions.has(player, GymPermissions.ADMIN);
            view.theme = ConfigManager.global().mainMenuTheme;
            view.sounds = ConfigManager.global().clientSounds;
            view.animations = ConfigManager.global().clientAnimations;
        }
        // The error path replies here, echoing the request id and open flag as the success path does.
        AdventureViewPayload.send(player, msg.request, msg.open, view);
    }

    /**
     * Rejects JSON nested more than 32 deep by counting brackets outside strings, so brackets
     * inside string values never count. For example, 33 leading [ characters throw on the 33rd.
     * Closers only decrement, and any imbalance is left for the parser.
     */
    public static void checkDepth(String json) {
        int depth = 0;
        boolean quoted = false;
        boolean escaped = false;
        for (char current : json.toCharArray()) {
            if (quoted) {
                if (escaped) {
                    escaped = false;
                } else if (current == '\\') {
                    escaped = true;
                } else if (current == '"') {
                    quoted = false;
                }
                continue;
            }
            if (current == '"') {
                quoted = true;
            } else if (current == '{' || current == '[') {
                if (++depth > 32) throw new IllegalArgumentException("JSON nesting is too deep");
            } else if (current == '}' || current == ']') depth--;
        }
    }

    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
