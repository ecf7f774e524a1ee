// Stand-in for Minecraft (written from this mod's callers): text with appended parts.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();

    /** Literal text, or a translation key (see Component.getString). */
    MutableComponent(String text, ComponentContents contents) {
        this.text = text;
        this.contents = contents;
    }

    @Override public ComponentContents getContents() { return contents; }
    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    /** Colours only change how the text is drawn, which the stand-in does not do. */
    public MutableComponent withStyle(ChatFormatting... formats) { return this; }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text);
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    @Override
    public String toString() { return getString(); }
}
