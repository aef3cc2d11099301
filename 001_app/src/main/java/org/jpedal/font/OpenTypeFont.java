/*
 * Loads an OpenType font supplied as a CID composite font. loadFont reads CID data and the font
 * descriptor, taking the bounding box from the descriptor when it has one. On a render call it
 * builds an inner EmbeddedTrueTypeFont with the same source, hinting flag and cache setting, and
 * that font loads the glyph data in fontFile. Once the inner font exists, getCacheEntry returns
 * its cache entry instead of this font's own.
 */
package org.jpedal.font;

import org.jpedal.codec.FontSource;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.font.glyph.FontCacheEntry;
import org.jpedal.font.cache.OpenTypeCacheEntry;

public final class OpenTypeFont extends CompositeFont
{

    private EmbeddedTrueTypeFont embeddedFont;

    private final boolean cacheEnabled;

    public OpenTypeFont(final FontSource fontSrc,String glyfData, boolean cacheEnabled) {
        
    	// This entry is built with true whatever cacheEnabled is; the flag is kept only for the
    	// inner font.
    	cacheEntry = new OpenTypeCacheEntry(true);
    	
    	this.isOpenType = true;
        this.isEmbedded = true;
        this.useHinting=true;
        
        //copy 
        this.setSource(fontSrc);
        this.source=fontSrc;
        this.cacheEnabled=cacheEnabled;
        this.fontFile=glyfData;
        
    }

    /**
     * init and read font
     */
    @Override
    public final void loadFont(final PdfObject fontObj, final String name, final boolean renderPage)
    {

        this.fontType = -1684566726;
        baseFontName = name;

        final PdfObject DescendentFonts = fontObj.getDictionary(-1547306032);
        final PdfObject fontDescriptor = DescendentFonts.getDictionary(-1044665361);

        readCIDFont(fontObj, DescendentFonts);

        if (fontDescriptor != null) {
            // fontBBox is replaced only when the descriptor holds this array; otherwise the
            // existing box stays.
            float[] newmediaBox = fontDescriptor.getFloatArray(676429196);

            if (newmediaBox != null)
                fontBBox = newmediaBox;

            readDescriptor(fontDescriptor);
        }
        
        if(renderPage && !fontLoaded && this.fontFile!=null){
            this.embeddedFontUsed=true;
            embeddedFont=new EmbeddedTrueTypeFont(source,useHinting,cacheEnabled);
            embeddedFont.loadFontFile(fontFile);
            
            //flag used - may not actually use
            fontLoaded = true;
            
            cacheEntry.setEmbedded(true);
        }
        
        if (renderPage)
            registerSubtype(cacheEntry.subtype, 1);
    }

    @Override
    public final FontCacheEntry getCacheEntry()
    {
        if (embeddedFont != null)
            return embeddedFont.getCacheEntry();
        else
            return cacheEntry;
    }
}
