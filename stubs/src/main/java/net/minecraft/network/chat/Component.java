// Stand-in for Minecraft's Component (not served by any registry): styled chat text, literal or translated.
package net.minecraft.network.chat;

import java.util.List;
import java.util.function.BiConsumer;

public interface Component {
    static MutableComponent literal(String text) { return new MutableComponent(text, null); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(key, args); }

    static MutableComponent empty() { return literal(""); }

    Style getStyle();

    /** What the component says: a literal text or a translation key with its arguments. */
    ComponentContents getContents();

    List<Component> getSiblings();

    /** The plain text, translations resolved. */
    String getString();

    /** Hands each text segment with its effective style (this style over {@code parent}) to {@code out}, in order. */
    void visit(Style parent, BiConsumer<Style, String> out);
}
