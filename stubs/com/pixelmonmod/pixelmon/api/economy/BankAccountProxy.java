// Stand-in for Pixelmon's BankAccountProxy (host program, not rebuilt): the bank backend, one account per player UUID and server, read from and saved to the world folder (pokemon/bank.dat).
package com.pixelmonmod.pixelmon.api.economy;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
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

public final class BankAccountProxy {
    private static final Map<MinecraftServer, Map<UUID, BankAccount>> ACCOUNTS = new WeakHashMap<>();

    static {
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, event -> save(event.getServer()));
    }

    private BankAccountProxy() {}

    public static boolean hasImplementation() {
        return true;
    }

    public static BankAccount getBankAccountNow(ServerPlayer player) {
        if (player == null) return null;
        MinecraftServer server = player.getServer();
        synchronized (ACCOUNTS) {
            return ACCOUNTS.computeIfAbsent(server, BankAccountProxy::load).computeIfAbsent(player.getUUID(), BankAccount::new);
        }
    }

    private static Path file(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("pokemon").resolve("bank.dat");
    }

    private static Map<UUID, BankAccount> load(MinecraftServer server) {
        Map<UUID, BankAccount> accounts = new HashMap<>();
        if (server == null || !Files.isRegularFile(file(server))) return accounts;
        try {
            CompoundTag tag = NbtIo.readCompressed(file(server), NbtAccounter.unlimitedHeap());
            for (String key : tag.getAllKeys()) {
                BankAccount account = new BankAccount(UUID.fromString(key));
                account.add(new BigDecimal(tag.getString(key)));
                accounts.put(account.getIdentifier(), account);
            }
            return accounts;
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not read " + file(server), exception);
        }
    }

    /** Writes the balances of the stopping server to its world folder and forgets them. */
    private static void save(MinecraftServer server) {
        Map<UUID, BankAccount> accounts;
        synchronized (ACCOUNTS) {
            accounts = ACCOUNTS.remove(server);
        }
        if (accounts == null || server == null) return;
        CompoundTag tag = new CompoundTag();
        accounts.forEach((uuid, account) -> tag.putString(uuid.toString(), account.getBalance().toPlainString()));
        try {
            Files.createDirectories(file(server).getParent());
            NbtIo.writeCompressed(tag, file(server));
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not save " + file(server), exception);
        }
    }
}
