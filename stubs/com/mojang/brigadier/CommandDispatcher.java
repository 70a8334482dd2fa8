// Stand-in for Brigadier's CommandDispatcher (outside library, small own replacement): holds the command tree, parses and runs typed lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command";

    private final RootCommandNode<S> root = new RootCommandNode<>();

    /**
     * Adds a top-level command. When a command of that name is already there, the new children are
     * merged into it, and the node in the tree is returned.
     */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        return (LiteralCommandNode<S>) root.addChild(command.build());
    }

    /** Parses the line (without a leading slash) for the source and runs the matched command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parseChildren(root, new StringReader(input), new LinkedHashMap<>(), source);
        if (parse.error != null) throw parse.error;
        Command<S> command = parse.node.getCommand();
        if (command == null) throw incomplete(parse.node, input, source);
        return command.run(new CommandContext<>(source, input, parse.arguments));
    }

    /**
     * The candidates for the last, partly typed part of the line: literal names that start with it
     * and what the argument there suggests.
     */
    public List<String> getCompletionSuggestions(String input, S source) {
        Set<String> result = new LinkedHashSet<>();
        suggestChildren(root, 0, new LinkedHashMap<>(), input, source, result);
        return new ArrayList<>(result);
    }

    private record Parse<S>(CommandNode<S> node, Map<String, Object> arguments, CommandSyntaxException error) {
    }

    /** The reader stands right after the text of {@code node}. */
    private Parse<S> parseAfter(CommandNode<S> node, StringReader reader, Map<String, Object> arguments, S source) {
        if (!reader.canRead()) return new Parse<>(node, arguments, null);
        reader.skip();
        if (!reader.canRead()) return new Parse<>(node, arguments, null);
        return parseChildren(node, reader, arguments, source);
    }

    /**
     * Tries the usable candidates at the reader's cursor, literals first, and returns the first
     * parse that reaches the end of the line on a node with a command; else the first that reaches
     * the end at all; else the error that got furthest.
     */
    private Parse<S> parseChildren(CommandNode<S> node, StringReader reader, Map<String, Object> arguments, S source) {
        CommandNode<S> from = node.getRedirect() != null ? node.getRedirect() : node;
        int start = reader.getCursor();
        // A literal child named by the next word is the only candidate; arguments are tried when none is.
        CommandNode<S> named = from.getChild(reader.readToken());
        reader.setCursor(start);
        Parse<S> incomplete = null;
        CommandSyntaxException best = null;
        for (CommandNode<S> child : named instanceof LiteralCommandNode ? List.of(named) : from.getChildren()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                Object value = child.parse(reader);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            reader.getString(), reader.getCursor());
                }
                if (child instanceof ArgumentCommandNode) childArguments.put(child.getName(), value);
            } catch (CommandSyntaxException e) {
                if (!(child instanceof LiteralCommandNode) && further(e, best)) best = e;
                continue;
            }
            Parse<S> parse = parseAfter(child, reader, childArguments, source);
            if (parse.error == null) {
                if (parse.node.getCommand() != null) return parse;
                if (incomplete == null) incomplete = parse;
            } else if (further(parse.error, best)) {
                best = parse.error;
            }
        }
        if (incomplete != null) return incomplete;
        if (best == null) best = new CommandSyntaxException(UNKNOWN, reader.getString(), start);
        return new Parse<>(node, arguments, best);
    }

    private static boolean further(CommandSyntaxException candidate, CommandSyntaxException best) {
        return best == null || candidate.getCursor() > best.getCursor();
    }

    /** The line ended on a node without a command: names what may follow. */
    private CommandSyntaxException incomplete(CommandNode<S> node, String input, S source) {
        CommandNode<S> from = node.getRedirect() != null ? node.getRedirect() : node;
        StringJoiner expected = new StringJoiner(", ");
        int count = 0;
        for (CommandNode<S> child : from.getChildren()) {
            if (!child.canUse(source)) continue;
            expected.add(child.describe());
            count++;
        }
        if (count == 0) return new CommandSyntaxException(UNKNOWN, input, input.length());
        String message = count == 1 ? "Incomplete command, expected " + expected : "Incomplete command, expected one of: " + expected;
        return new CommandSyntaxException(message, input, input.length());
    }

    private void suggestChildren(CommandNode<S> node, int start, Map<String, Object> arguments, String input, S source, Set<String> out) {
        CommandNode<S> from = node.getRedirect() != null ? node.getRedirect() : node;
        for (CommandNode<S> child : from.getChildren()) {
            if (!child.canUse(source)) continue;
            SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
            CommandContext<S> context = new CommandContext<>(source, input, arguments);
            try {
                Suggestions suggestions;
                if (child instanceof LiteralCommandNode<S> literal) {
                    if (literal.getLiteral().startsWith(builder.getRemainingLowerCase())) builder.suggest(literal.getLiteral());
                    suggestions = builder.build();
                } else if (child instanceof ArgumentCommandNode<S, ?> argument && argument.getCustomSuggestions() != null) {
                    suggestions = argument.getCustomSuggestions().getSuggestions(context, builder).join();
                } else {
                    suggestions = ((ArgumentCommandNode<S, ?>) child).getType().listSuggestions(context, builder).join();
                }
                for (Suggestion suggestion : suggestions.getList()) out.add(suggestion.getText());
            } catch (Exception ignored) {
                // A provider that fails offers nothing.
            }
            StringReader reader = new StringReader(input);
            reader.setCursor(start);
            try {
                Object value = child.parse(reader);
                if (!reader.canRead() || reader.peek() != ' ') continue;
                Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
                if (child instanceof ArgumentCommandNode) childArguments.put(child.getName(), value);
                suggestChildren(child, reader.getCursor() + 1, childArguments, input, source, out);
            } catch (CommandSyntaxException ignored) {
                // This child does not fit the typed text, so nothing below it is offered.
            }
        }
    }
}
