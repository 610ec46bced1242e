// Stand-in for the Minecraft/Forge type net.minecraft.client.gui.screens.Screen, written from StageBox's calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private final List<AbstractWidget> children = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        setFocused(null);
        init();
    }

    protected void init() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void removeWidget(AbstractWidget widget) {
        renderables.remove(widget);
        children.remove(widget);
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        for (AbstractWidget widget : new ArrayList<>(renderables)) {
            widget.render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // One flat fill takes the place of Minecraft's background gradient or blur.
        guiGraphics.fill(0, 0, width, height, 0xC0101010);
    }

    public void tick() {
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public void removed() {
    }

    public void setFocused(AbstractWidget widget) {
        if (focused != null && focused != widget) {
            focused.setFocused(false);
        }
        focused = widget;
        if (widget != null) {
            widget.setFocused(true);
        }
    }

    protected void setInitialFocus(AbstractWidget widget) {
        setFocused(widget);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (AbstractWidget child : new ArrayList<>(children)) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
                setFocused(child);
                // The body is empty: unlike Minecraft, a left click does not put the screen into a
                // dragging state.
                if (button == 0) {
                }
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Only the focused widget gets the release. Minecraft also tracks dragging and falls back
        // to the widget under the mouse, and this stub does neither.
        return focused != null && focused.mouseReleased(mouseX, mouseY, button);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (AbstractWidget child : new ArrayList<>(children)) {
            if (child.isMouseOver(mouseX, mouseY)) {
                return child.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            }
        }
        return false;
    }

    public boolean charTyped(char codePoint, int modifiers) {
        return focused != null && focused.charTyped(codePoint, modifiers);
    }

    public List<AbstractWidget> hostWidgets() { // host: the widgets on the screen now (clickable when visible and active)
        return Collections.unmodifiableList(children);
    }

    public List<AbstractWidget> hostFindWidgets(String label) { // host: visible widgets whose message equals label
        List<AbstractWidget> found = new ArrayList<>();
        for (AbstractWidget widget : children) {
            if (widget.visible && widget.getMessage() != null && widget.getMessage().getString().equals(label)) {
                found.add(widget);
            }
        }
        return found;
    }

    public AbstractWidget hostFindWidget(String label) { // host: first visible widget whose message equals label, else contains it; null if none
        List<AbstractWidget> exact = hostFindWidgets(label);
        if (!exact.isEmpty()) {
            return exact.get(0);
        }
        for (AbstractWidget widget : children) {
            if (widget.visible && widget.getMessage() != null && widget.getMessage().getString().contains(label)) {
                return widget;
            }
        }
        return null;
    }

    public boolean hostClick(AbstractWidget widget) { // host: left click (press and release) at the widget's centre through the screen
        double x = widget.getX() + widget.getWidth() / 2.0D;
        double y = widget.getY() + widget.getHeight() / 2.0D;
        boolean handled = mouseClicked(x, y, 0);
        mouseReleased(x, y, 0);
        return handled;
    }

    public boolean hostClick(String label) { // host
        AbstractWidget widget = hostFindWidget(label);
        if (widget == null) {
            throw new IllegalArgumentException("No widget labelled \"" + label + "\" on " + getClass().getSimpleName());
        }
        return hostClick(widget);
    }

    public boolean hostMoveSlider(AbstractSliderButton slider, double value) { // host: click the slider at the x for value (0..1), then release
        double x = slider.mouseXForValue(value);
        double y = slider.getY() + slider.getHeight() / 2.0D;
        boolean handled = mouseClicked(x, y, 0);
        mouseReleased(x, y, 0);
        return handled;
    }

    public void hostType(EditBox box, String text) { // host: focus the box, then type each character through the screen
        setFocused(box);
        for (char c : text.toCharArray()) {
            charTyped(c, 0);
        }
    }

    public boolean hostScroll(double mouseX, double mouseY, double amount) { // host: wheel at a point (amount > 0 scrolls up)
        return mouseScrolled(mouseX, mouseY, 0.0D, amount);
    }

    public GuiGraphics hostRender(int mouseX, int mouseY, float partialTick) { // host: render into a fresh GuiGraphics and return it
        GuiGraphics guiGraphics = new GuiGraphics();
        render(guiGraphics, mouseX, mouseY, partialTick);
        return guiGraphics;
    }

    public GuiGraphics hostRender() { // host: render with the mouse outside the screen
        return hostRender(-1, -1, 0.0F);
    }
}
