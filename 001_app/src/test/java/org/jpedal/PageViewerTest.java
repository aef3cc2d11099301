package org.jpedal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jpedal.store.StopAfter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A page decoded through the viewer, with the observer registered as handler 31 stepping its commands. */
class PageViewerTest {

    private static final int RED = 0xffff0000, BLUE = 0xff0000ff, WHITE = 0xffffffff;

    private static BufferedImage show(final Path dir, final int operators, final StopAfter observer) throws Exception {
        final String content = "1 0 0 rg 0 0 10 10 re f 0 0 1 rg 20 0 10 10 re f";
        final String pdf = "%PDF-1.4\n"
                + "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n"
                + "2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 40 40] >>\nendobj\n"
                + "3 0 obj\n<< /Type /Page /Parent 2 0 R /Contents 4 0 R /Resources << >> >>\nendobj\n"
                + "4 0 obj\n<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream\nendobj\n"
                + "trailer\n<< /Root 1 0 R >>\n%%EOF\n";
        final Path file = dir.resolve("page" + operators + ".pdf");
        Files.write(file, pdf.getBytes(StandardCharsets.ISO_8859_1));

        final PageViewer viewer = new PageViewer(false);
        viewer.addCommandListener(observer, 31);
        viewer.openFile(file.toString());
        viewer.setPageParameters(1, 1);
        viewer.decodePage(1);
        viewer.setSize(40, 40);
        final BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
        viewer.paint(image.getGraphics());
        return image;
    }

    @Test
    void observerIsToldOfThePageAndStopsItsStreamAfterNOperators(@TempDir final Path dir) throws Exception {
        final StopAfter all = new StopAfter(100);
        BufferedImage image = show(dir, 100, all);
        assertEquals(List.of("started 1", "finished 1"), all.calls);
        assertEquals(RED, image.getRGB(5, 35));
        assertEquals(BLUE, image.getRGB(25, 35));

        // rg re f, then stop: the blue square is never drawn
        image = show(dir, 3, new StopAfter(3));
        assertEquals(RED, image.getRGB(5, 35));
        assertEquals(WHITE, image.getRGB(25, 35));
    }
}
