// Stand-in for Minecraft (written from this mod's callers): draws on the screen; without a GL context it records the text drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    /** The text drawn so far, in order. */
    public final List<String> drawn = new ArrayList<>();

    public void drawCenteredString(Font font, Component text, int x, int y, int color) { drawn.add(text.getString()); }
    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) { drawn.add(text.text()); }
    public void drawString(Font font, Component text, int x, int y, int color, boolean shadow) { drawn.add(text.getString()); }
    /** Filled rectangles and outlines: nothing to record. */
    public void fill(int x0, int y0, int x1, int y1, int color) { }
    public void renderOutline(int x, int y, int width, int height, int color) { }
}
