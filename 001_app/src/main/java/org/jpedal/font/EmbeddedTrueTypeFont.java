/*
 * Sets up an embedded TrueType font from a PDF composite font object. Each constructor records the
 * font source, a fresh cache entry and the hinting flag, and the first also keeps glyph data in
 * fontFile. loadFont then reads CID data from the descendant font and decodes the descriptor's
 * font stream through the source into font bytes. When a page is being rendered, it loads fontFile
 * once and marks the font and its cache entry as embedded.
 */
package org.jpedal.font;

import org.jpedal.codec.FontSource;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.font.glyph.FontCacheEntry;

/**
 * Decode a TrueType embedded Font
 */
public final class EmbeddedTrueTypeFont extends TrueTypeFont  {

	public EmbeddedTrueTypeFont(final FontSource fontSrc,String glyfData, boolean cacheEnabled) {

		this.isEmbedded = true;
        this.useHinting=true;
        
        cacheEntry=new FontCacheEntry(cacheEnabled);

		//copy 
        this.setSource(fontSrc);
		this.fontFile=glyfData;
    }
    
    /**
     * Unlike the first constructor, this one takes the hinting flag from the caller and leaves
     * fontFile unset.
     */
    public EmbeddedTrueTypeFont(final FontSource fontSrc,boolean useHinting, boolean cacheEnabled) {

		this.isEmbedded = true;
        this.useHinting=useHinting;
        
        cacheEntry=new FontCacheEntry(cacheEnabled);
                     
        //copy 
        this.setSource(fontSrc);
    }

 
    /**
     * init and read font.
     *  @param fontObj the font object
     *  @param name the name
     *  @param renderPage
     */
    @Override
    public final void loadFont(final PdfObject fontObj, final String name, final boolean renderPage){
      
        this.fontType = -1684566724;

       this.baseFontName = name;

        PdfObject descendentFonts=fontObj.getDictionary(-1547306032);
        PdfObject fontDescriptor=descendentFonts.getDictionary(-1044665361);

        this.readCIDFont(fontObj,descendentFonts);
        
        if (fontDescriptor != null) {

            final PdfObject fontData = getFontData(fontDescriptor);

            if (fontData != null) {

                // The source's stream key picks the dictionary inside the font stream that is
                // handed to readStream along with the stream itself.
                final int fontFormat=source.getStreamKey();

                //decode font data
                final byte[] data =source.readStream(fontData, true, true, false, false, false, fontData.getDictionary(fontFormat));

                if (data != null)
                    this.initFontBytes(data,null);
                
                
            }

        }

        // fontLoaded stops the glyph data from being loaded again on later render calls; without
        // fontFile this step is skipped.
        if(renderPage && !fontLoaded && this.fontFile!=null){

            this.loadFontFile(fontFile);
            
            //flag used - may not actually use
            this.embeddedFontUsed=true;
            fontLoaded = true;
            
            cacheEntry.setEmbedded(true);
        }
        
        if (renderPage)
            registerSubtype(this.getSubtype(), 1);
    }
}
