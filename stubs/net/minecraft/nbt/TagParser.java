// Stand-in for Minecraft's TagParser (host program, not rebuilt): reads SNBT text (as toString() writes it) into tags.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class TagParser {
    private static final Pattern DOUBLE_SUFFIXED = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?",
            Pattern.CASE_INSENSITIVE);

    private final String input;
    private int cursor;

    private TagParser(String input) {
        this.input = input;
    }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.readCompound();
        parser.skipWhitespace();
        if (parser.cursor < text.length()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message, input, cursor);
    }

    private void skipWhitespace() {
        while (cursor < input.length() && Character.isWhitespace(input.charAt(cursor))) cursor++;
    }

    private boolean canRead() {
        return cursor < input.length();
    }

    private char peek() {
        return input.charAt(cursor);
    }

    private void expect(char c) throws CommandSyntaxException {
        skipWhitespace();
        if (!canRead() || peek() != c) throw error("Expected '" + c + "'");
        cursor++;
    }

    private static boolean unquotedChar(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-'
                || c == '.' || c == '+';
    }

    private String readUnquoted() {
        int start = cursor;
        while (canRead() && unquotedChar(peek())) cursor++;
        return input.substring(start, cursor);
    }

    private String readQuoted() throws CommandSyntaxException {
        char quote = peek();
        cursor++;
        StringBuilder out = new StringBuilder();
        while (canRead()) {
            char c = input.charAt(cursor++);
            if (c == '\\') {
                if (!canRead()) break;
                char escaped = input.charAt(cursor++);
                if (escaped != '\\' && escaped != quote) {
                    cursor--;
                    throw error("Invalid escape sequence '\\" + escaped + "' in quoted string");
                }
                out.append(escaped);
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String readKey() throws CommandSyntaxException {
        skipWhitespace();
        if (!canRead()) throw error("Expected key");
        if (peek() == '"' || peek() == '\'') return readQuoted();
        String key = readUnquoted();
        if (key.isEmpty()) throw error("Expected key");
        return key;
    }

    private Tag readValue() throws CommandSyntaxException {
        skipWhitespace();
        if (!canRead()) throw error("Expected value");
        char c = peek();
        if (c == '{') return readCompound();
        if (c == '[') return readListOrArray();
        if (c == '"' || c == '\'') return StringTag.valueOf(readQuoted());
        int start = cursor;
        String token = readUnquoted();
        if (token.isEmpty()) throw error("Expected value");
        try {
            return typed(token);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error("Invalid number " + token);
        }
    }

    /** Numbers by their suffix, true/false as bytes, and anything else as an unquoted string. */
    private static Tag typed(String token) {
        try {
            if (FLOAT.matcher(token).matches()) return FloatTag.valueOf(Float.parseFloat(cut(token)));
            if (BYTE.matcher(token).matches()) return ByteTag.valueOf(Byte.parseByte(cut(token)));
            if (LONG.matcher(token).matches()) return LongTag.valueOf(Long.parseLong(cut(token)));
            if (SHORT.matcher(token).matches()) return ShortTag.valueOf(Short.parseShort(cut(token)));
            if (INT.matcher(token).matches()) return IntTag.valueOf(Integer.parseInt(token));
            if (DOUBLE_SUFFIXED.matcher(token).matches()) return DoubleTag.valueOf(Double.parseDouble(cut(token)));
            if (DOUBLE.matcher(token).matches()) return DoubleTag.valueOf(Double.parseDouble(token));
        } catch (NumberFormatException ignored) {
            // Out of range: kept as text, as the game does.
        }
        String lower = token.toLowerCase(Locale.ROOT);
        if (lower.equals("true")) return ByteTag.valueOf(true);
        if (lower.equals("false")) return ByteTag.valueOf(false);
        return StringTag.valueOf(token);
    }

    private static String cut(String token) {
        return token.substring(0, token.length() - 1);
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skipWhitespace();
        if (canRead() && peek() == '}') {
            cursor++;
            return tag;
        }
        while (true) {
            String key = readKey();
            expect(':');
            tag.put(key, readValue());
            skipWhitespace();
            if (!canRead()) throw error("Expected '}'");
            // The game accepts a ',' right before '}', as in {a:1,}; here the key read after it
            // fails with Expected key.
            if (peek() == ',') {
                cursor++;
                continue;
            }
            expect('}');
            return tag;
        }
    }

    private Tag readListOrArray() throws CommandSyntaxException {
        expect('[');
        skipWhitespace();
        if (cursor + 1 < input.length() && input.charAt(cursor + 1) == ';' && Character.isLetter(peek())) {
            char kind = Character.toUpperCase(peek());
            if (kind != 'I') throw error("Invalid array type '" + peek() + "'");
            cursor += 2;
            List<Integer> values = new ArrayList<>();
            for (Tag element : readElements()) {
                if (!(element instanceof IntTag i)) throw error("Can't insert " + element + " into int array");
                values.add(i.getAsInt());
            }
            return new IntArrayTag(values.stream().mapToInt(Integer::intValue).toArray());
        }
        ListTag list = new ListTag();
        for (Tag element : readElements()) {
            if (!list.isEmpty() && list.getElementType() != element.getId())
                throw error("Can't insert " + element + " into a list of type " + list.getElementType());
            list.add(element);
        }
        return list;
    }

    /** Comma-separated values up to and including the closing ']'. */
    private List<Tag> readElements() throws CommandSyntaxException {
        List<Tag> out = new ArrayList<>();
        skipWhitespace();
        if (canRead() && peek() == ']') {
            cursor++;
            return out;
        }
        while (true) {
            out.add(readValue());
            skipWhitespace();
            // The game also accepts a trailing ',' before ']', while here readValue fails on it
            // with Expected value.
            if (canRead() && peek() == ',') {
                cursor++;
                continue;
            }
            expect(']');
            return out;
        }
    }
}
