// Stand-in for Pixelmon's StorageProxy (host program, not rebuilt): each player's party, one per UUID and server, read from and saved to the world folder (pokemon/<uuid>.pk) as the host does.
package com.pixelmonmod.pixelmon.api.storage;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class StorageProxy {
    private static final Map<MinecraftServer, Map<UUID, PlayerPartyStorage>> PARTIES = new WeakHashMap<>();

    static {
        // This stub writes parties to disk only when their server stops, unlike Pixelmon, which
        // also saves party storage while the server is running.
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, event -> save(event.getServer()));
    }

    private StorageProxy() {}

    public static PlayerPartyStorage getPartyNow(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        synchronized (PARTIES) {
            return PARTIES.computeIfAbsent(server, s -> new HashMap<>())
                    .computeIfAbsent(player.getUUID(), uuid -> load(server, uuid));
        }
    }

    private static Path file(MinecraftServer server, UUID uuid) {
        return server.getWorldPath(LevelResource.ROOT).resolve("pokemon").resolve(uuid + ".pk");
    }

    private static PlayerPartyStorage load(MinecraftServer server, UUID uuid) {
        PlayerPartyStorage party = new PlayerPartyStorage(uuid);
        Path file = server == null ? null : file(server, uuid);
        if (file == null || !Files.isRegularFile(file)) return party;
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            for (int slot = 0; slot < PartyStorage.SIZE; slot++)
                if (tag.contains("party" + slot)) party.set(slot, PokemonFactory.create(tag.getCompound("party" + slot), server.registryAccess()));
            party.battleEnabled = !tag.contains("BattleEnabled") || tag.getBoolean("BattleEnabled");
            return party;
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not read party file " + file, exception);
        }
    }

    /** Writes the parties of the stopping server to its world folder and forgets them. */
    private static void save(MinecraftServer server) {
        Map<UUID, PlayerPartyStorage> parties;
        synchronized (PARTIES) {
            parties = PARTIES.remove(server);
        }
        if (parties == null) return;
        for (PlayerPartyStorage party : parties.values()) {
            CompoundTag tag = new CompoundTag();
            Pokemon[] slots = party.getAll();
            for (int slot = 0; slot < slots.length; slot++)
                if (slots[slot] != null) tag.put("party" + slot, slots[slot].writeToNBT(new CompoundTag(), server.registryAccess()));
            tag.putBoolean("BattleEnabled", party.battleEnabled);
            try {
                Path file = file(server, party.uuid);
                Files.createDirectories(file.getParent());
                NbtIo.writeCompressed(tag, file);
            } catch (IOException exception) {
                throw new UncheckedIOException("Could not save party of " + party.uuid, exception);
            }
        }
    }
}
