/*
 * Swing file-chooser filters that accept directories and files whose lowercased names end with one
 * of a set of extensions. PDF is a ready-made filter for pdf files. FILTERS holds one filter per
 * extension group returned by ImageFormats. Each of those is described by its first extension in
 * upper case, followed by all of its extensions as a wildcard list.
 */
package org.jpedal.ui.swing.filters;

import image.decode.ImageFormats;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public final class PdfFileFilter extends FileFilter {

    private String description;

    private final int count;
    
    private final String[] extensions;
    
    public final static PdfFileFilter PDF = new PdfFileFilter(new String[]{"pdf"}, "PDF (*.pdf)");
    
    public final static PdfFileFilter[] FILTERS;

    static {
        // created but not stored
        new PdfFileFilter(new String[]{"fdf"}, "FDF (*.fdf)");

        String[][] formats = ImageFormats.getSupportedExtensions();
        FILTERS = new PdfFileFilter[formats.length];
        
        StringBuilder filterString;
        for (int i = 0; i != formats.length; i++) {
            String[] ext = formats[i];
            
            filterString = new StringBuilder();
            // For a group {"jpg","jpeg"} the description becomes "JPG (*.jpg;*.jpeg)".
            filterString.append(ext[0].toUpperCase());
            filterString.append(" (*.").append(ext[0]);
            
            for (int i2 = 1; i2 != ext.length; i2++) {
                filterString.append(";*.").append(ext[i2]);
            }
            
            filterString.append(')');
            FILTERS[i] = new PdfFileFilter(ext, filterString.toString());
        }
    }

    @Override
    final public String getDescription() {
        return description;
    }

    private PdfFileFilter(final String[] exts, final String description) {
        // Extensions are stored lowercased so that accept can compare them with the lowercased
        // file name.
        count = exts.length;
        extensions = new String[count];
        
        for (int i = 0; i < count; i++) {
            extensions[i] = exts[i].toLowerCase();
            this.description = description;
        }
    }

    /**
     * accepts directories and files ending in one of the extensions
     */
    @Override
    final public boolean accept(final File file) {
        final boolean allow;

        // Directories always pass so the chooser can still open them.
        if (file.isDirectory()) {
            allow = true;
        } else {
            allow = false;
            
            //get extension
            final String extension = file.getName().toLowerCase();
            
            for (int i = 0; i < count; i++) {
                // Matching is by suffix after lowercasing both sides, so "Report.PDF" is accepted
                // by the pdf filter.
                if (extension.endsWith(extensions[i])) {
                    return true;
                }
            }
        }
        return allow;
    }
}
