// Stand-in for Minecraft (written from this mod's callers): a piece of chat or tooltip text.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {
    /**
     * The plain text. A translatable part gives its key: the server side loads no mod language
     * file, and a key without a translation shows as itself (its arguments unused).
     */
    String getString();
    ComponentContents getContents();
    List<Component> getSiblings();

    static MutableComponent empty() { return literal(""); }

    static MutableComponent literal(String text) { return new MutableComponent(text, new PlainTextContents(text)); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(key, new TranslatableContents(key, args)); }
}
