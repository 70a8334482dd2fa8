/*
 * Connects the mod to NeoForge. The constructor adds network registration to the mod bus and
 * registers the static Events handlers on the game bus. Those handlers forward server start, stop
 * and tick, logins, commands, permission nodes, chunk loads and player clicks to the gym services.
 * Handlers that use GymService's structures or adventure parts check them for null first and do
 * nothing while they are absent.
 */
package dev.talnolin;

import com.mojang.logging.LogUtils;
import com.pixelmonmod.pixelmon.entities.npcs.NPC;

import dev.talnolin.adventure.AdventureService;
import dev.talnolin.command.StellarCommands;
import dev.talnolin.config.ConfigManager;
import dev.talnolin.network.GymNetwork;
import dev.talnolin.permission.GymPermissions;
import dev.talnolin.service.GymService;
import dev.talnolin.service.NpcService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;

import org.slf4j.Logger;

@Mod(TalnoLin.MODID)
public final class TalnoLin
{
    public static final String MODID = "stellar_gyms";

    public static final Logger LOGGER = LogUtils.getLogger();

    public TalnoLin(IEventBus modBus) {
        modBus.addListener(GymNetwork::register);
        NeoForge.EVENT_BUS.register(Events.class);
        LOGGER.info("TalnoLin bootstrapped");
    }

    public static final class Events {
        private Events() { }

        @SubscribeEvent public static void commands(final RegisterCommandsEvent event) {
            StellarCommands.register(event.getDispatcher());
        }

        @SubscribeEvent public static void permissions(final PermissionGatherEvent.Nodes event) {
            event.addNodes(GymPermissions.nodes());
        }

        /**
         * GymService.start receives the running server here, and stop and tick call it without
         * arguments.
         */
        @SubscribeEvent public static void started(final ServerStartedEvent event) { GymService.start(event.getServer()); }

        @SubscribeEvent public static void stopping(final ServerStoppingEvent event) { GymService.stop(); }

        @SubscribeEvent public static void tick(final ServerTickEvent.Post event) { GymService.tick(); }

        @SubscribeEvent public static void login(final PlayerEvent.PlayerLoggedInEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) GymService.loggedIn(player);
        }

        @SubscribeEvent public static void logout(final PlayerEvent.PlayerLoggedOutEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) GymService.loggedOut(player);
        }

        @SubscribeEvent public static void chunk(final ChunkEvent.Load event) {
            // The structure work is queued on the server thread with execute instead of running
            // inside the load event.
            if (event.getLevel() instanceof ServerLevel level && event.getChunk() instanceof LevelChunk chunk && GymService.structures() != null) {
                level.getServer().execute(() -> {
                    // Structures is checked again because the service can be stopped between
                    // queueing the task and running it.
                    if (GymService.structures() != null) GymService.structures().chunkLoaded(level, chunk, event.isNewChunk());
                });
            }
        }

        @SubscribeEvent public static void loot(final PlayerInteractEvent.RightClickBlock event) {
            // Only main-hand clicks go on, so a click that fires for both hands is handled once.
            if (!(event.getEntity() instanceof ServerPlayer player) || event.getHand() != InteractionHand.MAIN_HAND) return;
            if (GymService.structures() == null) return;
            try {
                // The order matters: a mode-2 selection, then interact, then openCase. A step that
                // reports true cancels the click and ends it. If none does, control falls through
                // to opening loot at the clicked position.
                if (GymService.adventure() != null) {
                    if (GymService.adventure().world.select(player, event.getPos(), 2)) {
                        event.setCanceled(true);
                        return;
                    }
                    GymService.adventure().interact(player, event.getPos());
                    if (GymService.adventure().world.openCase(player, event.getPos())) {
                        event.setCanceled(true);
                        return;
                    }
                }
            } catch (RuntimeException error) {
                AdventureService.tell(player, error.getMessage());
                event.setCanceled(true);
                return;
            }
            GymService.structures().loot.open(player.serverLevel(), event.getPos());
        }

        @SubscribeEvent public static void builderLeft(final PlayerInteractEvent.LeftClickBlock event) {
            if (!(event.getEntity() instanceof ServerPlayer player) || GymService.adventure() == null) return;
            try {
                // Left clicks use selection mode 1, while right clicks in loot use mode 2; the
                // event is cancelled only when select reports true.
                if (GymService.adventure().world.select(player, event.getPos(), 1)) event.setCanceled(true);
            } catch (RuntimeException error) {
                event.setCanceled(true);
                AdventureService.tell(player, error.getMessage());
            }
        }

        @SubscribeEvent public static void interact(final PlayerInteractEvent.EntityInteract event) {
            if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof ServerPlayer player) || !(event.getTarget() instanceof NPC npc)) return;
            final String gymId = NpcService.gymId(npc);
            // NPCs with a blank gym id, or an id with no gym config, keep the default interaction.
            // Otherwise the event is cancelled and a challenge is started.
            if (gymId.isBlank() || ConfigManager.gym(gymId).isEmpty()) return;
            event.setCanceled(true);
            GymService.challenges().challenge(player, gymId, true);
        }
    }

}
