// Stand-in for the Minecraft/Forge type net.minecraft.client.gui.GuiGraphics, written from StageBox's calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.network.chat.Component;
import org.joml.Matrix4f;
import org.joml.Vector3f;

// Draws nothing: records text (position after the pose, colour) so a screen can be read.
public class GuiGraphics {
    public record DrawnText(String text, int x, int y, int color) { // host
    }

    private final PoseStack pose = new PoseStack();
    private final List<DrawnText> texts = new ArrayList<>();
    private final List<int[]> fills = new ArrayList<>(); // host: {x1, y1, x2, y2, colour}

    public PoseStack pose() {
        return pose;
    }

    /**
     * The corners are recorded raw, in the order given, without the pose. Minecraft instead orders
     * the corners and fills through the current pose, and drawString here does apply the pose.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        fills.add(new int[] {x1, y1, x2, y2, color});
    }

    public List<int[]> getFills() { // host
        return fills;
    }

    /**
     * dropShadow is ignored, so no shadow copy is recorded, unlike Minecraft, which draws a
     * shadowed copy of the text.
     */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        Vector3f p = transform(x, y);
        texts.add(new DrawnText(text, Math.round(p.x), Math.round(p.y), color));
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        String s = text.getString();
        drawString(font, s, centerX - font.width(s) / 2, y, color, true);
    }

    public void drawWordWrap(Font font, Component text, int x, int y, int width, int color) {
        for (String line : font.wrap(text.getString(), width)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    private Vector3f transform(float x, float y) {
        Matrix4f matrix = pose.last().pose();
        return matrix.transformPosition(new Vector3f(x, y, 0.0F));
    }

    public List<String> getTextLines() { // host: texts grouped by y (top to bottom), each row sorted by x, joined by " | "
        Map<Integer, List<DrawnText>> rows = new TreeMap<>();
        for (DrawnText t : texts) {
            rows.computeIfAbsent(t.y(), k -> new ArrayList<>()).add(t);
        }
        List<String> lines = new ArrayList<>();
        for (List<DrawnText> row : rows.values()) {
            row.sort((a, b) -> Integer.compare(a.x(), b.x()));
            StringBuilder sb = new StringBuilder();
            for (DrawnText t : row) {
                if (t.text().isEmpty()) {
                    continue;
                }
                sb.append(sb.length() == 0 ? "" : " | ").append(t.text());
            }
            if (sb.length() > 0) {
                lines.add(sb.toString());
            }
        }
        return lines;
    }
}
