/*
 * Draws a panel that explains how an item is obtained without crafting: an ore height graph, a
 * list of drop sources, a detailed mob drop table, or a plain hint. Each instance is built by one
 * static factory, which fixes its Type and fills only the fields that type reads. render paints a
 * background and border, then dispatches on the type to one layout method, starting at a corner
 * padded by 6 pixels. The ore graph asks oreDensity for each pixel column; oreDensity uses the
 * supplied density samples when there are at least two, and otherwise a shape chosen by the
 * distribution.
 */
package com.prilano.just_enough_crafting_tree.client.screen.natural;

import com.prilano.just_enough_crafting_tree.recipe.RecipeLayoutRenderer;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class NaturalRecipeLayoutRenderer implements RecipeLayoutRenderer {
    /**
     * Picks the render path in render; it is set once by the factory and every case of the switch
     * handles exactly one value.
     */
    private final Type type;
    private final ItemStack target;
    /**
     * Only the ore factory supplies a real stack here; the other factories pass ItemStack.EMPTY,
     * and only renderOreGen reads it.
     */
    private final ItemStack source;
    /**
     * Empty for the ore and generic factories; renderDropList reads every entry that fits, while
     * renderMobDrops reads only the first.
     */
    private final List<DropSource> sources;
    /**
     * Non-null only when passed to ore(); even then it may be null, in which case the ore panel
     * shows the unknown message.
     */
    private final OreStats oreStats;

    private NaturalRecipeLayoutRenderer(Type type, ItemStack target, ItemStack source, List<DropSource> sources, OreStats oreStats) {
        this.type = type;
        this.target = target;
        this.source = source;
        this.sources = sources;
        this.oreStats = oreStats;
    }

    /**
     * A null stats, or stats whose minY is not below maxY, makes the panel skip the graph and
     * print the unknown text.
     */
    public static NaturalRecipeLayoutRenderer ore(ItemStack target, ItemStack oreBlock, OreStats stats) {
        return new NaturalRecipeLayoutRenderer(Type.ORE_GEN, target, oreBlock, List.of(), stats);
    }

    /**
     * Drop-list factories like this one leave source empty and stats null, and differ only in
     * which Type and header key render uses.
     */
    public static NaturalRecipeLayoutRenderer block(ItemStack target, List<DropSource> sources) {
        return new NaturalRecipeLayoutRenderer(Type.BLOCK, target, ItemStack.EMPTY, sources, null);
    }

    /**
     * Any number of sources may be given, but the mob layout shows only the first one.
     */
    public static NaturalRecipeLayoutRenderer mob(ItemStack target, List<DropSource> sources) {
        return new NaturalRecipeLayoutRenderer(Type.MOB, target, ItemStack.EMPTY, sources, null);
    }

    public static NaturalRecipeLayoutRenderer chest(ItemStack target, List<DropSource> sources) {
        return new NaturalRecipeLayoutRenderer(Type.CHEST, target, ItemStack.EMPTY, sources, null);
    }

    public static NaturalRecipeLayoutRenderer gameplay(ItemStack target, List<DropSource> sources) {
        return new NaturalRecipeLayoutRenderer(Type.GAMEPLAY, target, ItemStack.EMPTY, sources, null);
    }

    public static NaturalRecipeLayoutRenderer generic(ItemStack target) {
        return new NaturalRecipeLayoutRenderer(Type.GENERIC, target, ItemStack.EMPTY, List.of(), null);
    }

    /**
     * The box size is measured from left and top before padding, so the layout methods receive the
     * full box size, never less than 1, while drawing from the padded corner.
     */
    @Override
    public void render(GuiGraphics context, int left, int top, int right, int bottom, int mouseX, int mouseY) {
        int x = left;
        int y = top;
        int boxWidth = Math.max(1, right - x);
        int boxHeight = Math.max(1, bottom - y);

        // The translucent fill is drawn before the border so the border stays on top.
        context.fill(x, y, right, bottom, 0xCC1A1F28);
        drawBorder(context, x, y, right, bottom, 0xFF2B3446);

        Font font = Minecraft.getInstance().font;
        int padding = 6;
        int startX = x + padding;
        int startY = y + padding;
        switch (type) {
            case ORE_GEN -> renderOreGen(context, font, startX, startY, boxWidth, boxHeight);
            case BLOCK -> renderDropList(context, font, startX, startY, boxWidth, boxHeight, "screen.just_enough_crafting_tree.method.natural.block");
            case MOB -> renderMobDrops(context, font, startX, startY, boxWidth, boxHeight);
            case CHEST -> renderDropList(context, font, startX, startY, boxWidth, boxHeight, "screen.just_enough_crafting_tree.method.natural.chest");
            case GAMEPLAY -> renderDropList(context, font, startX, startY, boxWidth, boxHeight, "screen.just_enough_crafting_tree.method.natural.gameplay");
            case GENERIC -> renderGeneric(context, font, startX, startY);
        }
    }

    /**
     * Lays out an icon row, then a framed range box at least 110 wide and 54 to 92 tall; for
     * example width 300 and height 200 give a 236 by 88 box, since 200 minus 112 is 88.
     */
    private void renderOreGen(GuiGraphics context, Font font, int x, int y, int width, int height) {
        int rangeLeft = x + 40;
        int rangeTop = y + 18;
        int rangeWidth = Math.max(110, width - 64);
        int rangeHeight = Math.max(54, Math.min(92, height - 112));
        int rangeRight = rangeLeft + rangeWidth;
        int rangeBottom = rangeTop + rangeHeight;

        int oreIconX = x;
        // rangeTop minus 18 equals y here, so the icon row sits at the padded top edge.
        int oreIconY = Math.max(y, rangeTop - 18);
        context.renderItem(source, oreIconX, oreIconY);
        context.drawString(font, source.getHoverName(), oreIconX + 20, oreIconY + 5, 0xFF9EC3E3, false);

        context.fill(rangeLeft, rangeTop, rangeRight, rangeBottom, 0xFF121722);
        drawBorder(context, rangeLeft, rangeTop, rangeRight, rangeBottom, 0xFF3B4B64);

        // A strictly increasing Y range is needed; equal bounds would give a zero span for the
        // graph and the labels.
        if (oreStats != null && oreStats.minY() < oreStats.maxY()) {
            int minY = oreStats.minY();
            int maxY = oreStats.maxY();

            // Insets leave room for the percent labels on the left and the Y labels under the
            // axis.
            int graphLeft = rangeLeft + 14;
            int graphRight = rangeRight - 8;
            int graphTop = rangeTop + 7;
            int graphBottom = rangeBottom - 12;
            int graphHeight = Math.max(1, graphBottom - graphTop);
            int graphWidth = Math.max(1, graphRight - graphLeft);

            int axisColor = 0xFF9AB0CF;
            context.fill(graphLeft, graphTop, graphLeft + 1, graphBottom + 1, axisColor);
            context.fill(graphLeft, graphBottom, graphRight + 1, graphBottom + 1, axisColor);

            int bestWidthStart = graphLeft;
            int bestWidthEnd = graphLeft;
            float bestDensity = -1f;
            int lastX = -1;
            int lastY = -1;
            int color = 0xFF7FD3FF;

            // Walks graphWidth plus one columns so t runs from 0 to 1 inclusive; oreDensity
            // returns 0 at both ends, so the curve starts and ends on the zero axis.
            for (int i = 0; i <= graphWidth; i++) {
                float t = graphWidth <= 0 ? 0f : (float) i / (float) graphWidth;
                float density = oreDensity(t);
                int fillX = graphLeft + i;
                // Density 1 reaches graphTop; the clamp stops values above 1 or below 0 from
                // drawing outside the graph.
                int fillY = graphBottom - Math.round(density * graphHeight);
                fillY = Mth.clamp(fillY, graphTop, graphBottom);

                // Tracks the first unbroken run of columns sharing the maximum density, with a
                // 0.0001 tolerance, so a flat plateau yields its midpoint rather than its first
                // column, and two equal peaks never place it in the valley between them.
                if (density > bestDensity + 0.0001f) {
                    bestDensity = density;
                    bestWidthStart = fillX;
                    bestWidthEnd = fillX;
                } else if (Math.abs(density - bestDensity) <= 0.0001f && bestWidthEnd == fillX - 1) {
                    bestWidthEnd = fillX;
                }

                // Fills the previous column between the old and new heights, so steep slopes draw
                // as a joined line instead of scattered dots.
                if (lastX >= 0) {
                    int yMin = Math.min(lastY, fillY);
                    int yMax = Math.max(lastY, fillY);
                    context.fill(lastX, yMin, lastX + 1, yMax + 1, color);
                }
                context.fill(fillX, fillY, fillX + 1, fillY + 1, color);
                lastX = fillX;
                lastY = fillY;
            }

            // Centres the marker on the best run; a run from column 50 to 60 puts it at 55.
            int bestMarkerX = (bestWidthStart + bestWidthEnd) / 2;
            context.fill(bestMarkerX, graphTop, bestMarkerX + 1, graphBottom, 0xFFE4C26A);
            float bestT = graphWidth <= 0 ? 0f : (float) (bestMarkerX - graphLeft) / (float) graphWidth;
            // Maps the marker back to world height; with minY -64, maxY 64 and bestT 0.5 the best
            // Y is 0.
            int bestY = Math.round(minY + (maxY - minY) * bestT);

            // A negative estimate means unknown and prints "?" at the top of the axis instead of a
            // number.
            float peakPercent = estimatePeakPercent();
            String maxLabel = peakPercent >= 0f ? formatPercent(peakPercent) + "%" : "?";
            String zeroLabel = "0%";
            context.drawString(font, maxLabel, graphLeft - 4 - font.width(maxLabel), graphTop - 3, 0xFF8B98B3, false);
            context.drawString(font, zeroLabel, graphLeft - 4 - font.width(zeroLabel), graphBottom - 3, 0xFF8B98B3, false);

            String minLabel = String.valueOf(minY);
            String maxYLabel = String.valueOf(maxY);
            // Each height label is centred under its end of the horizontal axis.
            context.drawString(font, minLabel, graphLeft - font.width(minLabel) / 2, graphBottom + 4, 0xFF8B98B3, false);
            context.drawString(font, maxYLabel, graphRight - font.width(maxYLabel) / 2, graphBottom + 4, 0xFF8B98B3, false);

            // Info lines sit below the box at 10 pixel steps: range, best Y, then the chunk chance
            // when known.
            int infoTop = rangeBottom + 18;
            context.drawString(font, Component.translatable("screen.just_enough_crafting_tree.natural.ore.range", minY, maxY), x, infoTop, 0xFFD2DDF0, false);
            infoTop += 10;
            context.drawString(font, Component.translatable("screen.just_enough_crafting_tree.natural.ore.best_y", bestY), x, infoTop, 0xFFE4C26A, false);
            infoTop += 10;
            if (oreStats.chancePerChunk() != null) {
                // chancePerChunk is a fraction, so 0.25 prints as 25.
                int chance = Math.round(oreStats.chancePerChunk() * 100f);
                context.drawString(font, Component.translatable("screen.just_enough_crafting_tree.natural.ore.chunk_chance", chance), x, infoTop, 0xFF9EC3E3, false);
            }
        } else {
            context.drawString(font, Component.translatable("screen.just_enough_crafting_tree.natural.unknown").getString(), rangeLeft + 8, rangeTop + 8, 0xFF8B98B3, false);
        }
    }

    /**
     * Returns a relative height for the graph, where 1 means peak density; fewer than two samples
     * fall through to the distribution shape.
     */
    private float oreDensity(float t) {
        if (oreStats == null) {
            return 0f;
        }
        if (t <= 0f || t >= 1f) {
            return 0f;
        }
        float x = Mth.clamp(t, 0f, 1f);
        float[] samples = oreStats.densitySamples();
        if (samples != null && samples.length > 1) {
            return sampledDensity(samples, x);
        }

        OreDistribution distribution = effectiveDistribution();
        return switch (distribution) {
            case UNIFORM -> 1.0f;
            // Peaks at the middle and falls linearly; x = 0.25 gives 0.5.
            case TRIANGLE -> Math.max(0f, 1f - Math.abs(2f * x - 1f));
            case TRAPEZOID -> trapezoidDensity(x, oreStats.plateau(), oreStats.minY(), oreStats.maxY());
            // Highest at the bottom of the range; x = 0.5 gives about 0.39 here and about 0.23
            // with exponent 2.1 below.
            case BIASED_BOTTOM -> Math.max(0f, (float) Math.pow(1f - x, 1.35));
            case VERY_BIASED_BOTTOM -> Math.max(0f, (float) Math.pow(1f - x, 2.1));
            // An unknown shape is drawn flat only when a peak percentage can be estimated,
            // otherwise as a zero line.
            case UNKNOWN -> hasPeakEstimate() ? 1.0f : 0f;
        };
    }

    /**
     * A missing distribution is treated the same as UNKNOWN, so the switch in oreDensity never
     * sees null.
     */
    private OreDistribution effectiveDistribution() {
        if (oreStats == null) {
            return OreDistribution.UNKNOWN;
        }
        return oreStats.distribution() == null ? OreDistribution.UNKNOWN : oreStats.distribution();
    }

    /**
     * The plateau is a fraction of the inclusive layer count, and the two ramps share what is
     * left; minY 0, maxY 99, plateau 50 gives 0.5, ramps of 0.25 each, and x = 0.1 yields 0.4.
     */
    private float trapezoidDensity(float x, Integer plateauHeight, int minY, int maxY) {
        int height = Math.max(1, maxY - minY + 1);
        // A missing or non-positive plateau falls back to the triangle shape.
        if (plateauHeight == null || plateauHeight <= 0) {
            return Math.max(0f, 1f - Math.abs(2f * x - 1f));
        }
        float plateau = Mth.clamp((float) plateauHeight / (float) height, 0f, 1f);
        if (plateau >= 0.999f) {
            return 1f;
        }
        // The lower bound keeps the ramp divisor above zero.
        float remaining = Math.max(0.0001f, (1f - plateau) * 0.5f);
        if (x < remaining) {
            return Mth.clamp(x / remaining, 0f, 1f);
        }
        if (x > 1f - remaining) {
            return Mth.clamp((1f - x) / remaining, 0f, 1f);
        }
        return 1f;
    }

    /**
     * Interpolates linearly between evenly spaced samples; with 5 samples and t = 0.3, pos is 1.2,
     * so the result lies 20 percent of the way from samples[1] to samples[2].
     */
    private float sampledDensity(float[] samples, float t) {
        if (samples == null || samples.length == 0) {
            return 0f;
        }
        if (samples.length == 1) {
            return samples[0];
        }
        float pos = Mth.clamp(t, 0f, 1f) * (samples.length - 1);
        int low = Mth.clamp((int) Math.floor(pos), 0, samples.length - 1);
        // At t = 1 pos equals the last index, and high is capped so it never reads past the array.
        int high = Math.min(samples.length - 1, low + 1);
        float frac = pos - low;
        return Mth.lerp(frac, samples[low], samples[high]);
    }

    /**
     * Returns the peak as a percentage, or -1 when unknown, and prefers chancePerChunk over the
     * count and size estimate.
     */
    private float estimatePeakPercent() {
        if (oreStats == null) {
            return -1f;
        }
        if (oreStats.chancePerChunk() != null) {
            return Math.max(0f, oreStats.chancePerChunk() * 100f);
        }
        if (oreStats.count() == null || oreStats.size() == null || oreStats.maxY() <= oreStats.minY()) {
            return -1f;
        }
        float layers = oreStats.maxY() - oreStats.minY() + 1;
        // For example count 10, size 8 over Y 0 to 63 gives 80 / (256 * 64), about 0.49 percent.
        float peakAreaFraction = (oreStats.count() * oreStats.size()) / (256f * layers);
        return Math.max(0f, peakAreaFraction * 100f);
    }

    /**
     * Recomputes the estimate on each call, once per graph column for the UNKNOWN shape.
     */
    private boolean hasPeakEstimate() {
        return estimatePeakPercent() >= 0f;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator; 0.488 prints as 0.49, 12.345 as 12.3, and
     * 0.004 as <0.01.
     */
    private String formatPercent(float percent) {
        float clamped = Math.max(0f, percent);
        if (clamped > 0f && clamped < 0.01f) {
            return "<0.01";
        }
        if (clamped >= 10f) {
            return String.format(Locale.ROOT, "%.1f", clamped);
        }
        return String.format(Locale.ROOT, "%.2f", clamped);
    }

    /**
     * Values of at least 1 keep two decimals and smaller ones three, so 0.5 prints as 0.500.
     */
    private String formatExpected(float expected) {
        float clamped = Math.max(0f, expected);
        if (clamped >= 1f) {
            return String.format(Locale.ROOT, "%.2f", clamped);
        }
        return String.format(Locale.ROOT, "%.3f", clamped);
    }

    /**
     * Shows a header and the target, then one 20 pixel row per source, as many as fit; height 200
     * allows (200 - 36) / 20 = 8 rows and at least one row is always allowed.
     */
    private void renderDropList(GuiGraphics context, Font font, int x, int y, int width, int height, String key) {
        context.drawString(font, Component.translatable(key), x, y, 0xFF9EC3E3, false);
        context.renderItem(target, x, y + 8);
        context.drawString(font, Component.translatable("screen.just_enough_crafting_tree.natural.drop_target").getString(), x + 20, y + 12, 0xFF9EC3E3, false);

        int sourceStartY = y + 30;
        int maxLines = Math.max(1, (height - 36) / 20);
        int max = Math.min(sources.size(), maxLines);

        for (int i = 0; i < max; i++) {
            DropSource source = sources.get(i);
            int lineY = sourceStartY + i * 20;
            // An empty icon leaves its slot blank, while the name keeps its 22 pixel indent.
            if (!source.sourceIcon().isEmpty()) {
                context.renderItem(source.sourceIcon(), x, lineY);
            }
            Component name = source.sourceName() != null ? source.sourceName() : Component.translatable("screen.just_enough_crafting_tree.natural.unknown");
            context.drawString(font, name, x + 22, lineY + 4, 0xFFD2DDF0, false);

            // A fractional chance is rounded to a whole percent, so 0.333 shows as 33%; null shows
            // as ?.
            String chance = source.chance() == null ? "?" : Math.round(source.chance() * 100f) + "%";
            context.drawString(font, Component.translatable("screen.just_enough_crafting_tree.natural.chance", chance).getString(), x + 22, lineY + 13, 0xFF8B98B3, false);
        }
    }

    /**
     * Shows only the first source, followed by a looting table or a single chance line, then any
     * conditions and warnings, each line placed below the last.
     */
    private void renderMobDrops(GuiGraphics context, Font font, int x, int y, int width, int height) {
        context.drawString(font, Component.translatable("screen.just_enough_crafting_tree.method.natural.mob"), x, y, 0xFF9EC3E3, false);
        context.renderItem(target, x, y + 8);
        context.drawString(font, Component.translatable("screen.just_enough_crafting_tree.natural.drop_target").getString(), x + 20, y + 12, 0xFF9EC3E3, false);
        if (sources.isEmpty()) {
            context.drawString(font, Component.translatable("screen.just_enough_crafting_tree.natural.unknown"), x, y + 30, 0xFF8B98B3, false);
            return;
        }

        DropSource source = sources.get(0);
        int lineY = y + 30;
        if (!source.sourceIcon().isEmpty()) {
            context.renderItem(source.sourceIcon(), x, lineY);
        }
        Component name = source.sourceName() != null ? source.sourceName() : Component.translatable("screen.just_enough_crafting_tree.natural.unknown");
        context.drawString(font, name, x + 22, lineY + 4, 0xFFD2DDF0, false);

        lineY += 20;
        float[] chances = source.lootingChances();
        float[] expected = source.expectedPerKill();
        // The table needs both arrays with at least four entries; it prints rows for indexes 0 to
        // 3, passing the index as the row number.
        if (chances != null && expected != null && chances.length >= 4 && expected.length >= 4) {
            context.drawString(font, Component.translatable("screen.just_enough_crafting_tree.natural.mob.header"), x, lineY, 0xFF9EC3E3, false);
            lineY += 10;
            for (int i = 0; i <= 3; i++) {
                String chanceText = formatPercent(chances[i] * 100f) + "%";
                String expectedText = formatExpected(expected[i]);
                context.drawString(
                    font,
                    Component.translatable("screen.just_enough_crafting_tree.natural.mob.line", i, chanceText, expectedText),
                        x + 2,
                        lineY,
                    0xFFD2DDF0,
                        false
                );
                lineY += 9;
            }

            // Derives kills needed for one expected drop from the index 0 value; 0.3 per kill
            // gives ceil(3.33) = 4, and the threshold keeps the division away from zero.
            if (expected[0] > 0.0001f) {
                int killsForOne = Math.max(1, (int) Math.ceil(1f / expected[0]));
                context.drawString(
                        font,
                        Component.translatable("screen.just_enough_crafting_tree.natural.mob.kills_for_one", killsForOne),
                        x + 2,
                        lineY,
                        0xFF8B98B3,
                        false
                );
                lineY += 10;
            }
        } else {
            // Without table data this falls back to the rounded overall chance, as in the drop
            // list.
            String chance = source.chance() == null ? "?" : Math.round(source.chance() * 100f) + "%";
            context.drawString(font, Component.translatable("screen.just_enough_crafting_tree.natural.chance", chance), x + 2, lineY, 0xFF8B98B3, false);
            lineY += 10;
        }

        // Conditions get a header line; warnings below them are listed without one.
        if (!source.conditionLines().isEmpty()) {
            context.drawString(font, Component.translatable("screen.just_enough_crafting_tree.natural.mob.conditions"), x, lineY, 0xFFB5CDE8, false);
            lineY += 9;
            for (Component condition : source.conditionLines()) {
                context.drawString(font, condition, x + 2, lineY, 0xFF8B98B3, false);
                lineY += 9;
            }
        }

        if (!source.warningLines().isEmpty()) {
            for (Component warning : source.warningLines()) {
                context.drawString(font, warning, x + 2, lineY, 0xFFE4B778, false);
                lineY += 9;
            }
        }
    }

    /**
     * Shows only the target icon and a hint line; no source data is read.
     */
    private void renderGeneric(GuiGraphics context, Font font, int x, int y) {
        context.renderItem(target, x, y);
        context.drawString(font, Component.translatable("screen.just_enough_crafting_tree.natural_hint").getString(), x + 22, y + 5, 0xFF8B98B3, false);
    }

    /**
     * Draws a one pixel frame just outside the rectangle; the top and bottom strips extend one
     * pixel past each side to cover the corners.
     */
    private void drawBorder(GuiGraphics context, int left, int top, int right, int bottom, int color) {
        context.fill(left - 1, top - 1, right + 1, top, color);
        context.fill(left - 1, bottom, right + 1, bottom + 1, color);
        context.fill(left - 1, top, left, bottom, color);
        context.fill(right, top, right + 1, bottom, color);
    }

    /**
     * Each constant maps to one factory and one case in render.
     */
    public enum Type {
        ORE_GEN,
        BLOCK,
        MOB,
        CHEST,
        GAMEPLAY,
        GENERIC
    }

    /**
     * Chooses the fallback curve in oreDensity when no density samples are supplied.
     */
    public enum OreDistribution {
        UNIFORM,
        TRIANGLE,
        TRAPEZOID,
        BIASED_BOTTOM,
        VERY_BIASED_BOTTOM,
        UNKNOWN
    }

    /**
     * minY and maxY bound the range inclusively; null boxed fields mean unknown, and
     * densitySamples, when present, are spread evenly across the range from minY to maxY.
     */
    public record OreStats(int minY, int maxY, Integer count, Integer size, Float chancePerChunk, OreDistribution distribution, Integer plateau, float[] densitySamples) {
    }

    /**
     * chance is a fraction from 0 to 1; the two arrays are read at indexes 0 to 3 by
     * renderMobDrops, and the lists are iterated directly, so they must not be null.
     */
    public record DropSource(
            ItemStack sourceIcon,
            Component sourceName,
            Float chance,
            float[] lootingChances,
            float[] expectedPerKill,
            List<Component> conditionLines,
            List<Component> warningLines
    ) {
        /**
         * Builds a source with no table data and empty condition and warning lists, so the mob
         * layout shows the single chance line.
         */
        public DropSource(ItemStack sourceIcon, Component sourceName, Float chance) {
            this(sourceIcon, sourceName, chance, null, null, List.of(), List.of());
        }
    }
}
