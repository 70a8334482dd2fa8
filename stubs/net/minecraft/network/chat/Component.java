// Stand-in for Minecraft's Component (host program, not rebuilt): a text tree of literal pieces with styles.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.List;

/**
 * Each node holds its text as a plain String, whereas Minecraft's getContents returns a
 * ComponentContents; getString joins every node's text depth first, parent before siblings.
 */
public interface Component {
    /** This node's own text, without its siblings. */
    String getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text of the whole tree. */
    default String getString() {
        StringBuilder out = new StringBuilder(getContents());
        for (Component sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    /** JSON text form, as components are stored in item data. */
    final class Serializer {
        private Serializer() {
        }

        public static String toJson(Component component) {
            return toTree(component).toString();
        }

        public static MutableComponent fromJson(String json) {
            return fromTree(JsonParser.parseString(json));
        }

        /**
         * Only text, color and the five format flags are written and read; Minecraft's translate,
         * insertion, font, click and hover keys have no counterpart here and are dropped.
         */
        private static JsonObject toTree(Component component) {
            JsonObject o = new JsonObject();
            o.addProperty("text", component.getContents());
            Style s = component.getStyle();
            if (s.getColor() != null) o.addProperty("color", s.getColor().serialize());
            if (s.boldValue() != null) o.addProperty("bold", s.boldValue());
            if (s.italicValue() != null) o.addProperty("italic", s.italicValue());
            if (s.underlinedValue() != null) o.addProperty("underlined", s.underlinedValue());
            if (s.strikethroughValue() != null) o.addProperty("strikethrough", s.strikethroughValue());
            if (s.obfuscatedValue() != null) o.addProperty("obfuscated", s.obfuscatedValue());
            if (!component.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.getSiblings()) extra.add(toTree(sibling));
                o.add("extra", extra);
            }
            return o;
        }

        private static MutableComponent fromTree(JsonElement e) {
            if (e.isJsonPrimitive()) return Component.literal(e.getAsString());
            if (e.isJsonArray()) {
                MutableComponent out = Component.empty();
                for (JsonElement part : e.getAsJsonArray()) out.append(fromTree(part));
                return out;
            }
            JsonObject o = e.getAsJsonObject();
            MutableComponent out = Component.literal(o.has("text") ? o.get("text").getAsString() : "");
            Style style = Style.EMPTY;
            if (o.has("color")) style = style.withColor(TextColor.parseColor(o.get("color").getAsString()));
            if (o.has("bold")) style = style.withBold(o.get("bold").getAsBoolean());
            if (o.has("italic")) style = style.withItalic(o.get("italic").getAsBoolean());
            if (o.has("underlined")) style = style.withUnderlined(o.get("underlined").getAsBoolean());
            if (o.has("strikethrough")) style = style.withStrikethrough(o.get("strikethrough").getAsBoolean());
            if (o.has("obfuscated")) style = style.withObfuscated(o.get("obfuscated").getAsBoolean());
            out.setStyle(style);
            if (o.has("extra")) for (JsonElement part : o.getAsJsonArray("extra")) out.append(fromTree(part));
            return out;
        }
    }
}
