// Stand-in for the Minecraft/Forge type net.minecraft.client.gui.components.EditBox, written from StageBox's calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean editable = true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            changeValue(value.substring(0, maxLength));
        }
    }

    public void setValue(String text) {
        changeValue(text.length() > maxLength ? text.substring(0, maxLength) : text);
        cursor = value.length();
    }

    public String getValue() {
        return value;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void insertText(String text) {
        StringBuilder allowed = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (isAllowed(c)) {
                allowed.append(c);
            }
        }
        int room = maxLength - value.length();
        String insert = allowed.length() > room ? allowed.substring(0, Math.max(0, room)) : allowed.toString();
        int at = Math.min(cursor, value.length());
        changeValue(value.substring(0, at) + insert + value.substring(at));
        cursor = at + insert.length();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        if (isAllowed(codePoint)) {
            if (editable) {
                insertText(String.valueOf(codePoint));
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Picks the column by a fixed width per character, whereas the real box measures the drawn
        // text with the font and counts from its scroll offset.
        int column = (int) ((mouseX - getX() - 4) / Font.CHAR_WIDTH);
        cursor = Math.max(0, Math.min(value.length(), column));
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.fill(getX() - 1, getY() - 1, getX() + getWidth() + 1, getY() + getHeight() + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        guiGraphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xFF000000);
        String shown = font.plainSubstrByWidth(value, getWidth() - 8);
        guiGraphics.drawString(font, shown, getX() + 4, getY() + (getHeight() - 8) / 2, editable ? 0xFFE0E0E0 : 0xFF707070, true);
    }

    private boolean canConsumeInput() {
        return visible && isFocused() && editable;
    }

    private static boolean isAllowed(char c) {
        return c >= ' ' && c != 127 && c != '\u00a7';
    }

    /**
     * The responder runs only when the text really changes, whereas the real EditBox also calls it
     * when setValue is given the text it already holds.
     */
    private void changeValue(String newValue) {
        if (!newValue.equals(value)) {
            value = newValue;
            if (responder != null) {
                responder.accept(newValue);
            }
        }
    }
}
