/*
 * Shows an image XObject from the PDF, found by resource name, in a non-modal window with a button
 * that saves it to a file. loadImage reads the named object and its stream bytes, then decodes
 * them with an ImageDecoder built fresh for each call. Any exception there is logged and becomes
 * null, and show answers null with an error message instead of the window. The save action offers
 * each PdfFileFilter and takes the image format from the first word of the chosen filter's
 * description.
 */
package org.jpedal.inspector;

import imaging.codec.io.ImageFileWriter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jpedal.model.ObjectCache;
import org.jpedal.codec.FontResources;
import org.jpedal.pdf.objects.PdfNamedObject;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.codec.FontSource;
import org.jpedal.render.ImageSettings;
import org.jpedal.render.ImageTarget;
import org.jpedal.render.image.ImageDecoder;
import org.jpedal.ui.swing.filters.PdfFileFilter;
import org.jpedal.utils.ErrorLog;

final class ImageDialog {
   static void show(FontSource pdfData, Component component, String resourceName) {
      final BufferedImage image = loadImage(pdfData, resourceName);
      if (image == null) {
         JOptionPane.showMessageDialog(component, "Cannot load image", "An error has occurred!", JOptionPane.ERROR_MESSAGE);
         return;
      }

      // The null owner and false modal flag give a free-standing window that does not block the
      // caller.
      final JDialog dialog = new JDialog((Frame)null, resourceName, false);
      dialog.setLayout(new BorderLayout());
      dialog.add(new JScrollPane(new JLabel(new ImageIcon(image))), BorderLayout.CENTER);
      JButton save = new JButton("Save Image");
      save.addActionListener(event -> {
         JFileChooser fc = new JFileChooser();
         PdfFileFilter[] filters = PdfFileFilter.FILTERS;
         int count = filters.length;

         for(int i = 0; i < count; ++i) {
            PdfFileFilter filter = filters[i];
            fc.addChoosableFileFilter(filter);
         }

         fc.setDialogTitle("Save Image");
         if (fc.showSaveDialog(dialog) == JFileChooser.APPROVE_OPTION) {
            // the filter description starts with the format name
            String format = fc.getFileFilter().getDescription().toLowerCase();
            // Text up to the first space (char 32) is kept, so a description "png image" gives
            // "png". With no space, indexOf returns -1 and substring throws.
            format = format.substring(0, format.indexOf(32));
            File file = fc.getSelectedFile();
            String path = file.getName().toLowerCase();
            // The extension is added only when the lower-cased name lacks it, so "scan.PNG" with
            // format png keeps its name.
            if (!path.endsWith("." + format)) {
               file = new File(file.getAbsolutePath() + "." + format);
            }

            try {
               // Write failures are only logged, and the user gets no message.
               ImageFileWriter.write(image, format, file);
            } catch (Exception e) {
               ErrorLog.logException(e, "Failed to save image " + e.getMessage());
            }
         }

      });
      JPanel buttons = new JPanel();
      buttons.add(save);
      dialog.add(buttons, BorderLayout.SOUTH);
      dialog.setLocationRelativeTo(component);
      dialog.setResizable(true);
      dialog.pack();
      dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      dialog.setVisible(true);
   }

   private static BufferedImage loadImage(FontSource pdfData, String resourceName) {
      try {
         PdfObject xobj = new PdfNamedObject(resourceName);
         pdfData.readObject(xobj);
         // Settings and target are set on the decoder before the stream is read and decoded.
         ImageDecoder decodeColorData = new ImageDecoder(1, pdfData, null, null, new FontResources(), new ObjectCache(), null);
         decodeColorData.setImageSettings(new ImageSettings());
         decodeColorData.setImageTarget(new ImageTarget());
         byte[] objData = pdfData.readStream(xobj, false, true, false, false, false,
                 xobj.getCacheName(pdfData.getImageCache()));
         return decodeColorData.decode(xobj, null, objData, null);
      } catch (Exception e) {
         ErrorLog.logException(e, "Exception thrown whilst processing XObject");
         return null;
      }
   }
}
