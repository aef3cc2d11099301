package app.image.png.quantize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks a palette of at most 256 colours for an image by median cut: the colours (alpha left out)
 * start in one box, and the box with the widest spread in one of red, green or blue is split at
 * the pixel-weighted median of that component until there are 256 boxes or every box holds one
 * colour. Each box gives the pixel-weighted mean of its colours, so an image of at most 256
 * colours keeps them exactly.
 */
public final class PaletteQuantizer {

    /** 256 R, G, B triplets; entries past the colours found stay black */
    public byte[] quantize(final int[] pixels, final int width, final int height) {
        // Insertion order fixes the initial order of colours, so equal images give the same
        // palette.
        final Map<Integer, Integer> counts = new LinkedHashMap<>();
        for (int i = 0, n = width * height; i < n; i++) {
            // Alpha is masked off, so colours that differ only in alpha share one entry and one
            // count.
            counts.merge(pixels[i] & 0xFFFFFF, 1, Integer::sum);
        }
        // {colour, pixel count}
        final int[][] colours = new int[counts.size()][];
        int c = 0;
        for (final Map.Entry<Integer, Integer> e : counts.entrySet()) {
            colours[c++] = new int[]{e.getKey(), e.getValue()};
        }

        // {from, to, spread, shift of the widest component}
        final List<int[]> boxes = new ArrayList<>();
        // With no pixels this box is empty and is never split, and the palette stays black.
        boxes.add(box(colours, 0, colours.length));
        // The cap of 256 boxes matches the 768-byte palette, at 3 bytes per box.
        while (boxes.size() < 256) {
            int[] widest = null;
            for (final int[] box : boxes) {
                // Only boxes of two or more colours can be split, and a tie keeps the earlier box.
                if (box[1] - box[0] > 1 && (widest == null || box[2] > widest[2])) {
                    widest = box;
                }
            }
            if (widest == null) {
                break;
            }
            final int from = widest[0], to = widest[1], shift = widest[3];
            // Each box is a contiguous slice of colours, so sorting only this range leaves the
            // other boxes intact.
            Arrays.sort(colours, from, to, Comparator.comparingInt(e -> e[0] >> shift & 255));
            long total = 0;
            for (int i = from; i < to; i++) {
                total += colours[i][1];
            }
            int split = from + 1;
            // The split comes after the colour that brings the count to half, but both halves
            // always keep at least one colour. For counts 5, 1, 1 the boxes are {5} and {1, 1}.
            for (long sum = colours[from][1]; split < to - 1 && sum * 2 < total; split++) {
                sum += colours[split][1];
            }
            // Arrays compare by identity, so exactly this box is removed.
            boxes.remove(widest);
            boxes.add(box(colours, from, split));
            boxes.add(box(colours, split, to));
        }

        final byte[] palette = new byte[768];
        int p = 0;
        for (final int[] box : boxes) {
            long r = 0, g = 0, b = 0, n = 0;
            for (int i = box[0]; i < box[1]; i++) {
                final int rgb = colours[i][0], count = colours[i][1];
                r += (long) (rgb >> 16 & 255) * count;
                g += (long) (rgb >> 8 & 255) * count;
                b += (long) (rgb & 255) * count;
                n += count;
            }
            // n is 0 only for the empty box of an image with no pixels.
            if (n > 0) {
                // This is the rounded mean. For values 10 and 11 with one pixel each, (21 + 1) / 2
                // = 11.
                palette[p] = (byte) ((r + n / 2) / n);
                palette[p + 1] = (byte) ((g + n / 2) / n);
                palette[p + 2] = (byte) ((b + n / 2) / n);
            }
            // p moves on even for an empty box, so entry k always belongs to box k.
            p += 3;
        }
        return palette;
    }

    /**
     * The spread starts at -1 so a component wins even with spread 0, and ties keep blue, then
     * green, then red. An empty range keeps -1 and shift 0.
     */
    private static int[] box(final int[][] colours, final int from, final int to) {
        final int[] box = {from, to, -1, 0};
        for (int shift = 0; shift <= 16; shift += 8) {
            int min = 255, max = 0;
            for (int i = from; i < to; i++) {
                final int v = colours[i][0] >> shift & 255;
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
            if (max - min > box[2]) {
                box[2] = max - min;
                box[3] = shift;
            }
        }
        return box;
    }
}
