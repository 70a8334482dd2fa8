/*
 * Unit tests, run without a server, for message token filling and the chat-text parser: legacy &
 * codes, hex tags, reset and gradients. Each result is checked through the styles of its sibling
 * components.
 */
package dev.talnolin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talnolin.config.Messages;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class TextTest {
    /**
     * Returns the RGB value of a part's colour; it fails if the part has no colour.
     */
    private static int color(Component part) {
        return part.getStyle().getColor().getValue();
    }

    @Test
    void prefixedFillsTokensAndKeepsUnknownOnes() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("gym", "Pewter");
        values.put("count", 3);
        // {missing} has no value in the map, so it stays as typed.
        Component text = new Messages().prefixed("&aWon {gym} x{count} {missing}", values);
        assertEquals("[TalnoLin] Won Pewter x3 {missing}", text.getString());
    }

    @Test
    void legacyCodesAndHexTagsStyleTheirText() {
        // Each differently styled run becomes one sibling: "Go ", "on", " end &zx".
        List<Component> parts = Text.parse("&a&lGo <#123456>on&r end &zx").getSiblings();
        // &z is not a known code, so it stays in the text as typed.
        assertEquals("Go on end &zx", Text.parse("&a&lGo <#123456>on&r end &zx").getString());
        // &a gives 0x55FF55.
        assertEquals(0x55FF55, color(parts.get(0)));
        assertTrue(parts.get(0).getStyle().isBold());
        // A hex colour replaces the colour but keeps bold; &r drops everything.
        assertEquals(0x123456, color(parts.get(1)));
        assertTrue(parts.get(1).getStyle().isBold());
        assertNull(parts.get(2).getStyle().getColor());
        assertFalse(parts.get(2).getStyle().isBold());
    }

    @Test
    void gradientColoursEachCharacterFromStartToEnd() {
        List<Component> parts = Text.parse("<gradient:#000000:#0000FF>abc</gradient>&b!").getSiblings();
        // Three gradient characters, one sibling each, plus the &b "!".
        assertEquals(4, parts.size());
        assertEquals(0, color(parts.get(0)));
        // The colour steps evenly from start to end: the middle of three characters gets half of
        // 255, 127.5, which comes out as 128.
        assertEquals(128, color(parts.get(1)));
        assertEquals(255, color(parts.get(2)));
        assertEquals(0x55FFFF, color(parts.get(3)));
        // Null input gives empty text rather than an error.
        assertEquals("", Text.parse(null).getString());
    }
}
