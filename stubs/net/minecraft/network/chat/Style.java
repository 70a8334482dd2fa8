// Stand-in for Minecraft's Style (host program, not rebuilt): colour and format flags of a text component, immutable.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

/**
 * Holds only a colour and five nullable flags, null meaning unset, where Minecraft's Style also
 * carries click and hover events, insertion text and a font. Every with method returns a new
 * instance. applyTo fills this style's unset values from a parent, so italic=true applied to a
 * bold parent gives bold and italic.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);
    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                  Boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    public TextColor getColor() {
        return color;
    }

    public boolean isBold() {
        return bold == Boolean.TRUE;
    }

    public boolean isItalic() {
        return italic == Boolean.TRUE;
    }

    public boolean isUnderlined() {
        return underlined == Boolean.TRUE;
    }

    public boolean isStrikethrough() {
        return strikethrough == Boolean.TRUE;
    }

    public boolean isObfuscated() {
        return obfuscated == Boolean.TRUE;
    }

    public boolean isEmpty() {
        return this.equals(EMPTY);
    }

    public Style withColor(TextColor newColor) {
        return new Style(newColor, bold, italic, underlined, strikethrough, obfuscated);
    }

    public Style withColor(ChatFormatting formatting) {
        return withColor(formatting == null ? null : TextColor.fromLegacyFormat(formatting));
    }

    public Style withBold(Boolean value) {
        return new Style(color, value, italic, underlined, strikethrough, obfuscated);
    }

    public Style withItalic(Boolean value) {
        return new Style(color, bold, value, underlined, strikethrough, obfuscated);
    }

    public Style withUnderlined(Boolean value) {
        return new Style(color, bold, italic, value, strikethrough, obfuscated);
    }

    public Style withStrikethrough(Boolean value) {
        return new Style(color, bold, italic, underlined, value, obfuscated);
    }

    public Style withObfuscated(Boolean value) {
        return new Style(color, bold, italic, underlined, strikethrough, value);
    }

    /** RESET clears everything; a colour replaces the colour only; a format sets its flag and keeps the rest. */
    public Style applyFormat(ChatFormatting formatting) {
        return switch (formatting) {
            case RESET -> EMPTY;
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case OBFUSCATED -> withObfuscated(true);
            default -> withColor(formatting);
        };
    }

    /** This style's set values, with the parent's filling in what this one leaves unset. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated);
    }

    Boolean boldValue() {
        return bold;
    }

    Boolean italicValue() {
        return italic;
    }

    Boolean underlinedValue() {
        return underlined;
    }

    Boolean strikethroughValue() {
        return strikethrough;
    }

    Boolean obfuscatedValue() {
        return obfuscated;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + "}";
    }
}
