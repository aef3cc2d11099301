/*
 * Checks that the tracker, once registered as a command listener, counts the commands in a page's
 * content on the first decode. It also checks that setTarget limits the painted page to the first
 * N commands. The page holds two filled squares, red at x 0 and blue at x 20, each built from rg,
 * re and f. reset sets the slider's maximum from the count.
 */
package org.jpedal.inspector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.TreeSet;

import javax.swing.DefaultListModel;
import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.text.NumberFormatter;

import org.jpedal.PageViewer;
import org.jpedal.color.TestPdf;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The side panel's command stepper, registered on the viewer as handler 31 as SidePanel does. */
class SearchResultTrackerTest {

    private static final int RED = 0xffff0000, BLUE = 0xff0000ff, WHITE = 0xffffffff;

    /**
     * Paints into a 40 x 40 image; row 35 lies inside both squares because the page's y 0 is the
     * bottom row.
     */
    private static BufferedImage paint(final PageViewer viewer) {
        final BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
        viewer.paint(image.getGraphics());
        return image;
    }

    @Test
    void theFirstDecodeCountsThePageCommandsAndSetTargetDrawsOnlyTheFirstN(@TempDir final Path dir) throws Exception {
        final Path file = dir.resolve("page.pdf");
        Files.write(file, TestPdf.page(40, 40, "<< >>", "1 0 0 rg 0 0 10 10 re f 0 0 1 rg 20 0 10 10 re f").file());
        final PageViewer viewer = new PageViewer(false);
        final NumberFormatter formatter = new NumberFormatter();
        final JSlider slider = new JSlider();
        final SearchResultTracker tracker = new SearchResultTracker(viewer, formatter, new JFormattedTextField(formatter),
                slider, new TreeSet<>(), new JList<>(new DefaultListModel<>()), new HashSet<>());
        // The tracker must be registered before the file is opened and decoded, so it sees the
        // first decode.
        viewer.addCommandListener(tracker, 31);
        viewer.openFile(file.toString());
        viewer.setPageParameters(1, 1);
        viewer.decodePage(1);
        viewer.setSize(40, 40);
        tracker.reset();
        // The content has six operators, rg, re and f for each square, so the slider runs up to 6.
        assertEquals(6, slider.getMaximum());
        // No target is set yet, so the whole page shows, blue square included.
        assertEquals(BLUE, paint(viewer).getRGB(25, 35));

        // rg re f: the red square, not yet the blue one
        tracker.setTarget(3);
        BufferedImage image = paint(viewer);
        assertEquals(RED, image.getRGB(5, 35));
        assertEquals(WHITE, image.getRGB(25, 35));
        // one command short of the blue square's f
        tracker.setTarget(5);
        assertEquals(WHITE, paint(viewer).getRGB(25, 35));
    }
}
