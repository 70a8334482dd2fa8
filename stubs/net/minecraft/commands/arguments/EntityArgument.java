// Stand-in for Minecraft's EntityArgument (host program, not rebuilt): one online player, typed by name or as @s.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<String> {
    private EntityArgument() {
    }

    public static EntityArgument player() {
        return new EntityArgument();
    }

    /** The named online player (looked up in the server's player list), or the source's own player for @s. */
    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String target = context.getArgument(name, String.class);
        if (target.equals("@s")) return context.getSource().getPlayerOrException();
        ServerPlayer player = context.getSource().getServer().getPlayerList().getPlayerByName(target);
        if (player == null) throw new CommandSyntaxException("No player was found");
        return player;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readToken();
        if (text.isEmpty() || text.startsWith("@") && !text.equals("@s")) {
            reader.setCursor(start);
            throw new CommandSyntaxException(text.isEmpty() ? "Expected player name" : "Unknown selector type '" + text + "'",
                    reader.getString(), start);
        }
        return text;
    }

    /**
     * Only online player names are suggested here; Minecraft also offers selectors to sources
     * allowed to use them.
     */
    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (!(context.getSource() instanceof CommandSourceStack source)) return Suggestions.empty();
        List<String> names = new ArrayList<>();
        for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) names.add(player.getGameProfile().getName());
        return SharedSuggestionProvider.suggest(names, builder);
    }

    @Override
    public String toString() {
        return "player name";
    }
}
