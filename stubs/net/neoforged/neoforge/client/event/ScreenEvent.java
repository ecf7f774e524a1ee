// Stand-in for NeoForge (written from this mod's callers): posted on the game bus about a screen.
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) { this.screen = screen; }

    public Screen getScreen() { return screen; }

    public abstract static class Init extends ScreenEvent {
        private final Consumer<GuiEventListener> add;

        protected Init(Screen screen, Consumer<GuiEventListener> add) {
            super(screen);
            this.add = add;
        }

        /** Adds a widget to the screen. */
        public void addListener(GuiEventListener listener) { add.accept(listener); }

        /** After the screen laid itself out. */
        public static class Post extends Init {
            public Post(Screen screen, Consumer<GuiEventListener> add) { super(screen, add); }
        }
    }

    public abstract static class Render extends ScreenEvent {
        protected Render(Screen screen) { super(screen); }

        /** Before the screen draws. */
        public static class Pre extends Render {
            public Pre(Screen screen) { super(screen); }
        }
    }

    public abstract static class MouseButtonPressed extends ScreenEvent {
        protected MouseButtonPressed(Screen screen) { super(screen); }

        /** Before the screen handles a click. */
        public static class Pre extends MouseButtonPressed {
            public Pre(Screen screen) { super(screen); }
        }
    }
}
