/*
 * Client-side editor for the settings of one LED screen block, opened through StageLedScreenMenu.
 * When the screen is set up, init reads the current settings into local fields, preferring the
 * live block entity in the client level and falling back to the clamped menu values. The buttons
 * and sliders change only those fields, and updateMessages refreshes every label after each
 * change. Nothing reaches the server until Apply or the power toggle sends a
 * StageLedScreenSettingsPacket carrying the whole settings set. The syncWithSpeaker flag is only
 * read here, and it disables the power button while set.
 */
package com.example.stagebox.client.screen;

import com.example.stagebox.block.entity.StageLedScreenBlockEntity;
import com.example.stagebox.menu.StageLedScreenMenu;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.network.StageLedScreenSettingsPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public class StageLedScreenScreen extends AbstractContainerScreen<StageLedScreenMenu> {
    private static final int COLOR_PANEL = 0xF00B1018;
    private static final int COLOR_PANEL_SOFT = 0xEE17202E;
    private static final int COLOR_BORDER = 0xFF314258;
    private static final int COLOR_CYAN = 0xFF32F6FF;
    private static final int COLOR_PINK = 0xFFFF4FA3;
    private static final int COLOR_GREEN = 0xFF62FF9A;
    private static final int COLOR_MUTED = 0xFF9DADBF;

    // 0x1000000 lies outside the RGB range and stands for the rainbow colour cycle
    private static final int[] TEXT_COLORS = {0xFFFFFF, 0xFF4141, 0xFFD966, 0x62FF9A, 0x42D9FF, 0xB077FF, 0x32F6FF, StageLedScreenBlockEntity.RAINBOW_COLOR};

    private EditBox textBox;
    private Button powerButton;
    private Button colorButton;
    private Button modeButton;
    private LedSlider speedSlider;
    private LedSlider brightnessSlider;
    private LedSlider textScaleSlider;

    /**
     * These defaults only last until init, because syncFromBlockEntity overwrites every one of
     * these fields before any widget reads them.
     */
    private int colorRgb = 0xFFFFFF;
    private int mode = 2;
    private int speedPercent = 45;
    private int brightnessPercent = 100;
    private int textScalePercent = 100;
    private boolean screenOn = true;
    private boolean syncWithSpeaker;

    public StageLedScreenScreen(StageLedScreenMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 320;
        imageHeight = 206;
        // Puts the player-inventory label far below the 206-pixel-high panel, so it does not
        // appear over the LED controls.
        inventoryLabelY = 1000;
    }

    @Override
    protected void init() {
        super.init();
        // Must run before the sliders are built, because each LedSlider constructor calls
        // syncValue, which reads these fields.
        syncFromBlockEntity();

        int x = leftPos;
        int y = topPos;

        textBox = new EditBox(font, x + 16, y + 42, 288, 20, Component.translatable("gui.stagebox.led_text"));
        textBox.setMaxLength(StageLedScreenBlockEntity.MAX_TEXT_LENGTH);
        // Only the block entity supplies the text, so without a loaded block entity the box starts
        // empty.
        textBox.setValue(getBlockEntityText());
        addRenderableWidget(textBox);

        // Buttons start with empty labels, and the updateMessages call at the end of init fills
        // them in.
        powerButton = addLedButton(Component.empty(), x + 16, y + 72, 92, 20, button -> toggleScreenPower(), COLOR_GREEN);
        colorButton = addLedButton(Component.empty(), x + 112, y + 72, 92, 20, button -> {
            colorRgb = nextColor(colorRgb);
            updateMessages();
        }, COLOR_CYAN);
        modeButton = addLedButton(Component.empty(), x + 208, y + 72, 96, 20, button -> {
            // Wraps modes within 0 to MODE_COUNT - 1, so the mode after the last one is 0 again.
            mode = (mode + 1) % StageLedScreenBlockEntity.MODE_COUNT;
            updateMessages();
        }, COLOR_PINK);

        speedSlider = addRenderableWidget(new LedSlider(x + 16, y + 104, 288, 20, SliderKind.SPEED));
        brightnessSlider = addRenderableWidget(new LedSlider(x + 16, y + 130, 288, 20, SliderKind.BRIGHTNESS));
        textScaleSlider = addRenderableWidget(new LedSlider(x + 16, y + 156, 288, 20, SliderKind.TEXT_SCALE));

        // Apply sends the settings but keeps the screen open. Done only closes, so changes that
        // were never applied are not sent.
        addLedButton(Component.translatable("gui.stagebox.led_apply"), x + 164, y + 180, 68, 20, button -> sendApply(), COLOR_GREEN);
        addLedButton(Component.translatable("gui.stagebox.led_done"), x + 236, y + 180, 68, 20, button -> onClose(), COLOR_PINK);

        // Runs after all the widgets exist, because updateMessages skips any widget that is still
        // null.
        updateMessages();
        setInitialFocus(textBox);
    }

    @Override
    public void containerTick() {
        super.containerTick();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        // Draws a one-pixel outer frame, then fills the inside with the panel colour.
        guiGraphics.fill(x, y, x + imageWidth, y + imageHeight, 0xF004060A);
        guiGraphics.fill(x + 1, y + 1, x + imageWidth - 1, y + imageHeight - 1, COLOR_PANEL);

        drawPanel(guiGraphics, x + 8, y + 28, imageWidth - 16, 168, COLOR_PANEL_SOFT, COLOR_BORDER);
        // Draws a two-pixel accent bar across the top of the inner panel.
        guiGraphics.fill(x + 12, y + 34, x + imageWidth - 12, y + 36, COLOR_CYAN);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Coordinates here are relative to leftPos and topPos, because the container screen
        // translates before calling renderLabels.
        guiGraphics.drawString(font, title, 12, 10, 0xFFFFFFFF, false);
        guiGraphics.drawString(font, Component.translatable("gui.stagebox.led_text"), 16, 29, COLOR_MUTED, false);
        String preview = textBox == null ? "" : textBox.getValue();
        // Shows a read-only preview of the typed text along the bottom, cut to 276 pixels of width
        // so it stays inside the panel.
        guiGraphics.drawString(font, font.plainSubstrByWidth(preview, 276), 16, 194, COLOR_MUTED, false);
    }

    /**
     * Uses the live block entity when the client has it loaded at the menu position, and then
     * returns early. Otherwise it uses the menu's values, passing each numeric one through the
     * block entity's clamp so the widgets start in range.
     */
    private void syncFromBlockEntity() {
        if (minecraft != null && minecraft.level != null
                && minecraft.level.getBlockEntity(menu.getBlockPos()) instanceof StageLedScreenBlockEntity screen) {
            colorRgb = screen.getColorRgb();
            mode = screen.getMode();
            speedPercent = screen.getSpeedPercent();
            brightnessPercent = screen.getBrightnessPercent();
            textScalePercent = screen.getTextScalePercent();
            screenOn = screen.isScreenOn();
            syncWithSpeaker = screen.isSyncWithSpeaker();
            return;
        }

        colorRgb = StageLedScreenBlockEntity.clampColor(menu.getColorRgb());
        mode = StageLedScreenBlockEntity.clampMode(menu.getMode());
        speedPercent = StageLedScreenBlockEntity.clampSpeed(menu.getSpeedPercent());
        brightnessPercent = StageLedScreenBlockEntity.clampBrightness(menu.getBrightnessPercent());
        textScalePercent = StageLedScreenBlockEntity.clampTextScale(menu.getTextScalePercent());
        screenOn = menu.isScreenOn();
        syncWithSpeaker = menu.isSyncWithSpeaker();
    }

    /**
     * Gives an empty string when the level is missing or the block at the menu position is not an
     * LED screen.
     */
    private String getBlockEntityText() {
        if (minecraft != null && minecraft.level != null
                && minecraft.level.getBlockEntity(menu.getBlockPos()) instanceof StageLedScreenBlockEntity screen) {
            return screen.getDisplayText();
        }
        return "";
    }

    private void sendApply() {
        // Guards against a call before init has created the text box.
        String text = textBox == null ? "" : textBox.getValue();
        // Sends every setting at once, including those the user did not touch, so the server
        // receives the full current state. The syncWithSpeaker flag is not part of the packet.
        StageBoxNetwork.sendToServer(new StageLedScreenSettingsPacket(
                menu.getBlockPos(),
                text,
                colorRgb,
                mode,
                speedPercent,
                brightnessPercent,
                textScalePercent,
                screenOn));
    }

    /**
     * Sends straight away instead of waiting for Apply, so any other edits still pending, such as
     * text or colour, go out with the power change.
     */
    private void toggleScreenPower() {
        screenOn = !screenOn;
        updateMessages();
        sendApply();
    }

    private void updateMessages() {
        if (powerButton != null) {
            powerButton.setMessage(Component.translatable(screenOn ? "gui.stagebox.led_screen_on" : "gui.stagebox.led_screen_off"));
            // While the screen is synced with a speaker, the power button is greyed out and cannot
            // be clicked.
            powerButton.active = !syncWithSpeaker;
        }
        if (colorButton != null) {
            colorButton.setMessage(Component.translatable("gui.stagebox.led_color", colorName(colorRgb)));
        }
        if (modeButton != null) {
            modeButton.setMessage(Component.translatable("gui.stagebox.led_mode", modeName(mode)));
        }
        if (speedSlider != null) {
            speedSlider.syncValue();
        }
        if (brightnessSlider != null) {
            brightnessSlider.syncValue();
        }
        if (textScaleSlider != null) {
            textScaleSlider.syncValue();
        }
    }

    /**
     * Finds the current colour and returns the next one, wrapping from the last entry back to the
     * first. A value not in the list restarts at index 0.
     */
    private static int nextColor(int current) {
        for (int i = 0; i < TEXT_COLORS.length; i++) {
            if (TEXT_COLORS[i] == current) {
                return TEXT_COLORS[(i + 1) % TEXT_COLORS.length];
            }
        }
        return TEXT_COLORS[0];
    }

    /**
     * Any value without its own case, including the first entry of TEXT_COLORS, gets the white
     * name.
     */
    private static Component colorName(int colorRgb) {
        return Component.translatable(switch (colorRgb) {
            case 0xFF4141 -> "gui.stagebox.led_color_red";
            case 0xFFD966 -> "gui.stagebox.led_color_yellow";
            case 0x62FF9A -> "gui.stagebox.led_color_green";
            case 0x42D9FF -> "gui.stagebox.led_color_blue";
            case 0xB077FF -> "gui.stagebox.led_color_purple";
            case 0x32F6FF -> "gui.stagebox.led_color_cyan";
            case StageLedScreenBlockEntity.RAINBOW_COLOR -> "gui.stagebox.led_color_rainbow";
            default -> "gui.stagebox.led_color_white";
        });
    }

    /**
     * Mode 0, and any value from 12 upward or below 0, falls to the default right-to-left name.
     */
    private static Component modeName(int mode) {
        return Component.translatable(switch (mode) {
            case 1 -> "gui.stagebox.led_mode_left_to_right";
            case 2 -> "gui.stagebox.led_mode_still";
            case 3 -> "gui.stagebox.led_mode_blink";
            case 4 -> "gui.stagebox.led_mode_bounce";
            case 5 -> "gui.stagebox.led_mode_rainbow";
            case 6 -> "gui.stagebox.led_mode_up";
            case 7 -> "gui.stagebox.led_mode_down";
            case 8 -> "gui.stagebox.led_mode_vertical_bounce";
            case 9 -> "gui.stagebox.led_mode_diagonal_bounce";
            case 10 -> "gui.stagebox.led_mode_typewriter";
            case 11 -> "gui.stagebox.led_mode_wave";
            default -> "gui.stagebox.led_mode_right_to_left";
        });
    }

    private Button addLedButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, int accent) {
        return addRenderableWidget(new LedButton(x, y, width, height, message, onPress, accent));
    }

    /**
     * Draws a one-pixel border by filling the whole rectangle and then overdrawing an inset fill.
     * It then adds a translucent one-pixel highlight line, two pixels below the top edge.
     */
    private void drawPanel(GuiGraphics guiGraphics, int x, int y, int width, int height, int fillColor, int borderColor) {
        guiGraphics.fill(x, y, x + width, y + height, borderColor);
        guiGraphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, fillColor);
        guiGraphics.fill(x + 2, y + 2, x + width - 2, y + 3, 0x28FFFFFF);
    }

    private enum SliderKind {
        SPEED,
        BRIGHTNESS,
        TEXT_SCALE
    }

    private class LedButton extends Button {
        private final int accent;

        LedButton(int x, int y, int width, int height, Component message, OnPress onPress, int accent) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
            this.accent = accent;
        }

        @Override
        protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            // The hover shade applies only to active buttons, so a disabled power button never
            // looks clickable.
            int fill = isHoveredOrFocused() && active ? 0xF0212C3D : 0xEE111722;
            drawPanel(guiGraphics, getX(), getY(), getWidth(), getHeight(), fill, active ? COLOR_BORDER : 0xFF1A2230);
            // Draws an accent strip one pixel above the bottom edge, shown grey while the button
            // is disabled.
            guiGraphics.fill(getX() + 2, getY() + getHeight() - 3, getX() + getWidth() - 2, getY() + getHeight() - 2, active ? accent : 0xFF2D3642);
            guiGraphics.drawCenteredString(font, getMessage(), getX() + getWidth() / 2, getY() + 6, active ? 0xFFFFFFFF : 0xFF677384);
        }
    }

    private class LedSlider extends AbstractSliderButton {
        private final SliderKind kind;

        LedSlider(int x, int y, int width, int height, SliderKind kind) {
            // The starting value 0 is replaced at once by syncValue, which also sets the real
            // label.
            super(x, y, width, height, Component.empty(), 0);
            this.kind = kind;
            syncValue();
        }

        void syncValue() {
            // Maps each percentage onto the slider's 0 to 1 range. Text scale covers 50 to 2000,
            // so 100 percent gives 50 / 1950, about 0.026.
            value = switch (kind) {
                case SPEED -> speedPercent / 100.0;
                case BRIGHTNESS -> brightnessPercent / 100.0;
                case TEXT_SCALE -> (textScalePercent - 50) / 1950.0;
            };
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            switch (kind) {
                case SPEED -> setMessage(Component.translatable("gui.stagebox.led_speed", speedPercent));
                case BRIGHTNESS -> setMessage(Component.translatable("gui.stagebox.led_brightness", brightnessPercent));
                case TEXT_SCALE -> setMessage(Component.translatable("gui.stagebox.led_text_scale", textScalePercent));
            }
        }

        @Override
        protected void applyValue() {
            switch (kind) {
                // Rounds the slider position to a whole percent and clamps it. For example, a
                // value of 0.456 gives 46.
                case SPEED -> speedPercent = StageLedScreenBlockEntity.clampSpeed((int) Math.round(value * 100.0));
                case BRIGHTNESS -> brightnessPercent = StageLedScreenBlockEntity.clampBrightness((int) Math.round(value * 100.0));
                // Inverts the mapping used in syncValue. For example, a value of 0.5 gives 50 +
                // 975 = 1025 percent before the clamp.
                case TEXT_SCALE -> textScalePercent = StageLedScreenBlockEntity.clampTextScale(
                        50 + (int) Math.round(Mth.clamp(value, 0.0, 1.0) * 1950.0));
            }
            updateMessage();
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            int accent = switch (kind) {
                case SPEED -> COLOR_CYAN;
                case BRIGHTNESS -> COLOR_GREEN;
                case TEXT_SCALE -> COLOR_PINK;
            };
            int x = getX();
            int y = getY();
            drawPanel(guiGraphics, x, y, getWidth(), getHeight(), 0xEE111722, COLOR_BORDER);
            int trackX = x + 6;
            // The track is three pixels tall and sits six pixels above the slider's bottom edge,
            // below the centred label.
            int trackY = y + getHeight() - 6;
            int trackWidth = getWidth() - 12;
            guiGraphics.fill(trackX, trackY, trackX + trackWidth, trackY + 3, 0xFF253246);
            // The filled width scales with the clamped value. For example, a 288-wide slider has a
            // 276-pixel track, so a value of 0.5 fills 138 pixels.
            int filled = (int) Math.round(trackWidth * Mth.clamp(value, 0.0, 1.0));
            guiGraphics.fill(trackX, trackY, trackX + filled, trackY + 3, accent);
            // Draws a five-pixel-wide white knob centred roughly on the end of the filled part.
            guiGraphics.fill(trackX + filled - 2, trackY - 2, trackX + filled + 3, trackY + 5, 0xFFFFFFFF);
            guiGraphics.drawCenteredString(font, getMessage(), x + getWidth() / 2, y + 4, 0xFFFFFFFF);
        }
    }
}
