// Stand-in for Minecraft's MutableComponent (not served by any registry): a literal or translatable text with a style and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private final String text; // the literal text, or the key when args != null
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, Object[] args) {
        this.text = text;
        this.args = args;
    }

    public MutableComponent append(Component c) {
        siblings.add(c);
        return this;
    }

    public MutableComponent append(String s) { return append(Component.literal(s)); }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats) style = style.applyFormat(f);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> op) {
        style = op.apply(style);
        return this;
    }

    @Override public Style getStyle() { return style; }

    @Override public ComponentContents getContents() {
        return args == null ? new net.minecraft.network.chat.contents.PlainTextContents(text)
                : new net.minecraft.network.chat.contents.TranslatableContents(text, args);
    }

    @Override public List<Component> getSiblings() { return siblings; }

    @Override public String getString() {
        StringBuilder b = new StringBuilder();
        visit(Style.EMPTY, (s, t) -> b.append(t));
        return b.toString();
    }

    @Override public void visit(Style parent, BiConsumer<Style, String> out) {
        Style s = style.applyTo(parent);
        if (args == null) {
            if (!text.isEmpty()) out.accept(s, text);
        } else {
            // %s and %1$s take the arguments (Components keep their own style), %% is a percent sign.
            String f = Language.getInstance().getOrDefault(text);
            Matcher m = ARG.matcher(f);
            int end = 0, next = 0;
            while (m.find()) {
                if (m.start() > end) out.accept(s, f.substring(end, m.start()));
                end = m.end();
                if (m.group(2).equals("%")) { out.accept(s, "%"); continue; }
                // Here any letter after % takes an argument, and an index past the arguments
                // prints the placeholder itself; Minecraft's TranslatableContents accepts only s
                // and %, and on a bad format shows the whole translated text unformatted.
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                Object a = i < args.length ? args[i] : m.group();
                if (a instanceof Component c) c.visit(s, out);
                else out.accept(s, String.valueOf(a));
            }
            if (end < f.length()) out.accept(s, f.substring(end));
        }
        for (Component c : siblings) c.visit(s, out);
    }

    @Override public String toString() { return getString(); }
}
