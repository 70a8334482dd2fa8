/*
 * Null becomes an empty string. The replacements must run in this order: TAG also matches gradient
 * openings, and running it first would delete them before their start colour was kept. For
 * example, "<gradient:#ff0000:#00ff00>Hi</gradient>" becomes "<#ff0000>Hi".
 */
package dev.talnolin.util;

import java.util.regex.Pattern;

/** Reduces gradient openings to their start colour and strips unsupported formatting tags. */
public final class MarkupSanitizer {
    private static final Pattern GRADIENT_OPEN =
            Pattern.compile("<gradient:#([0-9a-fA-F]{6}):#[0-9a-fA-F]{6}>", Pattern.CASE_INSENSITIVE);
    /**
     * Gradient openings that GRADIENT_OPEN skipped, such as ones with short hex values, are
     * removed here entirely, colour and all.
     */
    private static final Pattern TAG = Pattern.compile(
            "(?:<gradient:[^>]+>|</gradient>|</?(?:rainbow|bold|italic|underlined)>)",
            Pattern.CASE_INSENSITIVE);

    private MarkupSanitizer() {}

    public static String sanitize(String input) {
        String value = input == null ? "" : input;
        value = GRADIENT_OPEN.matcher(value).replaceAll("<#$1>");
        return TAG.matcher(value).replaceAll("");
    }
}
