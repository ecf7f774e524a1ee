/*
 * Edits the generation mode and the Dynamic Trees toggle as a draft held in fields, compared
 * against the last saved IntegrationSettings snapshot. Each cycle button writes a field and calls
 * changed(), which clears any save error and refreshes the Save button's enabled state and the
 * Done/Cancel label. Save writes through IntegrationSettings and reloads the stored snapshot as
 * the new baseline. The close button returns to the parent without saving. render adds headings, a
 * threading status line and a notice chosen by save outcome and restart state.
 */
package dev.verdant.layers.client;

import dev.verdant.layers.GenerationMode;
import dev.verdant.layers.IntegrationSettings;
import dev.verdant.layers.ParallelGeneration;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.fml.ModList;

import org.slf4j.LoggerFactory;

public final class GeostepSettingsScreen extends Screen {
    private final Screen parent;
    /**
     * Baseline for dirty checks. Its distantHorizons value has no widget here, so it passes
     * unchanged into every draft and save.
     */
    private IntegrationSettings.Snapshot saved;
    private GenerationMode generationMode;
    private boolean dynamicTrees;

    /**
     * True after the last save threw. It is cleared by the next edit or by a successful save.
     */
    private boolean saveFailed;
    private Button saveButton;
    private Button closeButton;
    /**
     * top and contentWidth are set in init and read by render, so the text lines up with the
     * widgets after a resize.
     */
    private int top;
    private int contentWidth;

    public GeostepSettingsScreen(Screen parent) {
        super(Component.translatable("geostep.settings.title"));
        this.parent = parent;
        this.saved = IntegrationSettings.configured();
        this.generationMode = saved.generationMode();
        this.dynamicTrees = saved.dynamicTrees();
    }

    @Override
    protected void init() {
        // Content is at most 310 wide with an 8-pixel margin. For example, width 250 gives
        // contentWidth 234, left 8 and half 112.
        contentWidth = Math.min(310, width - 16);
        int left = (width - contentWidth) / 2;
        int half = (contentWidth - 10) / 2;
        // The block sits 80 pixels above the vertical middle, but never above y 48. For example,
        // height 400 gives top 120.
        top = Math.max(48, height / 2 - 80);

        var threading = addRenderableWidget(CycleButton.builder((GenerationMode mode) ->
                        Component.translatable("geostep.settings.threading." + mode.key()))
                .withValues(GenerationMode.values())
                .withInitialValue(generationMode)
                .withTooltip(mode -> Tooltip.create(threadingHint(mode)))
                .create(left, top + 14, contentWidth, 20,
                        Component.translatable("geostep.settings.threading"),
                        (button, mode) -> {
                            generationMode = mode;
                            changed();
                        }));
        // The delay keeps the long threading tooltip from appearing while the pointer just passes
        // over the button.
        threading.setTooltipDelay(Duration.ofMillis(650));

        var dt = addRenderableWidget(CycleButton.onOffBuilder(dynamicTrees)
                .withTooltip(value -> Tooltip.create(integrationHint("dynamictrees", "geostep.settings.dt")))
                .create(left, top + 79, contentWidth, 20,
                        Component.translatable("geostep.settings.dt"),
                        (button, value) -> {
                            dynamicTrees = value;
                            changed();
                        }));
        dt.setTooltipDelay(Duration.ofMillis(650));

        // Save and the close button share the bottom row: each is half the content width, with a
        // 10-pixel gap between them.
        saveButton = addRenderableWidget(Button.builder(Component.translatable("geostep.settings.save"),
                button -> save()).bounds(left, height - 28, half, 20).build());
        closeButton = addRenderableWidget(Button.builder(CommonComponents.GUI_DONE,
                button -> onClose()).bounds(left + half + 10, height - 28, half, 20).build());
        // Sets the Save state and close label for a draft that may already differ from saved when
        // init runs again.
        refresh();
    }

    /**
     * Builds the tooltip from the mode's own text, adds a paragraph when ParallelGeneration.c2me()
     * is true, and always ends with the restart paragraph.
     */
    private Component threadingHint(GenerationMode mode) {
        MutableComponent hint = Component.translatable("geostep.settings.threading." + mode.key() + ".tooltip");
        if (ParallelGeneration.c2me())
            hint.append("\n\n").append(Component.translatable("geostep.settings.threading.c2me"));
        return hint.append("\n\n").append(Component.translatable("geostep.settings.threading.restart"));
    }

    /**
     * Combines description and tooltip text, and adds a not-installed line when ModList reports
     * the named mod missing.
     */
    private Component integrationHint(String mod, String key) {
        MutableComponent hint = Component.translatable(key + ".description").append("\n\n")
                .append(Component.translatable(key + ".tooltip"));
        if (!ModList.get().isLoaded(mod))
            hint.append("\n\n").append(Component.translatable("geostep.settings.not_installed"));
        return hint;
    }

    private IntegrationSettings.Snapshot draft() {
        return new IntegrationSettings.Snapshot(saved.distantHorizons(), dynamicTrees, generationMode);
    }

    private boolean dirty() {
        // Drives both the Save button and the Cancel label: the draft counts as edited whenever it
        // is not equal to saved.
        return !draft().equals(saved);
    }

    private void changed() {
        saveFailed = false;
        refresh();
    }

    private void refresh() {
        if (saveButton != null) saveButton.active = dirty();
        if (closeButton != null) closeButton.setMessage(dirty() ? CommonComponents.GUI_CANCEL : CommonComponents.GUI_DONE);
    }

    /**
     * On IOException, saved and the fields stay as they were. The draft therefore remains dirty,
     * Save stays active for a retry, and the notice turns red.
     */
    private void save() {
        try {
            IntegrationSettings.save(saved.distantHorizons(), dynamicTrees, generationMode);
            // The baseline is reloaded from IntegrationSettings rather than built from the fields,
            // so dirty() compares against what the settings report after the write.
            saved = IntegrationSettings.configured();
            saveFailed = false;
            refresh();
        } catch (IOException failure) {
            saveFailed = true;
            LoggerFactory.getLogger("GeostepSettings").error("Could not save Geostep settings", failure);
        }
    }

    @Override
    public void onClose() {
        // Leaving does not save. Unsaved choices are lost with this screen, which is why the close
        // label reads Cancel while dirty.
        minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 18, 0xFFFFFF);

        graphics.drawCenteredString(font, Component.translatable("geostep.settings.generation"),
                width / 2, top, 0xFFFFFF);
        // Status precedence: c2me first, then active when there is at least one worker, otherwise
        // off.
        String status = ParallelGeneration.c2me() ? "c2me" : ParallelGeneration.workers() > 0 ? "active" : "off";
        graphics.drawCenteredString(font,
                Component.translatable("geostep.settings.threading.status." + status),
                width / 2, top + 42, 0xA0A0A0);

        graphics.drawCenteredString(font, Component.translatable("geostep.settings.integrations"),
                width / 2, top + 65, 0xFFFFFF);

        // Only one notice is shown, in this order of precedence: save failure, unsaved edits,
        // pending restart, then the general restart note.
        MutableComponent notice = Component.translatable(saveFailed ? "geostep.settings.save_failed"
                : dirty() ? "geostep.settings.unsaved"
                : IntegrationSettings.restartRequired() ? "geostep.settings.restart_pending"
                : "geostep.settings.restart_note");
        // The notice wraps to the content width, and at most two lines are drawn, 10 pixels apart
        // from height - 54, so they stay above the button row at height - 28.
        List<FormattedCharSequence> lines = font.split(notice, contentWidth);
        int y = height - 54;
        for (int i = 0; i < Math.min(2, lines.size()); i++)
            graphics.drawCenteredString(font, lines.get(i), width / 2, y + i * 10, saveFailed ? 0xFF5555 : 0xA0A0A0);
    }

}
