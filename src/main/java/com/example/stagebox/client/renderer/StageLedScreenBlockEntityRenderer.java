/*
 * Draws the text of a multi-block LED screen once per screen group, from the group's root block
 * entity, with scrolling, bouncing, blinking, typewriter, wave and rainbow effects. render drops
 * screens that are off, dark, not the root or too far from the camera, then turns the pose to the
 * panel's facing. renderScreenText then picks the visible text, pixel scale and animated position
 * for the mode, and draws each glyph, skipping those that lie fully outside the viewport width.
 * Per-character widths are cached by string and cleared whenever the block entity's render cache
 * version changes. All animation is driven by the level game time modulo 24000 plus the partial
 * tick.
 */
package com.example.stagebox.client.renderer;

import com.example.stagebox.block.StageLedScreenBlock;
import com.example.stagebox.block.entity.StageLedScreenBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// 用独立 BlockEntityRenderer 统一处理整块屏的文字平移/闪烁/文本渲染。
public class StageLedScreenBlockEntityRenderer implements BlockEntityRenderer<StageLedScreenBlockEntity> {

    /**
     * Used both as the view distance given to the dispatcher and, squared, for the nearest-point
     * distance checks against the group's render bounds.
     */
    private static final double RENDER_DISTANCE = 256.0;
    private static final double RENDER_DISTANCE_SQR = RENDER_DISTANCE * RENDER_DISTANCE;
    /**
     * Moves the text plane along local negative Z, so that after the 180° turn it sits in front of
     * the panel face.
     */
    private static final float TEXT_FACE_OFFSET = 0.22F;
    /**
     * World units per font pixel at 100% text scale; at 200% one font pixel is 0.08 blocks.
     */
    private static final float BASE_PIXEL_SCALE = 0.04F;
    /**
     * Floor on the scale, which is also the divisor for the viewport pixel size; e.g. 10% would
     * give 0.004 and is clamped to 0.008.
     */
    private static final float MIN_FIT_PIXEL_SCALE = 0.008F;
    /**
     * When the cache reaches this size, the whole map is cleared rather than evicting one entry.
     */
    private static final int MAX_TEXT_LAYOUT_CACHE = 96;

    private final Font font;
    /**
     * Keyed by the exact visible string, so in typewriter mode each revealed prefix becomes its
     * own entry.
     */
    private final Map<String, TextLayout> textLayoutCache = new HashMap<>();
    /**
     * Version last seen from the block entity class; a different value clears the layout cache.
     */
    private long observedRenderCacheVersion = Long.MIN_VALUE;

    public StageLedScreenBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    @Override
    public void render(
            StageLedScreenBlockEntity blockEntity,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay) {
        // 关闭或 0 亮度时不画。
        var level = blockEntity.getLevel();
        if (level == null || !blockEntity.isScreenOn() || blockEntity.getBrightnessPercent() <= 0) {
            return;
        }
        BlockState state = blockEntity.getBlockState();
        // Guards against a state whose block is not a screen block or has no FACING, since
        // getValue would throw on a missing property.
        if (!(state.getBlock() instanceof StageLedScreenBlock) || !state.hasProperty(StageLedScreenBlock.FACING)) {
            return;
        }

        Direction facing = state.getValue(StageLedScreenBlock.FACING);
        BlockPos pos = blockEntity.getBlockPos();
        // The group info may be null before a group has been resolved, and then nothing is drawn.
        StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo = blockEntity.getCachedGroupInfo();
        // 整块屏只由根方块画一次，避免每个灯板重复叠字。
        if (groupInfo == null || !groupInfo.isRoot(pos) || groupInfo.groupSize() <= 0) {
            return;
        }
        // A second distance check, using the camera entity's position rather than the cameraPos
        // passed to shouldRender.
        if (!isCameraInRenderRange(groupInfo)) {
            return;
        }

        // poseStack 已经被 BlockEntityRenderDispatcher 平移到当前方块局部原点。
        float age = (level.getGameTime() % 24000L) + partialTick;
        // Maps brightness to alpha with a floor of 4, so a dim screen stays faintly visible; e.g.
        // 50% gives round(127.5) = 128, and 1% gives 3, which is clamped to 4.
        int alpha = blockEntity.getBrightnessPercent() <= 0 ? 0 : Mth.clamp(Math.round(255.0F * (blockEntity.getBrightnessPercent() / 100.0F)), 4, 255);
        String text = blockEntity.getRenderedText();
        if (text.isEmpty() || alpha <= 0) {
            return;
        }

        // 闪烁模式下每隔 10 tick 的奇数段不画文字。
        if (blockEntity.getMode() == StageLedScreenBlockEntity.MODE_BLINK && (((int) (age / 10.0F)) & 1) == 1) {
            return;
        }

        // The push and pop keep the facing rotation from leaking into later renderers that share
        // this pose stack.
        poseStack.pushPose();
        applyPanelFacingTransform(poseStack, facing);
        renderScreenText(blockEntity, poseStack, bufferSource, text, groupInfo.textViewport(), alpha, age);
        poseStack.popPose();
    }

    @Override
    public int getViewDistance() {
        return (int) RENDER_DISTANCE;
    }

    @Override
    public boolean shouldRenderOffScreen(StageLedScreenBlockEntity blockEntity) {
        // 根方块负责画整块屏，即使它本身不在视锥内也要渲染。
        StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo = blockEntity.getCachedGroupInfo();
        // The text spans the whole group, so the root must still render when its own block is
        // outside the view frustum.
        return groupInfo != null && groupInfo.isRoot(blockEntity.getBlockPos());
    }

    @Override
    public boolean shouldRender(StageLedScreenBlockEntity blockEntity, Vec3 cameraPos) {
        // 超出视距则整块跳过渲染，降低远处大屏对客户端的额外负担。
        StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo = blockEntity.getCachedGroupInfo();
        // Non-root panels are never rendered here; their group's text is drawn by the root.
        return groupInfo != null
                && groupInfo.isRoot(blockEntity.getBlockPos())
                && distanceToSqr(groupInfo.renderBounds(), cameraPos) <= RENDER_DISTANCE_SQR;
    }

    /**
     * Rotates about the vertical axis through the block's center. NORTH and any non-horizontal
     * facing leave the pose unrotated.
     */
    private static void applyPanelFacingTransform(PoseStack poseStack, Direction facing) {
        poseStack.translate(0.5, 0.0, 0.5);
        switch (facing) {
            case NORTH -> {
            }
            case EAST -> poseStack.mulPose(Axis.YP.rotationDegrees(-90.0F));
            case SOUTH -> poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
            case WEST -> poseStack.mulPose(Axis.YP.rotationDegrees(90.0F));
            default -> {
            }
        }
        poseStack.translate(-0.5, 0.0, -0.5);
    }

    private void renderScreenText(
            StageLedScreenBlockEntity blockEntity,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            String text,
            StageLedScreenBlockEntity.LedTextViewport viewport,
            int alpha,
            float age) {
        // Must run before getTextLayout, so that layouts from an older version are never returned.
        refreshTextLayoutCache();

        int mode = blockEntity.getMode();
        String visibleText = resolveVisibleText(text, mode, blockEntity.getSpeedPercent(), age);
        if (visibleText.isEmpty()) {
            return;
        }

        TextLayout layout = getTextLayout(visibleText);
        float pixelScale = resolvePixelScale(blockEntity);
        // Converts the viewport from blocks to font pixels; e.g. a 4-block width at scale 0.04 is
        // 100 pixels.
        float viewportPixelWidth = viewport.width() / pixelScale;
        float viewportPixelHeight = viewport.height() / pixelScale;
        // Kept at least 1, so the wrap step and modulo periods are never built from a zero width.
        int textWidth = Math.max(1, layout.width());
        float textX = resolveTextX(mode, textWidth, viewportPixelWidth, blockEntity.getSpeedPercent(), age);
        float textY = resolveTextY(mode, font.lineHeight, viewportPixelHeight, blockEntity.getSpeedPercent(), age);
        // Matches the step in resolveTextX, so the copies drawn one step to each side take over
        // seamlessly as the main copy scrolls off.
        float textStep = textWidth + viewportPixelWidth;
        // Rainbow colouring comes either from the sentinel colour value or from the rainbow mode
        // itself.
        boolean rainbow = blockEntity.getColorRgb() == StageLedScreenBlockEntity.RAINBOW_COLOR || mode == StageLedScreenBlockEntity.MODE_RAINBOW;
        boolean verticalWave = mode == StageLedScreenBlockEntity.MODE_WAVE;
        int colorRgb = resolveTextColor(blockEntity.getColorRgb());

        // 把文字平面移到屏幕正面、转 180° 朝外，并按像素规模缩放（Y 轴翻转为字体坐标）。
        poseStack.pushPose();
        // After the 180° turn, font X grows from the viewport's right edge toward its left, and
        // the negative Y scale makes font Y run downward.
        poseStack.translate(viewport.x() + viewport.width(), viewport.y(), -TEXT_FACE_OFFSET);
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        poseStack.scale(pixelScale, -pixelScale, pixelScale);
        renderTextCharacters(poseStack, bufferSource, layout, textX, textY, viewportPixelWidth, colorRgb, rainbow, verticalWave, alpha, age);
        // Only the scrolling modes draw the two neighbouring copies; every other mode draws the
        // text once.
        if (isHorizontalWrappedMode(mode)) {
            renderTextCharacters(poseStack, bufferSource, layout, textX - textStep, textY, viewportPixelWidth, colorRgb, rainbow, verticalWave, alpha, age);
            renderTextCharacters(poseStack, bufferSource, layout, textX + textStep, textY, viewportPixelWidth, colorRgb, rainbow, verticalWave, alpha, age);
        }
        poseStack.popPose();
    }

    private void refreshTextLayoutCache() {
        long currentVersion = StageLedScreenBlockEntity.getRenderCacheVersion();
        if (observedRenderCacheVersion != currentVersion) {
            textLayoutCache.clear();
            observedRenderCacheVersion = currentVersion;
        }
    }

    /**
     * Measures each char as its own one-character string, because renderTextCharacters also draws
     * each char separately at these offsets.
     */
    private TextLayout getTextLayout(String text) {
        TextLayout cached = textLayoutCache.get(text);
        if (cached != null) {
            return cached;
        }
        if (textLayoutCache.size() >= MAX_TEXT_LAYOUT_CACHE) {
            textLayoutCache.clear();
        }
        int[] widths = new int[text.length()];
        int totalWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            int width = font.width(String.valueOf(text.charAt(i)));
            widths[i] = width;
            totalWidth += width;
        }
        TextLayout layout = new TextLayout(text, widths, totalWidth);
        textLayoutCache.put(text, layout);
        return layout;
    }

    private static float resolvePixelScale(StageLedScreenBlockEntity blockEntity) {
        // E.g. a text scale of 50% gives 0.02.
        return Math.max(MIN_FIT_PIXEL_SCALE, BASE_PIXEL_SCALE * (blockEntity.getTextScalePercent() / 100.0F));
    }

    private void renderTextCharacters(
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            TextLayout layout,
            float startX,
            float centerY,
            float viewportPixelWidth,
            int colorRgb,
            boolean rainbow,
            boolean verticalWave,
            int alpha,
            float age) {
        String text = layout.text();
        int[] widths = layout.widths();
        float currentX = startX;
        // centerY is the text's vertical center, so half the line height is subtracted to get the
        // glyph top.
        float baseY = centerY - font.lineHeight / 2.0F;
        for (int i = 0; i < text.length(); i++) {
            int glyphWidth = widths[i];
            // Skips glyphs that end left of 0 or start past the viewport width; a glyph crossing
            // an edge is still drawn whole, e.g. at X 98 with width 6 in a 100-pixel viewport.
            if (currentX + glyphWidth >= 0.0F && currentX <= viewportPixelWidth) {
                // Alpha goes in the top byte and RGB in the low 24 bits.
                int color = rainbow ? rainbowColor(age, i, alpha) : (alpha << 24) | (colorRgb & 0xFFFFFF);
                // The wave offsets each glyph by up to ±5 pixels, shifted 0.65 radians per
                // character so the wave travels along the text.
                float y = verticalWave ? baseY + Mth.sin(age * 0.22F + i * 0.65F) * 5.0F : baseY;
                // Drawn with full-bright light, so the text ignores the packedLight passed to
                // render.
                font.drawInBatch(
                        String.valueOf(text.charAt(i)),
                        currentX,
                        y,
                        color,
                        false,
                        poseStack.last().pose(),
                        bufferSource,
                        Font.DisplayMode.POLYGON_OFFSET,
                        0,
                        LightTexture.FULL_BRIGHT);
            }
            // The cursor advances for skipped glyphs too, so visible glyphs keep their positions.
            currentX += glyphWidth;
        }
    }

    private static float resolveTextX(int mode, int textWidth, float viewportPixelWidth, int speedPercent, float age) {
        // Scroll speed is in font pixels per tick; e.g. if clampSpeed returns 40, the speed is
        // 0.08 + 1.0 = 1.08.
        float speed = 0.08F + StageLedScreenBlockEntity.clampSpeed(speedPercent) * 0.025F;
        float step = textWidth + viewportPixelWidth;
        return switch (mode) {
            // Starts just left of the viewport and moves right, wrapping after one text width plus
            // the viewport width.
            case StageLedScreenBlockEntity.MODE_LEFT_TO_RIGHT -> -textWidth + age * speed % step;
            // Centers the text; the value is negative when the text is wider than the viewport.
            case StageLedScreenBlockEntity.MODE_STILL, StageLedScreenBlockEntity.MODE_BLINK -> (viewportPixelWidth - textWidth) * 0.5F;
            case StageLedScreenBlockEntity.MODE_BOUNCE -> resolveBounceX(textWidth, viewportPixelWidth, speed, age);
            case StageLedScreenBlockEntity.MODE_UP, StageLedScreenBlockEntity.MODE_DOWN, StageLedScreenBlockEntity.MODE_VERTICAL_BOUNCE -> (viewportPixelWidth - textWidth) * 0.5F;
            case StageLedScreenBlockEntity.MODE_DIAGONAL_BOUNCE -> resolveBounceX(textWidth, viewportPixelWidth, speed, age);
            case StageLedScreenBlockEntity.MODE_TYPEWRITER, StageLedScreenBlockEntity.MODE_WAVE -> (viewportPixelWidth - textWidth) * 0.5F;
            // Right-to-left, rainbow and any unlisted mode start at the right edge and move left;
            // e.g. width 60, viewport 100, step 160, and age*speed 170 give 170 % 160 = 10, so X =
            // 90.
            default -> viewportPixelWidth - age * speed % step;
        };
    }

    /**
     * Returns the offset of the text's vertical center from the origin placed at the viewport's y.
     */
    private static float resolveTextY(int mode, int textHeight, float viewportPixelHeight, int speedPercent, float age) {
        float speed = 0.08F + StageLedScreenBlockEntity.clampSpeed(speedPercent) * 0.025F;
        float step = textHeight + viewportPixelHeight;
        return switch (mode) {
            // Font Y decreases over time, which moves the text up on screen because of the flipped
            // Y scale.
            case StageLedScreenBlockEntity.MODE_UP -> viewportPixelHeight * 0.5F - age * speed % step;
            case StageLedScreenBlockEntity.MODE_DOWN -> -viewportPixelHeight * 0.5F + age * speed % step;
            case StageLedScreenBlockEntity.MODE_VERTICAL_BOUNCE, StageLedScreenBlockEntity.MODE_DIAGONAL_BOUNCE -> resolveBounceY(textHeight, viewportPixelHeight, speed, age);
            default -> 0.0F;
        };
    }

    /**
     * Each cycle has text.length() + 18 phases; e.g. with 5 chars, phase 0 shows nothing, phase 3
     * shows three chars, and phases 5 to 22 show the whole text.
     */
    private static String resolveVisibleText(String text, int mode, int speedPercent, float age) {
        if (mode != StageLedScreenBlockEntity.MODE_TYPEWRITER || text.isEmpty()) {
            return text;
        }
        float speed = 0.05F + StageLedScreenBlockEntity.clampSpeed(speedPercent) * 0.018F;
        int cycle = text.length() + 18;
        int phase = (int) (age * speed % cycle);
        int visibleLength = Math.min(text.length(), phase);
        return visibleLength <= 0 ? "" : text.substring(0, visibleLength);
    }

    /**
     * These are the modes whose X position wraps and so need neighbouring copies.
     */
    private static boolean isHorizontalWrappedMode(int mode) {
        return mode == StageLedScreenBlockEntity.MODE_RIGHT_TO_LEFT || mode == StageLedScreenBlockEntity.MODE_LEFT_TO_RIGHT || mode == StageLedScreenBlockEntity.MODE_RAINBOW;
    }

    /**
     * Triangle wave from 0 to range and back over 2*range; e.g. range 40, period 80, phase 50
     * gives 30. Text wider than the viewport stays at the centered offset.
     */
    private static float resolveBounceX(int textWidth, float viewportPixelWidth, float speed, float age) {
        float range = viewportPixelWidth - textWidth;
        if (range <= 0.0F) {
            return range * 0.5F;
        }
        float period = Math.max(1.0F, range * 2.0F);
        float phase = age * speed % period;
        return phase <= range ? phase : period - phase;
    }

    /**
     * Same triangle wave, shifted to run from -range/2 to range/2 around the center; text taller
     * than the viewport stays at 0.
     */
    private static float resolveBounceY(int textHeight, float viewportPixelHeight, float speed, float age) {
        float range = viewportPixelHeight - textHeight;
        if (range <= 0.0F) {
            return 0.0F;
        }
        float period = Math.max(1.0F, range * 2.0F);
        float phase = age * speed % period;
        float absolute = phase <= range ? phase : period - phase;
        return absolute - range * 0.5F;
    }

    /**
     * Drops the top byte, and a zero RGB value becomes white, so pure black text is never drawn.
     */
    private static int resolveTextColor(int colorRgb) {
        int resolved = colorRgb & 0xFFFFFF;
        return resolved == 0 ? 0xFFFFFF : resolved;
    }

    /**
     * Hue advances with time and by 0.075 per character, wrapping at 1, at saturation 0.88 and
     * full value.
     */
    private static int rainbowColor(float age, int index, int alpha) {
        int rgb = Mth.hsvToRgb((age * 0.015F + index * 0.075F) % 1.0F, 0.88F, 1.0F) & 0xFFFFFF;
        return (alpha << 24) | rgb;
    }

    private static boolean isCameraInRenderRange(StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo) {
        // With no camera entity, the screen is not drawn.
        Entity camera = Minecraft.getInstance().cameraEntity;
        if (camera == null) {
            return false;
        }
        return distanceToSqr(groupInfo.renderBounds(), camera.position()) <= RENDER_DISTANCE_SQR;
    }

    /**
     * Per axis, the gap from the point to the box is zero inside and the overshoot outside; e.g. a
     * box spanning X 0 to 10 with the point at X 13 gives dx = 3.
     */
    private static double distanceToSqr(AABB bounds, Vec3 point) {
        double dx = Math.max(Math.max(bounds.minX - point.x, 0.0), point.x - bounds.maxX);
        double dy = Math.max(Math.max(bounds.minY - point.y, 0.0), point.y - bounds.maxY);
        double dz = Math.max(Math.max(bounds.minZ - point.z, 0.0), point.z - bounds.maxZ);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Computes a world position: the middle column offset along the panel's horizontal direction
     * from the root block's center, and the middle row added to the root's Y.
     */
    private static Vec3 groupCenter(StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo) {
        BlockPos rootPos = groupInfo.rootPos();
        Direction facing = groupInfo.facing();
        StageLedScreenBlockEntity.LedGroupBounds bounds = groupInfo.bounds();
        Direction side = StageLedScreenBlock.getHorizontalDirection(facing);
        double centerColumn = bounds.minColumn() + bounds.width() * 0.5;
        double centerRow = bounds.minRow() + bounds.height() * 0.5;
        double x = rootPos.getX() + 0.5 + side.getStepX() * (centerColumn - 0.5);
        double y = rootPos.getY() + centerRow;
        double z = rootPos.getZ() + 0.5 + side.getStepZ() * (centerColumn - 0.5);
        return new Vec3(x, y, z);
    }

    /**
     * Holds the text, the width of each char in font pixels and their sum; the widths array is
     * shared with the cache, not copied.
     */
    private record TextLayout(String text, int[] widths, int width) {
    }
}
