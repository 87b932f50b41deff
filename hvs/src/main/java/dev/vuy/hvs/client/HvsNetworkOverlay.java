/*
 * Draws a network statistics panel in the top-right corner of the HUD while a connection exists
 * and statistics are enabled. extractTopmost takes a ClientNetworkTraffic snapshot and has lines()
 * turn it into colored rows for HVS traffic, vanilla traffic and the cap. It sizes a filled,
 * outlined box from the widest row, then draws each row right-aligned inside it. Nothing is kept
 * between frames.
 */
package dev.vuy.hvs.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class HvsNetworkOverlay {
    private static final int MARGIN = 6;
    private static final int PADDING = 4;
    private static final int TEXT_COLOR = 0xFFF4F4F4;
    private static final int HVS_TITLE_COLOR = 0xFF55FFFF;
    private static final int VANILLA_TITLE_COLOR = 0xFFFFFFFF;
    private static final int BACKGROUND_COLOR = 0xFF000000;
    private static final int BORDER_COLOR = 0xFF55FFFF;

    private HvsNetworkOverlay() {
    }

    public static void extractTopmost(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft client = Minecraft.getInstance();
        // Returns before taking a snapshot, so nothing is measured or drawn when statistics are
        // off or there is no connection.
        if (!HvsClientSettings.INSTANCE.statisticsEnabled() || client.getConnection() == null) {
            return;
        }

        ClientNetworkTraffic.Snapshot snapshot = ClientNetworkTraffic.snapshot();
        List<Line> lines = lines(snapshot);
        Font font = client.font;
        // Rows get one extra pixel of spacing; the height below subtracts one so the last row's
        // gap adds no bottom padding. With 18 rows and a lineHeight of 10 the box is 180 + 8 - 1 =
        // 187 pixels tall.
        int lineHeight = font.lineHeight + 1;
        int width = 0;
        for (Line line : lines) {
            width = Math.max(width, font.width(line.text()));
        }

        int right = graphics.guiWidth() - MARGIN;
        // The box is anchored MARGIN from the right edge and is as wide as the widest row plus
        // PADDING on each side.
        int left = right - width - PADDING * 2;
        int top = MARGIN;
        int height = lines.size() * lineHeight + PADDING * 2 - 1;

        graphics.nextStratum();
        graphics.fill(left, top, right, top + height, BACKGROUND_COLOR);
        // Unlike fill above, outline is given a width and height rather than an end corner.
        graphics.outline(left, top, width + PADDING * 2, height, BORDER_COLOR);

        int y = top + PADDING;
        for (Line line : lines) {
            // Empty rows are spacers: they are not drawn but still advance y.
            if (!line.text().isEmpty()) {
                // The x position comes from each row's own width, so every row ends flush against
                // the inner right padding.
                graphics.text(font, line.text(), right - PADDING - font.width(line.text()), y, line.color(), true);
            }
            y += lineHeight;
        }
    }

    private static List<Line> lines(ClientNetworkTraffic.Snapshot snapshot) {
        ClientNetworkTraffic.Rate hvs = snapshot.hvs();
        ClientNetworkTraffic.Rate vanilla = snapshot.vanilla();
        // Capped traffic as a percentage of the cap; a zero or negative cap gives 0 instead of a
        // division by zero. For example, 786432 B/s against a 1048576 B/s cap gives 75.0%.
        double usage = snapshot.capBytesPerSecond() <= 0.0 ? 0.0
                : snapshot.cappedBytesPerSecond() * 100.0 / snapshot.capBytesPerSecond();
        int saturationColor = snapshot.saturated() ? 0xFFFF5555 : 0xFF55FF55;

        List<Line> result = new ArrayList<>(18);
        result.add(new Line("HVS NET", HVS_TITLE_COLOR));
        result.add(metric("current", formatRate(hvs.currentBytesPerSecond())));
        result.add(metric("avg", formatRate(hvs.averageBytesPerSecond())));
        result.add(metric("chunks/s", String.format(Locale.ROOT, "%.0f", hvs.currentChunksPerSecond())));
        result.add(metric("avg/chunk", formatBytes(hvs.averageBytesPerChunk())));
        result.add(new Line("", TEXT_COLOR));

        result.add(new Line("Vanilla NET", VANILLA_TITLE_COLOR));
        result.add(metric("current", formatRate(vanilla.currentBytesPerSecond())));
        result.add(metric("avg", formatRate(vanilla.averageBytesPerSecond())));
        result.add(metric("chunks/s", String.format(Locale.ROOT, "%.0f", vanilla.currentChunksPerSecond())));
        result.add(metric("avg/chunk", formatBytes(vanilla.averageBytesPerChunk())));
        result.add(new Line("", TEXT_COLOR));

        // The title shows whether the cap also counts vanilla traffic, and the cap row appends "
        // (local)" when the cap did not come from the server.
        result.add(new Line(snapshot.capCoversVanilla() ? "HVS+Vanilla" : "HVS cap", HVS_TITLE_COLOR));
        result.add(metric("current", formatRate(snapshot.cappedBytesPerSecond())));
        result.add(metric("cap", formatRate(snapshot.capBytesPerSecond()) + (snapshot.capFromServer() ? "" : " (local)")));
        // The peak row appears only for a finite value, so the panel has 17 or 18 rows.
        if (Double.isFinite(snapshot.peakBytesPerSecond())) {
            result.add(metric("peak", formatRate(snapshot.peakBytesPerSecond())));
        }
        result.add(metric("usage", String.format(Locale.ROOT, "%.1f%%", usage)));
        // Padding "saturated=" to ten characters puts its '=' in the same character column as in
        // metric rows.
        result.add(new Line(String.format(Locale.ROOT, "%-10s%s", "saturated=", snapshot.saturated()), saturationColor));
        return result;
    }

    private static Line metric(String label, String value) {
        return new Line(String.format(Locale.ROOT, "%-9s= %s", label, value), TEXT_COLOR);
    }

    private static String formatRate(double bytesPerSecond) {
        return formatBytes(bytesPerSecond) + "/s";
    }

    /**
     * Negative input is clamped to zero, and units step by 1024. For example, 1536 bytes prints as
     * "2 KiB" because %.0f rounds half up.
     */
    private static String formatBytes(double bytes) {
        double bounded = Math.max(0.0, bytes);
        if (bounded >= 1024.0 * 1024.0) {
            return String.format(Locale.ROOT, "%.2f MiB", bounded / (1024.0 * 1024.0));
        }
        if (bounded >= 1024.0) {
            return String.format(Locale.ROOT, "%.0f KiB", bounded / 1024.0);
        }
        return String.format(Locale.ROOT, "%.0f B", bounded);
    }

    /**
     * Pairs a row's text with its ARGB color.
     */
    private record Line(String text, int color) {
    }
}
