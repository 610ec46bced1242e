// Stand-in for the Minecraft/Forge type net.minecraft.client.gui.Font, written from StageBox's calls.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import org.joml.Matrix4f;

// Fixed-width font: every character is CHAR_WIDTH pixels wide.
public class Font {
    public static final int CHAR_WIDTH = 6; // host
    private static final int MAX_RECENT = 4096;

    public final int lineHeight = 9;
    private final Deque<String> recentBatchText = new ArrayDeque<>(); // host: last MAX_RECENT strings drawn in batch
    private final Deque<Float> recentBatchX = new ArrayDeque<>(); // host: and their x

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }

    public int width(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    public int width(Component text) {
        return text == null ? 0 : width(text.getString());
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, Math.min(text.length(), maxWidth / CHAR_WIDTH));
        return text.substring(0, chars);
    }

    /**
     * Nothing is drawn or buffered, unlike Minecraft. Only the text and x are recorded, and once
     * MAX_RECENT pairs are held the oldest is dropped. The result is x plus the fixed width.
     */
    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
                           MultiBufferSource buffer, DisplayMode mode, int backgroundColor, int packedLight) {
        if (recentBatchText.size() >= MAX_RECENT) {
            recentBatchText.removeFirst();
            recentBatchX.removeFirst();
        }
        recentBatchText.addLast(text);
        recentBatchX.addLast(x);
        return (int) x + width(text);
    }

    // Word wrap by width, used by GuiGraphics.drawWordWrap.
    List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && width(candidate) > maxWidth) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(candidate);
                }
                while (width(line.toString()) > maxWidth && line.length() > 1) {
                    String s = line.toString();
                    String head = plainSubstrByWidth(s, maxWidth);
                    if (head.isEmpty()) {
                        head = s.substring(0, 1);
                    }
                    lines.add(head);
                    line = new StringBuilder(s.substring(head.length()));
                }
            }
            lines.add(line.toString());
        }
        return lines;
    }

    public List<String> getRecentBatchText() { // host
        return new ArrayList<>(recentBatchText);
    }

    public List<Float> getRecentBatchX() { // host
        return new ArrayList<>(recentBatchX);
    }

    public void clearBatchRecord() { // host
        recentBatchText.clear();
        recentBatchX.clear();
    }
}
