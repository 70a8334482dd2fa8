// Stand-in for Minecraft's MutableComponent (host program, not rebuilt): a literal text node with style and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A literal text node whose siblings stay in insertion order; equals compares text, style and
 * siblings, and the style setters replace or merge in place.
 */
public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = Objects.requireNonNull(text);
    }

    @Override
    public String getContents() {
        return text;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    public MutableComponent setStyle(Style newStyle) {
        this.style = newStyle;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** Sets the values the given style sets and keeps the others. */
    public MutableComponent withStyle(Style newStyle) {
        this.style = newStyle.applyTo(style);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && text.equals(c.text) && style.equals(c.style)
                && siblings.equals(c.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, style, siblings);
    }

    @Override
    public String toString() {
        return "literal{" + text + "}" + (style.isEmpty() ? "" : "[" + style + "]")
                + (siblings.isEmpty() ? "" : siblings.toString());
    }
}
