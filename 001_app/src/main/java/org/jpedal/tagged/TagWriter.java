package org.jpedal.tagged;

import java.util.Objects;

import org.jpedal.clip.RenderTarget;
import org.jpedal.objects.data.EmptyTagData;
import org.jpedal.pdf.objects.PdfObject;

/**
 * Builds the same Map or Document output and also reports each item's level to the logger, as an
 * opening value and as a closing value.
 */
public final class TagWriter extends TagBuilder {
    public TagWriter(final Object originalIn, final RenderTarget logger) {
        super(originalIn);
        this.logger = logger;
        // Keeps the text buffer from being cleared when a tag opens at depth 0.
        skipFirstReset=true;
    }

    @Override
    public final void pushItem(final PdfObject data) {
        // The super call runs first. In DOM mode it sets the item's level to -1, so the logger
        // then receives -1.
        super.pushItem(data);
        
        if(data !=null){
            writeLevel(data,true);
        }
    }

    /**passes the level of the item to the logger as an opening or closing value*/
    private void writeLevel(final PdfObject data, final boolean isOpen) {
        int level=data.getInt(487790868);
        if(isOpen) {
            logger.setProperty(40, String.valueOf(level));
        } else {
            logger.setProperty(42, String.valueOf(level));
        }
    }

    @Override
    public final void openTag(final String tagName) {
        pushTag(tagName);

        // pushTag has already raised depth, so this finds the item pushed at the new depth.
        final Object data=pendingItems.get(String.valueOf(depth));
        if(data !=null){
            writeLevel((PdfObject) data,true);
        }
    }

    @Override
    public final void closeTag() {
        final Object data=pendingItems.get(String.valueOf(depth)); // we have attributedata

        // With no item, an EmptyTagData is still passed so a closing value is sent.
        writeLevel(Objects.requireNonNullElseGet((PdfObject) data, () -> new EmptyTagData("")),false);

        // The base version then writes the text and updates depth and pendingItems.
        super.closeTag();
    }

}
