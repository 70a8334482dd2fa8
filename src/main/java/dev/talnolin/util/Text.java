/*
 * Single entry point that turns markup into a component by delegating to
 * ColorTranslator.translate.
 */
package dev.talnolin.util;

import net.minecraft.network.chat.Component;

public final class Text {
    private Text() {
    }

    public static Component parse(String input) {
        return ColorTranslator.translate(input);
    }
}
