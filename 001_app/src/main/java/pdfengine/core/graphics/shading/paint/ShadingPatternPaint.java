/*
 * Paints a PDF shading by filling ARGB tiles for Java2D. The constructor reads the shading
 * dictionary once. It takes the colour functions, domain, extend, bbox and background, then builds
 * one of two things: a 513-entry colour table over the parameter (axial, radial, and meshes with a
 * function), or a list of triangles in shading space (meshes). createContext joins the device
 * transform with toPage. The Context then either maps each pixel centre back into shading space
 * and asks colorAt, or moves the stored triangles into device space once and fills them per tile.
 * Colours and triangles are built only in the constructor; setMatrix later replaces only toPage.
 */
package pdfengine.core.graphics.shading.paint;

import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

import org.jpedal.codec.DecoderBase;
import org.jpedal.codec.FontSource;
import org.jpedal.color.ColorMapping;
import org.jpedal.color.PdfColorSpace;
import org.jpedal.color.PdfPaint;
import app.image.AbstractImageWriter;
import org.jpedal.objects.TextMatrix;
import org.jpedal.parser.RenderState;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.utils.ErrorLog;
import org.jpedal.utils.MatrixUtils;

/**
 * Paint of a shading (ShadingType 1 function-based, 2 axial, 3 radial, 4 and 5 triangle meshes,
 * 6 Coons and 7 tensor-product patch meshes) for shapes held in default user space: each device
 * pixel is taken back through the paint transform and the shading matrix into shading space.
 * Meshes are cut into Gouraud-shaded triangles and drawn per tile in device space.
 */
public class ShadingPatternPaint implements PdfPaint {

    /**
     * Keys passed to the PdfObject getters in the constructor and in readMesh.
     */
    private static final int FUNCTION = 1518239089, COORDS = 1061308290, DOMAIN = 1026641277, EXTEND = 1144345468,
            BACKGROUND = 1921025959, BBOX = 303185736, MATRIX = 1145198201, DECODE = 859785322;

    /** colours kept for the parameter of types 2 and 3 and of meshes with a function */
    private static final int STEPS = 512;

    /**
     * Shading type read from the dictionary; 1 to 7 are painted, and any other value leaves the
     * paint inactive.
     */
    private final int type;

    private final PdfColorSpace colorSpace;

    /**
     * Null when the dictionary has no function; then colours come straight from the components,
     * and mesh vertices carry packed RGB instead of a parameter.
     */
    private ColorMapping[] functions;

    /**
     * Type 2 uses x0 y0 x1 y1 of the axis; type 3 uses x0 y0 r0 x1 y1 r1 of the two circles, all
     * in shading space.
     */
    private float[] coords;

    /**
     * Parameter range t0 t1 for types 2 and 3; for type 1, four values xmin xmax ymin ymax
     * bounding where the function is evaluated.
     */
    private float[] domain = {0, 1};

    /**
     * Whether the shading continues past the start (index 0) and the end (index 1) of the
     * parameter.
     */
    private boolean[] extend = {false, false};

    /**
     * Optional clip in shading space; outside it pixels are transparent even when a background is
     * set.
     */
    private float[] bbox;

    /** packed ARGB outside the shading: transparent, or the /Background colour */
    private int outside;

    /** shading space (type 1: its domain) to default user space */
    private AffineTransform toPage;

    /** parameter colours over the domain (types 2, 3) or over the parameter range of a mesh */
    private int[] lookup;
    /**
     * Parameter range covered by lookup; when both ends are equal, every t maps to the first
     * entry.
     */
    private float lookupMin, lookupMax;

    /** mesh triangles: per vertex x, y and either the parameter t or packed RGB */
    private final List<float[]> triangles = new ArrayList<>();

    /**
     * Set only when the constructor got through without a RuntimeException and the type is 1 to 7;
     * otherwise getRaster returns fully transparent tiles.
     */
    private boolean active;

    /**
     * matrix maps shading space to default user space, and offset, when given, is a translation
     * applied after it. A RuntimeException while reading is logged and leaves the paint inactive
     * rather than failing the page.
     */
    public ShadingPatternPaint(final PdfObject shading, final PdfColorSpace colorSpace, final FontSource source,
                               final float[][] matrix, final float[] offset, final TextMatrix gs, final RenderState options) {
        this.colorSpace = colorSpace;
        type = shading.getInt(1487255197);
        toPage = MatrixUtils.toAffineTransform(matrix);
        if (offset != null) {
            // preConcatenate puts the translation after matrix: a point is mapped by matrix first,
            // then shifted by offset[0], offset[1].
            toPage.preConcatenate(AffineTransform.getTranslateInstance(offset[0], offset[1]));
        }
        try {
            final float[] background = shading.getFloatArray(BACKGROUND);
            if (background != null) {
                // Worked out before readFunctions, so functions is still null and the background
                // values go to the colour space as plain components, not through the function; the
                // result is made opaque.
                outside = 0xFF000000 | rgbOf(background);
            }
            readFunctions(shading, source);
            bbox = shading.getFloatArray(BBOX);
            final float[] d = shading.getFloatArray(DOMAIN);
            if (d != null) {
                domain = d;
            }
            final boolean[] e = shading.getBooleanArray(EXTEND);
            if (e != null && e.length == 2) {
                extend = e;
            }
            coords = shading.getFloatArray(COORDS);
            if (type == 1) {
                // Type 1 needs four domain values; without a domain array it uses the unit square.
                domain = d != null ? d : new float[]{0, 1, 0, 1};
                final float[] m = shading.getFloatArray(MATRIX);
                if (m != null && m.length == 6) {
                    // concatenate applies m first: shading coordinates go through m, then through
                    // the pattern matrix and offset into user space.
                    toPage.concatenate(new AffineTransform(m));
                }
            } else if (type == 2 || type == 3) {
                // Types 2 and 3 only ever ask for colours of t within the domain, so the table is
                // built over it once.
                buildLookup(domain[0], domain[1]);
            } else if (type >= 4 && type <= 7) {
                readMesh(shading);
            }
            active = type >= 1 && type <= 7;
        } catch (final RuntimeException e) {
            ErrorLog.writeLog("Shading type " + type + " not painted: " + e);
        }
    }

    /**
     * Builds one ColorMapping per entry of the function array; rgbOf then uses a single entry for
     * all components, or several entries for one component each. Leaves functions null when the
     * dictionary has none.
     */
    private void readFunctions(final PdfObject shading, final FontSource source) {
        final byte[][] values = shading.getKeyArray(FUNCTION);
        if (values == null) {
            return;
        }
        functions = new ColorMapping[values.length];
        for (int i = 0; i < values.length; i++) {
            functions[i] = AbstractImageWriter.createFunction(DecoderBase.createChild(shading, FUNCTION, values[i]), source);
        }
    }

    /** packed RGB of colour components, or of the function's outputs for parameter values */
    private int rgbOf(final float[] values) {
        // With no function the values are already colour components.
        float[] components = values;
        if (functions != null) {
            if (functions.length == 1) {
                // One function turns the inputs (t, or x and y for type 1) into all the
                // components.
                components = functions[0].map(values);
            } else {
                // Several functions each produce one component from the same inputs; only the
                // first output of each is used.
                components = new float[functions.length];
                for (int i = 0; i < functions.length; i++) {
                    components[i] = functions[i].map(values)[0];
                }
            }
        }
        // setColor followed by getColor goes through the colour space's own state, so the pair
        // runs under its lock and another caller cannot change the colour in between; the alpha
        // byte is dropped.
        synchronized (colorSpace) {
            colorSpace.setColor(components);
            return colorSpace.getColor().getRGB() & 0xFFFFFF;
        }
    }

    /**
     * Fills lookup with STEPS + 1 opaque colours at evenly spaced parameters. With min 0 and max
     * 1, entry i is the colour at i / 512, so entry 256 holds t 0.5.
     */
    private void buildLookup(final float min, final float max) {
        lookupMin = min;
        lookupMax = max;
        lookup = new int[STEPS + 1];
        for (int i = 0; i <= STEPS; i++) {
            lookup[i] = 0xFF000000 | rgbOf(new float[]{min + (max - min) * i / STEPS});
        }
    }

    private int lookupColor(final float t) {
        // f is the position of t within the range: t 0.25 in 0..1 gives f 0.25 and entry 128.
        // Values outside the range clamp to the first or last entry.
        final float f = lookupMax == lookupMin ? 0 : (t - lookupMin) / (lookupMax - lookupMin);
        return lookup[Math.max(0, Math.min(STEPS, Math.round(f * STEPS)))];
    }

    // ---------------------------------------------------------------- types 1 to 3

    /** colour at a point of shading space, or outside; transparent beyond the /BBox */
    private int colorAt(final double x, final double y) {
        // Each bound is taken through min and max, so the box may list either corner first.
        if (bbox != null && bbox.length == 4 && (x < Math.min(bbox[0], bbox[2]) || x > Math.max(bbox[0], bbox[2])
                || y < Math.min(bbox[1], bbox[3]) || y > Math.max(bbox[1], bbox[3]))) {
            return 0;
        }
        switch (type) {
            case 1:
                // Type 1 evaluates the function at the shading-space point itself; outside the
                // domain rectangle the background, or transparency, is used.
                if (x < domain[0] || x > domain[1] || y < domain[2] || y > domain[3]) {
                    return outside;
                }
                return 0xFF000000 | rgbOf(new float[]{(float) x, (float) y});
            case 2: {
                final double dx = coords[2] - coords[0], dy = coords[3] - coords[1];
                final double length = dx * dx + dy * dy;
                // s is the projection of the point on the axis, scaled so the start is 0 and the
                // end 1. With axis (0,0) to (10,0), point (5,3) gives s 0.5. Point (-2,0) gives
                // -0.2, which becomes 0 if the start is extended and the background otherwise. A
                // zero-length axis puts every point at s 0.
                double s = length == 0 ? 0 : ((x - coords[0]) * dx + (y - coords[1]) * dy) / length;
                if (s < 0) {
                    if (!extend[0]) {
                        return outside;
                    }
                    s = 0;
                } else if (s > 1) {
                    if (!extend[1]) {
                        return outside;
                    }
                    s = 1;
                }
                // s in 0..1 is carried over to the domain: with domain 2..4, s 0.5 gives t 3.
                return lookupColor((float) (domain[0] + s * (domain[1] - domain[0])));
            }
            case 3: {
                final double s = radialParameter(x, y);
                // NaN means no circle passes through the point, so the background shows.
                return Double.isNaN(s) ? outside : lookupColor((float) (domain[0] + s * (domain[1] - domain[0])));
            }
            default:
                return outside;
        }
    }

    /**
     * The largest s of the circles from (x0, y0, r0) to (x1, y1, r1) whose edge passes through
     * the point, clamped to 0..1 where the ends are extended; NaN where no circle does.
     */
    private double radialParameter(final double x, final double y) {
        final double x0 = coords[0], y0 = coords[1], r0 = coords[2];
        final double cx = coords[3] - x0, cy = coords[4] - y0, dr = coords[5] - r0;
        final double px = x - x0, py = y - y0;
        // Circle s has centre (x0, y0) + s (cx, cy) and radius r0 + s dr. Squaring distance =
        // radius gives a s² - 2 b s + c = 0 with the a, b, c below, so s = (b ± sqrt(b² - a c)) /
        // a.
        final double a = cx * cx + cy * cy - dr * dr;
        final double b = px * cx + py * cy + r0 * dr;
        final double c = px * px + py * py - r0 * r0;
        final double[] roots;
        // When a is near zero the equation is linear, -2 b s + c = 0, so s = c / (2 b); when b is
        // also zero no s fits.
        if (Math.abs(a) < 1e-9) {
            roots = b == 0 ? new double[0] : new double[]{c / (2 * b)};
        } else {
            final double disc = b * b - a * c;
            if (disc < 0) {
                return Double.NaN;
            }
            final double root = Math.sqrt(disc);
            final double s1 = (b + root) / a, s2 = (b - root) / a;
            // Larger root first, so where two circles pass through the point the one with the
            // larger s wins. Circles at the origin from radius 0 to 10 (a -100, b 0) and point (5,
            // 0) give roots 0.5 and -0.5, and 0.5 is taken.
            roots = new double[]{Math.max(s1, s2), Math.min(s1, s2)};
        }
        for (final double s : roots) {
            // A circle with a negative radius does not exist, so such a root is skipped.
            if (r0 + s * dr < 0) {
                continue;
            }
            // A root past an end that is not extended is dropped, and the next root is tried.
            if (s > 1) {
                if (extend[1]) {
                    return 1;
                }
            } else if (s < 0) {
                if (extend[0]) {
                    return 0;
                }
            } else {
                return s;
            }
        }
        return Double.NaN;
    }

    // ---------------------------------------------------------------- meshes

    /** reads values of a given number of bits, most significant first */
    private static final class BitStream {
        private final byte[] data;
        /**
         * Position of the next bit, counted from the start of data.
         */
        private long bit;

        BitStream(final byte[] data) {
            this.data = data;
        }

        boolean hasData(final int bits) {
            // False for a null stream, so a shading without data reads no vertices.
            return data != null && bit + bits <= data.length * 8L;
        }

        long read(final int bits) {
            long value = 0;
            for (int i = 0; i < bits; i++, bit++) {
                // Takes bit 7 - (bit % 8) of the current byte, most significant first: reading 3
                // bits from 0xA0 gives binary 101, i.e. 5.
                value = value << 1 | (data[(int) (bit >> 3)] >> (7 - (bit & 7))) & 1;
            }
            return value;
        }

        void align() {
            // Rounds up to the next byte boundary: position 13 becomes 16, and 16 stays.
            bit = (bit + 7) & ~7L;
        }
    }

    /**
     * Reads the packed data of types 4 to 7 into triangles. Coordinates and colour components are
     * scaled through the decode array. With a function, the single value is the parameter t, and
     * the colour table is built over its decode range decode[4] to decode[5].
     */
    private void readMesh(final PdfObject shading) {
        final int bitsPerCoordinate = shading.getInt(-335950113);
        final int bitsPerComponent = shading.getInt(-1344207655);
        final int bitsPerFlag = shading.getInt(1500422077);
        final float[] decode = shading.getFloatArray(DECODE);
        // A function, or a colour space with a lookup table, carries one value per vertex;
        // otherwise there is one value per colour component.
        final int n = functions != null || colorSpace.getLookupTable() != null ? 1 : colorSpace.componentCount;
        if (functions != null) {
            buildLookup(decode[4], decode[5]);
        }
        final BitStream in = new BitStream(shading.getDecodedStream());
        // Bits of one vertex without its flag: 16-bit coordinates and three 8-bit components give
        // 2 * 16 + 3 * 8 = 56.
        final int vertexBits = 2 * bitsPerCoordinate + n * bitsPerComponent;

        // a vertex is x, y and its colour: the parameter t, or packed RGB
        final java.util.function.Supplier<float[]> vertex = () -> {
            final float vx = decode(in.read(bitsPerCoordinate), bitsPerCoordinate, decode[0], decode[1]);
            final float vy = decode(in.read(bitsPerCoordinate), bitsPerCoordinate, decode[2], decode[3]);
            return new float[]{vx, vy, colorValue(in, n, bitsPerComponent, decode)};
        };

        if (type == 4) {
            float[] a = null, b = null, c = null;
            // The loop needs room for a flag and a vertex; each vertex is followed by padding to a
            // byte.
            while (in.hasData(bitsPerFlag + vertexBits)) {
                final int flag = (int) in.read(bitsPerFlag);
                final float[] v = vertex.get();
                in.align();
                // Flag 0, or any flag before a first triangle exists, starts a fresh triangle from
                // this vertex and the next two, whose flags are read and ignored. If the data ends
                // before both are there, reading stops.
                if (flag == 0 || a == null) {
                    a = v;
                    if (!in.hasData(2 * (bitsPerFlag + vertexBits))) {
                        break;
                    }
                    in.read(bitsPerFlag);
                    b = vertex.get();
                    in.align();
                    in.read(bitsPerFlag);
                    c = vertex.get();
                    in.align();
                } else if (flag == 1) {
                    a = b;
                    b = c;
                    c = v;
                } else {
                    b = c;
                    c = v;
                }
                addTriangle(a, b, c);
            }
        } else if (type == 5) {
            // Vertices per row of the lattice; the whole stream is read first, then neighbouring
            // rows are joined.
            final int perRow = shading.getInt(-1180057884);
            final List<float[]> points = new ArrayList<>();
            while (in.hasData(vertexBits)) {
                points.add(vertex.get());
            }
            // Each cell between two rows becomes two triangles. With 3 vertices per row and 9
            // vertices, rows 0 and 1 start cells, since (1 + 2) * 3 <= 9, and row 2 serves only as
            // the lower row. Vertices after the last full row are not used.
            for (int row = 0; (row + 2) * perRow <= points.size(); row++) {
                for (int col = 0; col + 1 < perRow; col++) {
                    final int i = row * perRow + col;
                    addTriangle(points.get(i), points.get(i + 1), points.get(i + perRow));
                    addTriangle(points.get(i + 1), points.get(i + perRow + 1), points.get(i + perRow));
                }
            }
        } else {
            readPatches(in, bitsPerFlag, bitsPerCoordinate, bitsPerComponent, n, decode);
        }
    }

    /**
     * Maps an unsigned value of the given width linearly onto min..max: with 8 bits, 0 gives min
     * and 255 gives max. At 63 bits or more the top value is taken as Long.MAX_VALUE, since 1L <<
     * bits would no longer fit.
     */
    private static float decode(final long value, final int bits, final float min, final float max) {
        final double range = bits >= 63 ? Long.MAX_VALUE : (1L << bits) - 1;
        return (float) (min + value * (max - min) / range);
    }

    /** the parameter t where there is a function, otherwise the packed RGB of the components */
    private float colorValue(final BitStream in, final int n, final int bits, final float[] decode) {
        // Component i uses decode pair 4 + 2i, 5 + 2i, after the four coordinate values.
        final float[] values = new float[n];
        for (int i = 0; i < n; i++) {
            values[i] = decode(in.read(bits), bits, decode[4 + 2 * i], decode[5 + 2 * i]);
        }
        // Without a function, the RGB int is stored as the bits of a float so a vertex stays one
        // float[]. Its top byte is zero, so the float is a small positive number and never NaN,
        // and channel gets the same bits back through floatToRawIntBits.
        return functions != null ? values[0] : Float.intBitsToFloat(rgbOf(values));
    }

    /** order of the points of a patch in the stream, as row and column of its 4x4 control points */
    private static final int[][] ORDER = {{0, 0}, {0, 1}, {0, 2}, {0, 3}, {1, 3}, {2, 3}, {3, 3}, {3, 2}, {3, 1}, {3, 0},
            {2, 0}, {1, 0}, {1, 1}, {1, 2}, {2, 2}, {2, 1}};

    /**
     * Reads patches of type 6 (12 boundary points) and type 7 (16 points). A patch with a non-zero
     * flag after an earlier patch takes its first row of points and first two corner colours from
     * an edge of the previous patch, and reads only the rest. Reading stops at the first patch
     * whose data is not all there.
     */
    private void readPatches(final BitStream in, final int bitsPerFlag, final int bitsPerCoordinate, final int bitsPerComponent,
                             final int n, final float[] decode) {
        float[][][] previous = null;
        float[] previousColors = null;
        // The first 12 entries of ORDER are the boundary and the last 4 the inner points, which
        // are read only for type 7.
        final int pointCount = type == 6 ? 12 : 16;
        // At least the flag and one more byte must remain; the full size is checked once the flag
        // is known.
        while (in.hasData(bitsPerFlag + 8)) {
            final int flag = (int) in.read(bitsPerFlag);
            final float[][][] p = new float[4][4][];
            final float[] colors = new float[4];
            int first = 0;
            if (flag != 0 && previous != null) {
                // the new patch starts on an edge of the previous one
                final int[][] edge;
                final int c0, c1;
                // Flag 1 takes column 3 from corner 03 to 33, flag 2 row 3 from 33 to 30, and any
                // other flag column 0 from 30 to 00; that edge's two corner colours become colours
                // 0 and 1. The edge lands in row 0, which is what the first four entries of ORDER
                // would fill, so those are skipped.
                if (flag == 1) {
                    edge = new int[][]{{0, 3}, {1, 3}, {2, 3}, {3, 3}};
                    c0 = 1;
                    c1 = 2;
                } else if (flag == 2) {
                    edge = new int[][]{{3, 3}, {3, 2}, {3, 1}, {3, 0}};
                    c0 = 2;
                    c1 = 3;
                } else {
                    edge = new int[][]{{3, 0}, {2, 0}, {1, 0}, {0, 0}};
                    c0 = 3;
                    c1 = 0;
                }
                for (int i = 0; i < 4; i++) {
                    p[0][i] = previous[edge[i][0]][edge[i][1]];
                }
                colors[0] = previousColors[c0];
                colors[1] = previousColors[c1];
                first = 4;
            }
            // Bits still needed for this patch. For type 6 with 16-bit coordinates and one 8-bit
            // value, a fresh patch needs 12 * 32 + 4 * 8 = 416, and a patch joined to the previous
            // one needs 8 * 32 + 2 * 8 = 272.
            final int needed = (pointCount - first) * 2 * bitsPerCoordinate + (first == 0 ? 4 : 2) * n * bitsPerComponent;
            if (!in.hasData(needed)) {
                break;
            }
            for (int i = first; i < pointCount; i++) {
                p[ORDER[i][0]][ORDER[i][1]] = new float[]{decode(in.read(bitsPerCoordinate), bitsPerCoordinate, decode[0], decode[1]),
                        decode(in.read(bitsPerCoordinate), bitsPerCoordinate, decode[2], decode[3])};
            }
            // corner colours in the order 00, 03, 33, 30
            for (int i = first == 0 ? 0 : 2; i < 4; i++) {
                colors[i] = colorValue(in, n, bitsPerComponent, decode);
            }
            // Each patch is padded to a byte boundary.
            in.align();
            if (type == 6) {
                // Type 6 gives only the boundary, so the inner points are built first; from there
                // on the patch is cut like a type 7 one.
                coonsInterior(p);
            }
            addPatch(p, colors);
            previous = p;
            previousColors = colors;
        }
    }

    /** the four inner control points of a Coons patch from its boundary */
    private static void coonsInterior(final float[][][] p) {
        // Each index list names the eight points of the formula in inner as row, column pairs. For
        // p11 these are 00; 01 and 10; 03 and 30; 31 and 13; 33. The other three follow the same
        // pattern turned to their own corner.
        p[1][1] = inner(p, new int[]{0, 0, 0, 1, 1, 0, 0, 3, 3, 0, 3, 1, 1, 3, 3, 3});
        p[1][2] = inner(p, new int[]{0, 3, 0, 2, 1, 3, 0, 0, 3, 3, 3, 2, 1, 0, 3, 0});
        p[2][1] = inner(p, new int[]{3, 0, 3, 1, 2, 0, 3, 3, 0, 0, 0, 1, 2, 3, 0, 3});
        p[2][2] = inner(p, new int[]{3, 3, 3, 2, 2, 3, 3, 0, 0, 3, 0, 2, 2, 0, 0, 0});
    }

    /** (-4 a + 6 (b + c) - 2 (d + e) + 3 (f + g) - h) / 9 for the points given as row, column pairs */
    private static float[] inner(final float[][][] p, final int[] at) {
        // The weights add up to 9, so after dividing by 9 the point is an affine combination, and
        // moving or scaling the whole boundary moves the inner points with it.
        final float[] w = {-4, 6, 6, -2, -2, 3, 3, -1};
        final float[] result = new float[2];
        for (int i = 0; i < 8; i++) {
            final float[] q = p[at[2 * i]][at[2 * i + 1]];
            result[0] += w[i] * q[0] / 9;
            result[1] += w[i] * q[1] / 9;
        }
        return result;
    }

    /** cuts a bicubic patch into a grid of triangles, colours bilinear over its corners */
    private void addPatch(final float[][][] p, final float[] colors) {
        // A 16 by 16 grid gives 17 * 17 points and 2 * 256 = 512 triangles per patch.
        final int steps = 16;
        final float[][][] grid = new float[steps + 1][steps + 1][];
        for (int i = 0; i <= steps; i++) {
            final float u = i / (float) steps;
            for (int j = 0; j <= steps; j++) {
                final float v = j / (float) steps;
                float x = 0, y = 0;
                for (int a = 0; a < 4; a++) {
                    for (int b = 0; b < 4; b++) {
                        // Row index a goes with u and column b with v, so u 0, v 0 is p00 and u 1,
                        // v 1 is p33.
                        final float weight = bernstein(a, u) * bernstein(b, v);
                        x += weight * p[a][b][0];
                        y += weight * p[a][b][1];
                    }
                }
                // corners 00 (u 0, v 0), 03 (u 0, v 1), 33 (u 1, v 1), 30 (u 1, v 0)
                grid[i][j] = new float[]{x, y, blend(colors, u, v)};
            }
        }
        for (int i = 0; i < steps; i++) {
            for (int j = 0; j < steps; j++) {
                // Each grid cell is split along the diagonal from (i+1, j) to (i, j+1).
                addTriangle(grid[i][j], grid[i + 1][j], grid[i][j + 1]);
                addTriangle(grid[i + 1][j], grid[i + 1][j + 1], grid[i][j + 1]);
            }
        }
    }

    /**
     * Cubic Bernstein weight i (0 to 3) at t; the four weights add up to 1, and at t 0.5 they are
     * 1/8, 3/8, 3/8, 1/8.
     */
    private static float bernstein(final int i, final float t) {
        final float s = 1 - t;
        switch (i) {
            case 0:
                return s * s * s;
            case 1:
                return 3 * t * s * s;
            case 2:
                return 3 * t * t * s;
            default:
                return t * t * t;
        }
    }

    /** bilinear mix of the corner colours: parameters, or packed RGB channel by channel */
    private float blend(final float[] c, final float u, final float v) {
        // Each weight belongs to the corner named in its suffix; at u 0.5, v 0.5 every corner
        // counts a quarter.
        final float w00 = (1 - u) * (1 - v), w03 = (1 - u) * v, w33 = u * v, w30 = u * (1 - v);
        if (functions != null) {
            return w00 * c[0] + w03 * c[1] + w33 * c[2] + w30 * c[3];
        }
        int rgb = 0;
        // Red, green and blue (shifts 16, 8, 0) are mixed separately. The weights are non-negative
        // and add up to 1, so no channel goes below 0, and the min only catches rounding.
        for (int shift = 16; shift >= 0; shift -= 8) {
            final float value = w00 * channel(c[0], shift) + w03 * channel(c[1], shift) + w33 * channel(c[2], shift)
                    + w30 * channel(c[3], shift);
            rgb |= Math.min(255, Math.round(value)) << shift;
        }
        return Float.intBitsToFloat(rgb);
    }

    private static int channel(final float packed, final int shift) {
        // Reads one 8-bit channel from the RGB int kept in the float's bits.
        return Float.floatToRawIntBits(packed) >> shift & 255;
    }

    private void addTriangle(final float[] a, final float[] b, final float[] c) {
        // Flattens three vertices into x, y, colour triples; coordinates stay in shading space
        // until a Context maps them.
        triangles.add(new float[]{a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2]});
    }

    // ---------------------------------------------------------------- Paint

    /** whether the shading could be read */
    public boolean isActive() {
        return active;
    }

    @Override
    public void setMatrix(final float[][] matrix) {
        // Replaces toPage entirely; the offset and the type 1 matrix folded in by the constructor
        // are not applied again.
        toPage = MatrixUtils.toAffineTransform(matrix);
    }

    @Override
    public boolean isDirect() {
        return true;
    }

    @Override
    public boolean isTextured() {
        return true;
    }

    @Override
    public int getRGB() {
        return 0;
    }

    @Override
    public void setTextMatrix(final TextMatrix trm) {
    }

    @Override
    public int getTransparency() {
        // Tiles can hold transparent pixels: outside the bbox, outside an unextended range, or
        // where the shading could not be read.
        return Transparency.TRANSLUCENT;
    }

    @Override
    public PaintContext createContext(final ColorModel cm, final Rectangle deviceBounds, final Rectangle2D userBounds,
                                      final AffineTransform xform, final RenderingHints hints) {
        // toDevice maps shading space to device space, toPage first and then xform. Its inverse
        // takes device pixel centres back into shading space for types 1 to 3.
        final AffineTransform toDevice = new AffineTransform(xform);
        toDevice.concatenate(toPage);
        AffineTransform inverse;
        try {
            inverse = toDevice.createInverse();
        } catch (final NoninvertibleTransformException e) {
            // A singular transform leaves inverse null, and the Context then paints only
            // transparent pixels.
            inverse = null;
        }
        return new Context(toDevice, inverse);
    }

    private final class Context implements PaintContext {

        private final AffineTransform inverse;

        /** mesh triangles in device space */
        private final float[][] deviceTriangles;

        /**
         * Transforms every triangle once per context instead of once per tile. Each triangle is
         * cloned, so triangles keeps shading-space coordinates for later contexts. Only x and y of
         * each vertex change; the colour slot, every third value, is kept.
         */
        Context(final AffineTransform toDevice, final AffineTransform inverse) {
            this.inverse = inverse;
            deviceTriangles = new float[triangles.size()][];
            final float[] point = new float[2];
            for (int i = 0; i < deviceTriangles.length; i++) {
                final float[] t = triangles.get(i).clone();
                for (int v = 0; v < 9; v += 3) {
                    point[0] = t[v];
                    point[1] = t[v + 1];
                    toDevice.transform(point, 0, point, 0, 1);
                    t[v] = point[0];
                    t[v + 1] = point[1];
                }
                deviceTriangles[i] = t;
            }
        }

        @Override
        public void dispose() {
        }

        @Override
        public ColorModel getColorModel() {
            // Default ARGB model with one int per pixel, matching the packed ARGB values getRaster
            // writes.
            return ColorModel.getRGBdefault();
        }

        @Override
        public Raster getRaster(final int x, final int y, final int w, final int h) {
            // Pixels start at 0, fully transparent, which is what an inactive paint or a singular
            // transform returns.
            final int[] pixels = new int[w * h];
            if (active && inverse != null) {
                if (type >= 4) {
                    // Meshes start from the background, then triangles are drawn in stream order,
                    // so where they overlap the later one wins.
                    java.util.Arrays.fill(pixels, outside);
                    for (final float[] t : deviceTriangles) {
                        fillTriangle(t, pixels, x, y, w, h);
                    }
                } else {
                    final double[] point = new double[2];
                    for (int row = 0; row < h; row++) {
                        for (int col = 0; col < w; col++) {
                            // Sampled at the pixel centre.
                            point[0] = x + col + 0.5;
                            point[1] = y + row + 0.5;
                            inverse.transform(point, 0, point, 0, 1);
                            pixels[row * w + col] = colorAt(point[0], point[1]);
                        }
                    }
                }
            }
            final WritableRaster raster = getColorModel().createCompatibleWritableRaster(w, h);
            // The int array is taken as packed ARGB in the default model's layout.
            raster.setDataElements(0, 0, w, h, pixels);
            return raster;
        }

        /** Gouraud fill of one triangle over the pixel centres of the tile */
        private void fillTriangle(final float[] t, final int[] pixels, final int x, final int y, final int w, final int h) {
            final float x0 = t[0], y0 = t[1], x1 = t[3], y1 = t[4], x2 = t[6], y2 = t[7];
            // The triangle's bounding box, clipped to the tile; a triangle wholly outside the tile
            // gives an empty range and returns.
            final int minX = Math.max(x, (int) Math.floor(Math.min(x0, Math.min(x1, x2))));
            final int maxX = Math.min(x + w - 1, (int) Math.ceil(Math.max(x0, Math.max(x1, x2))));
            final int minY = Math.max(y, (int) Math.floor(Math.min(y0, Math.min(y1, y2))));
            final int maxY = Math.min(y + h - 1, (int) Math.ceil(Math.max(y0, Math.max(y1, y2))));
            // Twice the signed area. Its sign follows the winding, and dividing by it keeps the
            // weights positive inside for either winding; zero means a degenerate triangle.
            final float area = (x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0);
            if (minX > maxX || minY > maxY || area == 0) {
                return;
            }
            // Centres up to a small distance outside an edge still count, so pixels on an edge
            // shared by two triangles are not left unpainted.
            final float epsilon = -0.001f;
            for (int py = minY; py <= maxY; py++) {
                final float cy = py + 0.5f;
                for (int px = minX; px <= maxX; px++) {
                    final float cx = px + 0.5f;
                    // Barycentric weights of the centre. For (0,0), (10,0), (0,10) the area is
                    // 100, and centre (2.5, 2.5) gives w0 0.5, w1 0.25, w2 0.25. Check: 0.5 *
                    // (0,0) + 0.25 * (10,0) + 0.25 * (0,10) = (2.5, 2.5).
                    final float w0 = ((x1 - cx) * (y2 - cy) - (x2 - cx) * (y1 - cy)) / area;
                    final float w1 = ((x2 - cx) * (y0 - cy) - (x0 - cx) * (y2 - cy)) / area;
                    final float w2 = 1 - w0 - w1;
                    if (w0 < epsilon || w1 < epsilon || w2 < epsilon) {
                        continue;
                    }
                    final int color;
                    if (functions != null) {
                        // With a function, t is interpolated first and only then turned into a
                        // colour, so the colour follows the function between vertices.
                        color = lookupColor(w0 * t[2] + w1 * t[5] + w2 * t[8]);
                    } else {
                        int rgb = 0xFF000000;
                        for (int shift = 16; shift >= 0; shift -= 8) {
                            final float value = w0 * channel(t[2], shift) + w1 * channel(t[5], shift) + w2 * channel(t[8], shift);
                            // Weights can dip just below 0 because of the tolerance, so each
                            // channel is clamped to 0..255.
                            rgb |= Math.max(0, Math.min(255, Math.round(value))) << shift;
                        }
                        color = rgb;
                    }
                    pixels[(py - y) * w + (px - x)] = color;
                }
            }
        }
    }
}
