/*
 * Builds a one-page PDF in a temporary folder, starts an Xvfb display, runs the launcher jar on
 * it, and polls xwd screenshots until the red rectangle and the page around it are found or time
 * runs out. The inspector that the launcher leaves running is found by its command line, must
 * still be alive, and is killed with its descendants at the end, as is the Xvfb. Positions are
 * checked in PDF units scaled by the page's shown width, the text by counting dark pixels, and the
 * window by its title through xdotool. The static displayNumber is set by startXvfb and read by
 * the test afterwards.
 */
package org.jpedal.inspector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program as the README's start command does, with a PDF, on an X server of its own
 * (Xvfb), and looks at the screen: the page's red rectangle must be shown where the page puts it,
 * and its text drawn above it.
 */
class InspectorIT {

    /**
     * Resolved against the working directory, so the test expects the module folder to be the
     * working directory.
     */
    private static final Path LAUNCHER = Paths.get("target", "inspector-launcher.jar").toAbsolutePath();

    /** the background the inspector shows around the page */
    private static final int BACKGROUND = 0x2D374B;
    /**
     * bounds counts only exact matches to this colour, so blended edge pixels fall outside the box
     * it finds.
     */
    private static final int RED = 0xFF0000;

    /** the display the Xvfb started runs */
    private static int displayNumber;

    @Test
    void showsTheRenderedPageOfTheFileItIsStartedWith(@TempDir final Path dir) throws Exception {
        final Path pdf = dir.resolve("page.pdf");
        Files.write(pdf, onePagePdf());

        final Process xvfb = startXvfb();
        assumeTrue(xvfb != null, "No X server can be started here (Xvfb is missing: .ci/run installs it); the program test is skipped");
        final String display = ":" + displayNumber;
        ProcessHandle child = null;
        try {
            // The same java that runs the test starts the launcher; its combined output goes to
            // launcher.txt in the temporary folder.
            final ProcessBuilder launcher = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-jar", LAUNCHER.toString(), pdf.toString()).redirectErrorStream(true).redirectOutput(dir.resolve("launcher.txt").toFile());
            launcher.environment().put("DISPLAY", display);
            // the update check gets an answer at once instead of waiting on an address it cannot reach
            launcher.environment().put("INSPECTOR_UPDATE_URL", "http://127.0.0.1:9/");
            final Process started = launcher.start();
            // The launcher itself must end within 60 s; the inspector it starts keeps running as a
            // separate process, found in the loop below.
            assertTrue(started.waitFor(60, TimeUnit.SECONDS), "launcher did not end");

            Rectangle red = null;
            Rectangle page = null;
            BufferedImage screen = null;
            // The whole search gets 90 s, with a fresh screenshot every 500 ms.
            final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(90);
            while (System.nanoTime() < end) {
                // The child is looked up only until it is found, and then reused.
                if (child == null) {
                    child = findChild(pdf).orElse(null);
                }
                screen = screenshot(display);
                red = bounds(screen, RED);
                // page is searched only once red is visible, and stays null until the page is
                // bounded by background on all four sides.
                page = red == null ? null : page(screen, red);
                // no inspector after 20 s: it ended at once (PdfCore's checks, a start that failed)
                if (page != null || child != null && !child.isAlive() || child == null && System.nanoTime() > end - TimeUnit.SECONDS.toNanos(70)) {
                    break;
                }
                Thread.sleep(500);
            }
            // The last screenshot is written whether or not the checks below pass, so a failure
            // can be looked at.
            if (screen != null) {
                ImageIO.write(screen, "png", new File("target", "inspector-screen.png"));
            }
            assertNotNull(child, "no inspector running: the launcher's child ended at once or never started");
            assertTrue(child.isAlive(), "the inspector ended");
            assertNotNull(page, "no page with its red rectangle on the screen (target/inspector-screen.png)");

            // the page is 200 x 200; the rectangle is 20 20 160 80 in PDF space, y up
            final double s = page.width / 200.0;
            assertEquals(page.width, page.height, 2, "page shown square");
            assertEquals(20 * s, red.x - page.x, 2);
            assertEquals(160 * s, red.width, 2);
            // PDF y grows upward: the rectangle's top edge is at 20 + 80 = 100, which on screen is
            // 200 - 100 units below the page's top.
            assertEquals((200 - 100) * s, red.y - page.y, 2);
            assertEquals(80 * s, red.height, 2);
            // the text, in black, stands between the rectangle and the top of the page
            assertTrue(darkPixels(screen, new Rectangle(page.x, page.y, page.width, red.y - page.y)) > 20, "no text drawn above the rectangle");

            final ProcessBuilder search = new ProcessBuilder("xdotool", "search", "--name", "PDF Inspector and Debugger");
            search.environment().put("DISPLAY", display);
            final Process title = search.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Exit status 0 from xdotool is taken to mean that a window with that title exists.
            assertTrue(title.waitFor(10, TimeUnit.SECONDS) && title.exitValue() == 0, "no window titled as the inspector's");
        } finally {
            if (child != null) {
                // Descendants go first, then the child, so nothing the inspector started outlives
                // the test.
                child.descendants().forEach(ProcessHandle::destroyForcibly);
                child.destroyForcibly();
            }
            // xvfb cannot be null here: the assumption above ends the test before the try when it
            // is.
            xvfb.destroy();
            xvfb.waitFor(10, TimeUnit.SECONDS);
        }
    }

    /** A page 200 x 200 with a red rectangle and a line of text in Helvetica above it. */
    private static byte[] onePagePdf() {
        // A red fill of 20 20 160 80, then 24-point black text at 30 140, which lies above the
        // rectangle's top at y 100.
        final String content = "1 0 0 rg 20 20 160 80 re f\n0 g BT /F1 24 Tf 30 140 Td (Inspect) Tj ET\n";
        final String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "endstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        final StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        final List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            // Each offset is recorded before its object is appended, so it points at the object's
            // "n 0 obj" line; object numbers are the array index plus 1.
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        final int xref = pdf.length();
        // Entry 0 is the free head, so both the table and /Size count objects.length + 1 entries.
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (final int offset : offsets) {
            // Each entry is 20 bytes: a ten-digit offset, a five-digit generation, 'n', then space
            // and newline.
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        // One byte per char keeps the recorded offsets equal to the byte positions.
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** an Xvfb on a free display, or null when none can be started */
    private static Process startXvfb() throws InterruptedException {
        // Tries displays 99 down to 81, skipping any that another X server's socket or lock file
        // already claims.
        for (int n = 99; n > 80; n--) {
            if (new File("/tmp/.X11-unix/X" + n).exists() || new File("/tmp/.X" + n + "-lock").exists()) {
                continue;
            }
            final Process p;
            try {
                p = new ProcessBuilder("Xvfb", ":" + n, "-screen", "0", "1280x1024x24", "-nolisten", "tcp")
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            } catch (final IOException e) {
                // An IOException means Xvfb cannot be run at all, so no other display number is
                // tried.
                return null;
            }
            // Waits up to 100 x 100 ms = 10 s for the display's socket to appear; if Xvfb exits or
            // times out, it is destroyed and the next number is tried.
            for (int i = 0; i < 100 && p.isAlive(); i++) {
                if (new File("/tmp/.X11-unix/X" + n).exists()) {
                    displayNumber = n;
                    return p;
                }
                Thread.sleep(100);
            }
            p.destroy();
        }
        return null;
    }

    /** the inspector the launcher started, found by its command line */
    private static Optional<ProcessHandle> findChild(final Path pdf) {
        // Matching both the main class and this PDF's path keeps other inspectors on the machine
        // from being picked; processes whose command line can't be read are skipped.
        return ProcessHandle.allProcesses().filter(p -> p.info().commandLine()
                .map(c -> c.contains("org.jpedal.inspector.Inspector") && c.contains(pdf.toString())).orElse(false)).findFirst();
    }

    /** the X display's root window, read from xwd's dump (24-bit TrueColor, 32 bits a pixel) */
    private static BufferedImage screenshot(final String display) throws IOException, InterruptedException {
        final Process xwd = new ProcessBuilder("xwd", "-root", "-silent", "-display", display).start();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output is read to the end before waitFor, so xwd cannot block on a full pipe.
        xwd.getInputStream().transferTo(out);
        xwd.waitFor();
        final ByteBuffer data = ByteBuffer.wrap(out.toByteArray());
        // The header words are read big-endian, ByteBuffer's default; only the pixel reads below
        // use the dump's own byte order.
        final int headerSize = data.getInt(0);
        final int width = data.getInt(16), height = data.getInt(20);
        final int byteOrder = data.getInt(28), bitsPerPixel = data.getInt(44), bytesPerLine = data.getInt(48);
        final int redMask = data.getInt(56), greenMask = data.getInt(60), blueMask = data.getInt(64);
        final int colors = data.getInt(76);
        assertEquals(32, bitsPerPixel, "xwd pixel size");
        data.order(byteOrder == 0 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        // Pixels follow the header and the colormap, whose entries take 12 bytes each.
        final int start = headerSize + colors * 12;
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Rows are bytesPerLine apart, which may be more than width * 4 when rows are
                // padded.
                final int v = data.getInt(start + y * bytesPerLine + x * 4);
                image.setRGB(x, y, channel(v, redMask) << 16 | channel(v, greenMask) << 8 | channel(v, blueMask));
            }
        }
        return image;
    }

    private static int channel(final int v, final int mask) {
        // For example, mask 0xFF00 and v 0x12AB34 give 0xAB00 >>> 8 = 0xAB.
        return (v & mask) >>> Integer.numberOfTrailingZeros(mask) & 0xFF;
    }

    /** the smallest rectangle holding every pixel of the colour, or null */
    private static Rectangle bounds(final BufferedImage image, final int rgb) {
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = -1, y1 = -1;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) == rgb) {
                    x0 = Math.min(x0, x);
                    y0 = Math.min(y0, y);
                    x1 = Math.max(x1, x);
                    y1 = Math.max(y1, y);
                }
            }
        }
        // x1 stays -1 when no pixel matches, which gives null.
        return x1 < 0 ? null : new Rectangle(x0, y0, x1 - x0 + 1, y1 - y0 + 1);
    }

    /** the page around the rectangle: out from it, along a column and a row, to the background */
    private static Rectangle page(final BufferedImage image, final Rectangle red) {
        // Scans outward along the column just inside the rectangle's left edge and the row through
        // its middle, until background is reached.
        final int x = red.x + 1, y = red.y + red.height / 2;
        int left = red.x, right = red.x + red.width - 1, top = red.y, bottom = red.y + red.height - 1;
        while (left > 0 && (image.getRGB(left - 1, y) & 0xFFFFFF) != BACKGROUND) {
            left--;
        }
        while (right < image.getWidth() - 1 && (image.getRGB(right + 1, y) & 0xFFFFFF) != BACKGROUND) {
            right++;
        }
        while (top > 0 && (image.getRGB(x, top - 1) & 0xFFFFFF) != BACKGROUND) {
            top--;
        }
        while (bottom < image.getHeight() - 1 && (image.getRGB(x, bottom + 1) & 0xFFFFFF) != BACKGROUND) {
            bottom++;
        }
        // A scan that reaches the screen edge means the page is not fully framed, so null keeps
        // the polling loop going.
        final boolean framed = left > 0 && top > 0 && right < image.getWidth() - 1 && bottom < image.getHeight() - 1;
        return framed ? new Rectangle(left, top, right - left + 1, bottom - top + 1) : null;
    }

    private static int darkPixels(final BufferedImage image, final Rectangle area) {
        int n = 0;
        // area must lie within the image, as getRGB throws for points outside it.
        for (int y = area.y; y < area.y + area.height; y++) {
            for (int x = area.x; x < area.x + area.width; x++) {
                final int v = image.getRGB(x, y);
                if ((v >> 16 & 0xFF) < 80 && (v >> 8 & 0xFF) < 80 && (v & 0xFF) < 80) {
                    n++;
                }
            }
        }
        return n;
    }
}
