package org.jpedal.model.objects;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Key ids of PDF names and the kind of value each key holds.
 * A key id is the sum of the name's 4-byte groups, counted from the end, each byte taken as (b - 48).
 */
public final class PdfTypes {

    /** key name, then the kind of its value (see keyTypeOf); kind 0 marks a name used only as a value */
    private static final String KEYS =
            "Type 3 Subtype 3 S 30 Kids 14 Contents 14 Annots 14 Resources 1 Parent 1 MediaBox 10 CropBox 10 "
            + "BleedBox 10 TrimBox 10 ArtBox 10 Rotate 6 Count 6 Length 6 Length1 6 Length2 6 Length3 6 "
            + "Filter 40 DecodeParms 40 DL 6 Pages 1 Outlines 1 Names 1 Dests 40 AcroForm 1 Metadata 1 "
            + "StructTreeRoot 1 MarkInfo 1 OCProperties 1 ViewerPreferences 1 PageLabels 40 PageLayout 30 "
            + "PageMode 30 OpenAction 40 AA 1 URI 1 Lang 4 Version 30 Collection 1 Perms 1 Legal 1 "
            + "Title 25 Author 25 Subject 25 Keywords 25 Creator 25 Producer 25 CreationDate 4 ModDate 4 "
            + "Trapped 30 Font 2 XObject 2 ExtGState 2 ColorSpace 2 Pattern 2 Shading 2 Properties 2 "
            + "ProcSet 40 BaseFont 30 FirstChar 6 LastChar 6 Widths 10 FontDescriptor 1 Encoding 40 "
            + "ToUnicode 1 DescendantFonts 40 CIDSystemInfo 1 CIDToGIDMap 40 DW 6 W 40 FontName 30 "
            + "Flags 6 FontBBox 10 ItalicAngle 7 Ascent 7 Descent 7 CapHeight 7 StemV 7 XHeight 7 "
            + "FontFile 1 FontFile2 1 FontFile3 1 CharProcs 2 FontMatrix 16 Differences 40 BaseEncoding 30 "
            + "Width 6 Height 6 BitsPerComponent 6 ImageMask 8 Mask 40 SMask 1 Decode 10 Interpolate 8 "
            + "Intent 30 BBox 10 Matrix 10 FormType 6 Group 1 Ref 1 PieceInfo 1 LastModified 4 "
            + "PatternType 6 PaintType 6 TilingType 6 XStep 7 YStep 7 ShadingType 6 Coords 10 Domain 10 "
            + "Extend 12 Function 40 Background 10 AntiAlias 8 FunctionType 6 Range 10 Size 9 "
            + "BitsPerSample 6 Order 6 Encode 10 C0 10 C1 10 N 7 Functions 18 Bounds 10 "
            + "LW 7 LC 6 LJ 6 ML 7 D 40 RI 30 OP 8 op 8 OPM 6 SA 8 BM 40 CA 7 ca 7 AIS 8 TK 8 TR 40 "
            + "Rect 10 Border 40 C 10 T 25 M 4 F 6 NM 25 AP 1 AS 30 BS 1 MK 1 Popup 1 Open 8 IRT 1 "
            + "Dest 40 A 1 Next 40 P 1 FT 30 Ff 6 V 40 DV 40 DA 4 DR 1 Q 6 Fields 14 Opt 40 TU 25 TM 25 "
            + "First 1 Last 1 Prev 40 Root 1 Info 1 ID 40 Encrypt 1 XRefStm 46 Index 9 "
            + "K 40 Pg 1 MCID 6 ActualText 25 Alt 25 E 25 Lang 4 StructParents 6 StructParent 6 ParentTree 1 "
            + "RoleMap 1 ClassMap 1 Marked 8 OCGs 18 Usage 1 Intent 30 OC 1 Tabs 30 Thumb 1 B 40 Dur 7 "
            + "UserUnit 7 VP 40 CS 40 I 8 Matte 10 JBIG2Globals 1 Predictor 6 Colors 6 Columns 6 "
            + "EarlyChange 6 K 40 EncodedByteAlign 8 Rows 6 EndOfBlock 8 BlackIs1 8 JS 25 "
            + "EmbeddedFiles 1 JavaScript 1 XFAImages 1 XFA 40 NeedAppearances 8 SigFlags 6 CO 14 EF 1 "
            + "FS 30 UF 25 Desc 25 Params 1 ";

    /** names that occur as values (object types, subtypes, filters ...) */
    private static final String VALUES =
            "Catalog Page Pages Image Form PS XRef ObjStm Font Type0 Type1 Type3 TrueType MMType1 "
            + "CIDFontType0 CIDFontType2 CIDFontType0C OpenType FontDescriptor Encoding ExtGState Pattern "
            + "Shading Annot Link Widget Text FreeText Line Square Circle Polygon PolyLine Highlight "
            + "Underline Squiggly StrikeOut Stamp Caret Ink FileAttachment Sound Movie Screen PrinterMark "
            + "TrapNet Watermark 3D Redact Btn Tx Ch Sig Outlines Action GoTo GoToR Launch URI Named "
            + "SubmitForm ResetForm ImportData JavaScript Metadata XML StructTreeRoot StructElem MCR OBJR "
            + "MarkInfo OCG OCMD Group Transparency Luminosity Alpha Normal Multiply Screen Overlay "
            + "Darken Lighten ColorDodge ColorBurn HardLight SoftLight Difference Exclusion Hue "
            + "Saturation Color Compatible DeviceGray DeviceRGB DeviceCMYK CalGray CalRGB Lab ICCBased "
            + "Indexed Separation DeviceN FlateDecode LZWDecode ASCIIHexDecode ASCII85Decode "
            + "RunLengthDecode CCITTFaxDecode JBIG2Decode DCTDecode JPXDecode Crypt BrotliDecode AHx A85 "
            + "LZW Fl RL CCF DCT WinAnsiEncoding MacRomanEncoding StandardEncoding MacExpertEncoding "
            + "Identity Identity-H Identity-V Filespec EmbeddedFile Collection Navigator Sort "
            + "CollectionField Folder Colors PieceInfo MCID BDC Layer ViewerPreferences Properties "
            + "OPI CF Extends Win Style PageLabel XObject Resources EmbeddedFiles ";

    /**
     * Both maps are filled once in the static block and never changed after it.
     */
    private static final Map<Integer, String> NAMES = new HashMap<>();
    private static final Map<Integer, Integer> KINDS = new HashMap<>();

    /** keys shown even when their value is 0 or negative */
    private static final Set<Integer> REQUIRED = new HashSet<>();

    /** fields of the object classes that hold state rather than a PDF key */
    private static final Set<String> HIDDEN = Set.of("stream", "objectRef", "objectNumber", "generation",
            "entries", "values", "objectReader", "unresolvedData", "parentKey", "isDirect", "isResolved",
            "pageNumber", "decodedStream", "objectType", "formType", "id", "endPoint", "flagged", "FIELDS");

    static {
        // KEYS must hold name and kind pairs: an odd count or a kind that is not a number fails
        // class loading.
        final String[] keys = KEYS.trim().split(" +");
        for (int i = 0; i < keys.length; i += 2) {
            final int id = keyId(keys[i]);
            // A later name with the same id replaces the earlier one here.
            NAMES.put(id, keys[i]);
            // The first kind given for an id stays, as for Lang, K and Intent, which are listed
            // twice.
            KINDS.putIfAbsent(id, Integer.parseInt(keys[i + 1]));
        }
        for (final String name : VALUES.trim().split(" +")) {
            // Key names win over value names that share an id.
            NAMES.putIfAbsent(keyId(name), name);
        }
        // A name added here needs no entry in KEYS; only its id is stored.
        for (final String name : new String[]{"Length", "Size", "N", "First", "Width", "Height",
                "BitsPerComponent"}) {
            REQUIRED.add(keyId(name));
        }
    }

    private PdfTypes() {
    }

    public static int keyId(final int start, final int length, final byte[] data) {
        int total = 0;
        int end = start + length;
        while (end > start) {
            // Groups of four bytes are taken from the end, so only the first group may be shorter;
            // a length of 0 gives 0.
            final int groupStart = Math.max(start, end - 4);
            int group = 0;
            for (int i = groupStart; i < end; i++) {
                // Each byte counts as (b - 48): 'O' gives 31 and 'C' gives 19, so "OC" is 31*256 +
                // 19 = 7955.
                group = (group << 8) + ((data[i] & 0xff) - 48);
            }
            // The sum wraps as an int: "Collection" totals 2155186096 and is stored as
            // -2139781200.
            total += group;
            end = groupStart;
        }
        return total;
    }

    public static int keyId(final String name) {
        // One byte per char, so a String and the same name's raw bytes give one id.
        final byte[] data = name.getBytes(StandardCharsets.ISO_8859_1);
        return keyId(0, data.length, data);
    }

    /** name of a key id or of a name value, "Unknown" when not known */
    public static String typeName(final int id) {
        final String name = NAMES.get(id);
        return name == null ? "Unknown" : name;
    }

    public static boolean isHidden(final String fieldName) {
        return HIDDEN.contains(fieldName);
    }

    /**
     * Kind of the value of a key: 1/5 dictionary, 2 dictionary of key pairs, 3 name as a key id, 4 string,
     * 6 int, 7 float, 8 boolean, 9 int[], 10 float[], 12 boolean[], 14 array of references, 16 double[],
     * 18 mixed array, 20 array of strings, 22 object array, 25 text string, 30 name, 40 various, 46 long;
     * -1 when the id is no key.
     */
    public static int keyTypeOf(final int keyId, final int objectType) {
        // -1 for ids not in KEYS, including names listed only in VALUES.
        final Integer kind = KINDS.get(keyId);
        if (kind == null) {
            return -1;
        }
        // in a form the action keys hold dictionaries
        if (objectType == 373244477 && (keyId == 20 || keyId == 6691)) {
            return 40;
        }
        return kind;
    }

    /** kind of the values held under a key: dictionaries of fonts and XObjects hold references to dictionaries */
    public static int typeOfId(final int keyId) {
        final Integer kind = KINDS.get(keyId);
        if (kind == null) {
            return -1;
        }
        // Of the kind-2 keys only these four give 1; all other kind-2 keys give 40.
        if (kind == 2) {
            return keyId == 373243460 || keyId == 979194486 || keyId == -1938465939 || keyId == 2054190454 ? 1 : 40;
        }
        return kind;
    }

    public static boolean isRequired(final int keyId) {
        return REQUIRED.contains(keyId);
    }
}
