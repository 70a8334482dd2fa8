/*
 * Turns a string containing `<gradient:#RRGGBB:#RRGGBB>text</gradient>` blocks, `<#RRGGBB>` hex
 * tags and `&`-prefixed legacy codes into one chat component. translate finds gradient blocks from
 * left to right. Text outside them goes through appendLegacy, which tracks a running style. Each
 * gradient body goes through appendGradient, which colours every character by interpolating the
 * two colours with lerp. Legacy style never carries across a gradient, because each outside
 * segment restarts from Style.EMPTY.
 */
package dev.talnolin.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

public final class ColorTranslator {
    /**
     * The lazy `(.*?)` body stops at the first closing tag. DOTALL lets a body span line breaks,
     * and CASE_INSENSITIVE also covers the tag word and the hex digits.
     */
    private static final Pattern GRADIENT =
            Pattern.compile("<gradient:(#[0-9a-fA-F]{6}):(#[0-9a-fA-F]{6})>(.*?)</gradient>",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Only the exact `<#` plus six hex digits plus `>` form matches; appendLegacy uses it to find
     * where the next hex tag starts.
     */
    private static final Pattern HEX = Pattern.compile("<(#[0-9a-fA-F]{6})>");

    private ColorTranslator() {
    }

    /**
     * Null or empty input yields an empty component. cursor marks the end of the last gradient
     * consumed. For example, "&aHi<gradient:#ff0000:#0000ff>ab</gradient>!" gives a green "Hi",
     * then "a" in red and "b" in blue, then "!" with no style.
     */
    public static MutableComponent translate(String input) {
        MutableComponent out = Component.empty();
        if (input == null || input.isEmpty()) {
            return out;
        }
        Matcher gradient = GRADIENT.matcher(input);
        int cursor = 0;
        while (gradient.find()) {
            appendLegacy(out, input.substring(cursor, gradient.start()), Style.EMPTY);
            // The gradient body is emitted character by character as written, so `&` codes or hex
            // tags inside it show up as literal text.
            appendGradient(out, gradient.group(3), parseHex(gradient.group(1)), parseHex(gradient.group(2)));
            cursor = gradient.end();
        }
        appendLegacy(out, input.substring(cursor), Style.EMPTY);
        return out;
    }

    /**
     * Empty bodies add nothing. With three characters the divisor is 2, so t runs 0, 0.5, 1 and
     * the last character gets exactly the end colour. With one character the divisor is clamped to
     * 1, which avoids dividing by zero and gives the start colour.
     */
    private static void appendGradient(MutableComponent out, String text, int start, int end) {
        if (text.isEmpty()) {
            return;
        }
        final int length = Math.max(1, text.length() - 1);
        for (int i = 0; i < text.length(); i++) {
            int color = lerp(start, end, i / (float) length);
            out.append(Component.literal(String.valueOf(text.charAt(i)))
                    .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(color))));
        }
    }

    /**
     * Each pass finds the earlier of the next hex tag and the next '&', flushes any plain text
     * before it, then consumes the marker at index 0. The style keeps building within this one
     * call.
     */
    private static void appendLegacy(MutableComponent out, String text, Style base) {
        Style style = base;
        String remaining = text;
        while (!remaining.isEmpty()) {
            Matcher hex = HEX.matcher(remaining);
            int nextHex = hex.find() ? hex.start() : -1;
            int nextLegacy = remaining.indexOf('&');
            // -1 means neither marker is left; otherwise the smaller non-negative index wins.
            int next = nextHex < 0 ? nextLegacy : nextLegacy < 0 ? nextHex : Math.min(nextHex, nextLegacy);

            if (next < 0) {
                out.append(Component.literal(remaining).withStyle(style));
                break;
            }
            if (next > 0) {
                out.append(Component.literal(remaining.substring(0, next)).withStyle(style));
                remaining = remaining.substring(next);
                continue;
            }
            // Reaching here with next == 0 means either a HEX match or an '&' sits at index 0. The
            // `<#` and `>`-at-index-8 check therefore only passes for a real hex tag. The colour
            // changes while earlier formatting such as bold is kept.
            if (remaining.startsWith("<#") && remaining.length() >= 9 && remaining.charAt(8) == '>') {
                style = style.withColor(TextColor.fromRgb(parseHex(remaining.substring(1, 8))));
                remaining = remaining.substring(9);
                continue;
            }
            // The code character is lowercased, so "&A" acts like "&a". A reset code replaces the
            // whole style with Style.EMPTY.
            if (remaining.startsWith("&") && remaining.length() >= 2) {
                ChatFormatting formatting = ChatFormatting.getByCode(
                        remaining.toLowerCase(Locale.ROOT).charAt(1));
                if (formatting != null) {
                    style = formatting == ChatFormatting.RESET ? Style.EMPTY : style.applyFormat(formatting);
                    remaining = remaining.substring(2);
                    continue;
                }
            }
            // An '&' with an unknown code or at the very end is emitted as a literal single
            // character. Scanning then resumes after it, so "&z" renders as "&z".
            out.append(Component.literal(remaining.substring(0, 1)).withStyle(style));
            remaining = remaining.substring(1);
        }
    }

    /**
     * Every caller passes a regex-checked '#' plus six hex digits, so parseInt always gets exactly
     * six hex characters.
     */
    private static int parseHex(String raw) {
        return Integer.parseInt(raw.replace("#", ""), 16);
    }

    /**
     * Interpolates each 8-bit channel separately and rounds the result, giving 0xRRGGBB with no
     * alpha. For 0xFF0000 to 0x0000FF at t = 0.5, red is round(127.5) = 128 and blue is 128, so
     * the result is 0x800080.
     */
    private static int lerp(int start, int end, float t) {
        int r = Math.round(((start >> 16) & 255) + (((end >> 16) & 255) - ((start >> 16) & 255)) * t);
        int g = Math.round(((start >> 8) & 255) + (((end >> 8) & 255) - ((start >> 8) & 255)) * t);
        int b = Math.round((start & 255) + ((end & 255) - (start & 255)) * t);
        return (r << 16) | (g << 8) | b;
    }
}
