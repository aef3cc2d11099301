/*
 * Parses a TIFF byte array, which may sit behind a four-byte offset prefix, into its chain of
 * image file directories and any thumbnails that decode from compression-6 data. read is the only
 * way to get an instance. It strips the prefix, picks byte order from the first two TIFF bytes,
 * then follows next-directory offsets, passing each to IfdParser and thumbnail bytes to
 * ImageDecoder. A failure on one thumbnail is logged and the walk continues.
 */
package app.tiff;

import app.image.core.jpeg.ImageDecoder;
import app.tiff.codec.IfdParser;
import image.decode.BigEndianReader;
import image.decode.DataReader;
import image.decode.LittleEndianReader;
import app.tiff.exif.IfdEntry;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jpedal.utils.ErrorLog;

public final class TiffFile {

   private byte[] data;

   private final List directories = new ArrayList();
   private final List thumbnails = new ArrayList();

   /**
    * Returns the live list, so changes by callers show up here.
    */
   public final List getDirectories() {
      return this.directories;
   }

   public final List getThumbnails() {
      return this.thumbnails;
   }

   /**
    * Null when read got null or fewer than four bytes; otherwise the same array that was passed to
    * read.
    */
   public static byte[] getData(final TiffFile file) {
      return file.data != null ? file.data : null;
   }

   private TiffFile() {
   }

   public static TiffFile read(final byte[] data) throws IOException {
      final TiffFile file = new TiffFile();
      // Too-short input gives an empty file instead of an error.
      if (data == null || data.length < 4) {
         return file;
      }
      file.data = data;
      DataReader reader = new BigEndianReader(data);
      // The first two bytes read as a big-endian number; 19789 or 18761 means the TIFF data starts
      // at byte 0.
      final int header = (data[0] & 255) << 8 | data[1] & 255;
      int headerStart = 0;
      int headerEnd = 4;
      if (header == 19789 || header == 18761) {
         headerEnd = 0;
      } else {
         // Otherwise bytes 0 to 3 are a big-endian count of bytes between the prefix and the TIFF
         // data. A zero count followed by bytes 69, 120, 105, 102 is treated as a six-byte marker,
         // so the data starts at byte 10.
         headerStart = reader.readInt();
         if (headerStart == 0 && data[4] == 69 && data[5] == 120 && data[6] == 105 && data[7] == 102) {
            headerStart = 6;
         }

         // Leaves at least two bytes after the start; with 20 input bytes the largest accepted
         // offset is 14.
         if (headerStart < 0 || headerStart > data.length - headerEnd - 2) {
            throw new IOException("Invalid TIFF header offset " + headerStart);
         }

         reader.skip(headerStart);
      }

      final byte[] tiffData = new byte[data.length - (headerStart + headerEnd)];
      System.arraycopy(data, headerStart + headerEnd, tiffData, 0, tiffData.length);
      final int first = tiffData[0] & 255;
      final int second = tiffData[1] & 255;
      // A leading pair of 77, 77 selects big-endian reading; any other pair falls back to
      // little-endian.
      if (first == 77 && second == 77) {
         reader = new BigEndianReader(tiffData);
      } else {
         reader = new LittleEndianReader(tiffData);
      }

      // Skips the byte-order pair and discards the next 16-bit value, leaving the reader on the
      // first directory offset.
      reader.skip(2);
      reader.readShort();
      int ifdOffset = reader.readInt();
      final Set visited = new HashSet();
      visited.add(Integer.valueOf(ifdOffset));
      // The walk stops at a zero offset or an offset past the end. A next offset equal to any
      // one already seen is caught, so a cycle of any length ends the walk.
      while (ifdOffset != 0 && ifdOffset < reader.getLength()) {

         final IfdEntry entry = IfdParser.parse(reader, ifdOffset);
         entry.littleEndian = first == 73;
         file.directories.add(entry);
         ifdOffset = entry.nextOffset;

         // stop when the next IFD offset repeats, else the IFD chain would loop forever
         if (!visited.add(Integer.valueOf(ifdOffset))) {
            break;
         }

         try {
            // Thumbnail bytes are read only when offset and length fit inside the data. The
            // position is saved and restored so the reader stays where IfdParser left it.
            if (entry.compression == 6 && entry.dataLength > 0 && entry.dataOffset >= 0
                  && entry.dataLength <= reader.getLength() - entry.dataOffset) {
               byte[] dataCopy = new byte[entry.dataLength];
               final int off = reader.getPosition();
               reader.setPosition(entry.dataOffset);
               reader.read(dataCopy);
               if (entry.exifHeader != null) {
                  // The first two thumbnail bytes are replaced by exifHeader; a 20-byte header
                  // with 100 data bytes gives 118 bytes.
                  final byte[] combined = new byte[dataCopy.length + entry.exifHeader.length - 2];
                  System.arraycopy(entry.exifHeader, 0, combined, 0, entry.exifHeader.length);
                  System.arraycopy(dataCopy, 2, combined, entry.exifHeader.length, dataCopy.length - 2);
                  dataCopy = combined;
               }

               final ImageDecoder decoder = new ImageDecoder();
               final BufferedImage thumbnail = decoder.decode(dataCopy);
               if (thumbnail != null) {
                  file.thumbnails.add(thumbnail);
               }

               reader.setPosition(off);
            }
         } catch (final Exception e) {
            ErrorLog.log("Error reading IFD data " + e);
         }
      }

      reader.close();
      return file;
   }

   @Override
   public final String toString() {
      final StringBuilder buf = new StringBuilder();
      buf.append('[');

      IfdEntry entry;
      // Entries are joined with no separator, each rendered by IfdEntry.toString.
      for (final Iterator iterator = this.directories.iterator(); iterator.hasNext(); buf.append(entry)) {
         entry = (IfdEntry) iterator.next();
      }

      buf.append(']');
      return buf.toString();
   }
}
