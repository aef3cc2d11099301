package org.jpedal.o.c.mask;

import java.awt.image.BufferedImage;

import org.jpedal.conversion.ColorConverter;

/**
 * Applies a soft mask, drawn as an image, to the image it masks: by the mask's luminosity or by
 * its alpha, through the transfer function (/TR) when there is one.
 */
public final class DecodeParms {

    private DecodeParms() {
    }

    /**
     * Luminosity mask: the mask drawn over its backdrop colour (black without /BC) gives, by its
     * luminosity, the alpha of each pixel of the image.
     *
     * @param transfer 256 entries mapping a luminosity to an alpha, or null
     */
    public static BufferedImage combineLuminosity(final BufferedImage image, final BufferedImage mask, final int[] transfer,
                                                  final boolean hasBackdrop, final int backdrop) {
        if (mask == null) {
            return image;
        }
        final int br = hasBackdrop ? backdrop >> 16 & 255 : 0;
        final int bg = hasBackdrop ? backdrop >> 8 & 255 : 0;
        final int bb = hasBackdrop ? backdrop & 255 : 0;
        return combine(image, mask, m -> {
            final int a = m >>> 24;
            final int r = ((m >> 16 & 255) * a + br * (255 - a)) / 255;
            final int g = ((m >> 8 & 255) * a + bg * (255 - a)) / 255;
            final int b = ((m & 255) * a + bb * (255 - a)) / 255;
            final int luminosity = (r * 77 + g * 151 + b * 28) >> 8;
            return transfer == null ? luminosity : Math.max(0, Math.min(255, transfer[luminosity]));
        });
    }

    /**
     * Alpha mask: the alpha of the mask, through the transfer function when there is one, is the
     * alpha of each pixel of the image.
     */
    public static BufferedImage combineAlpha(final BufferedImage image, final BufferedImage mask, final ColorConverter transfer) {
        if (mask == null) {
            return image;
        }
        final int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            table[i] = transfer == null ? i : Math.max(0, Math.min(255, (int) (transfer.convert(new float[]{i / 255f})[0] * 255)));
        }
        return combine(image, mask, m -> table[m >>> 24]);
    }

    private interface AlphaSource {
        int alpha(int maskPixel);
    }

    /** a copy of the image whose alpha is scaled by the mask's value at the same place */
    private static BufferedImage combine(final BufferedImage image, final BufferedImage mask, final AlphaSource source) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int maskWidth = mask.getWidth();
        final int maskHeight = mask.getHeight();
        final BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        final int[] maskPixels = mask.getRGB(0, 0, maskWidth, maskHeight, null, 0, maskWidth);
        for (int y = 0, p = 0; y < height; y++) {
            final int row = (int) ((long) y * maskHeight / height) * maskWidth;
            for (int x = 0; x < width; x++, p++) {
                final int alpha = source.alpha(maskPixels[row + (int) ((long) x * maskWidth / width)]);
                pixels[p] = (pixels[p] >>> 24) * alpha / 255 << 24 | pixels[p] & 0xFFFFFF;
            }
        }
        result.setRGB(0, 0, width, height, pixels, 0, width);
        return result;
    }
}
