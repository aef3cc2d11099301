package org.jpedal.tagged;

import java.util.HashMap;
import java.util.Map;

import org.jpedal.clip.RenderTarget;
import org.jpedal.codec.FontSource;
import org.jpedal.objects.TextMatrix;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.parser.RenderState;
import org.jpedal.utils.BooleanPair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**base class to allow us to write out values to Map and to Dom object*/
public class TagBuilder {

    RenderTarget logger;

    private final boolean domMode;

    private StringBuilder textBuffer;
    private String currentTag;
    int depth;

    private Document document;

    private Element currentElement;

    /**
     * Items are keyed by depth as a String, e.g. "2". Both modes look them up this way.
     */
    final Map pendingItems;

    private final Map tagNames;

    /**
     * Maps an Integer depth to a tag name, or to the item's level as a String when it has one.
     */
    private final Map tagByDepth;

    private Map outputMap;

    private boolean tagOpen;

    boolean skipFirstReset;

    //level of last tag we passed
    private int openLevel=-1;

    /**
     * values are written to a Map if one is passed, otherwise to a Document
     * @param originalIn
     */
    public TagBuilder(final Object originalIn) {

        // A Map selects map output. Anything else must be a Document, or the cast fails.
        if(originalIn instanceof Map<?,?>) {
            domMode =false;
            outputMap = (Map)originalIn;
        }else {
            domMode =true;
            document = (Document)originalIn;

            // Every tag element is created below this single root.
            currentElement = document.createElement("TaggedPDF-doc");
            document.appendChild(currentElement);
        }
        tagNames = new HashMap<>();
        depth=0;
        textBuffer=new StringBuilder();
        currentTag ="";

        tagByDepth = new HashMap<>();
        pendingItems = new HashMap<>();
    }

    /**the PdfObject for the current tag*/
    public void pushItem(final PdfObject data){

        //reset if not resetting correctly
        if(depth==0){
            //reset StringBuilder for next block
            textBuffer=new StringBuilder();
        }

        // Depth is raised before storing, so the first item sits at depth 1.
        depth++;

        if(domMode){
            // In DOM mode the level is cleared, so tagByDepth keeps tag names rather than levels.
            data.setInt(487790868, -1);
        }

        final int level=data.getInt(487790868);
        if(level!=-1)
            tagByDepth.put(depth, String.valueOf(level));

        pendingItems.put(String.valueOf(depth), data);

    }

    public void openTag(final String tagName) {
        final String tag=pushTag(tagName);

        if(domMode){
            //create a new element for each opened tag
            if(tag!=null){
                // Each open adds a new child, so repeated tags become siblings.
                final Element element=document.createElement(tag);
                currentElement.appendChild(element);

                currentElement=element;
            }
        }
    }

    /**
     * Strips a leading '/' and records the name under the new depth. For example, "/P" at depth 0
     * is stored as "P" at depth 1, and also in tagNames under depth 0.
     */
    final String pushTag(final String tagName) {
        String tag=tagName;

        if(tag.startsWith("/")) {
            tag = tag.substring(1);
        }

        // TagWriter sets skipFirstReset so that text gathered before the first tag survives.
        if(depth==0 && !skipFirstReset){
            //reset StringBuilder for next block
            textBuffer=new StringBuilder();
        }

        tagNames.put(depth,tag );
        depth++;

        tagByDepth.put(depth,tag );

        return tag;
    }

    public void closeTag() {

        updateCurrentTag();

        if(domMode){
            // The lookup uses currentTag, which is a tag name or a depth string, so only items
            // stored under that key are found.
            final Object data=pendingItems.get(currentTag); // we have attributedata

            final boolean isEmpty=data==null;

            if(isEmpty) {
                if (currentTag != null) {

                    final Document doc = document;

                    String text=textBuffer.toString();

                    //remove escaping backslashes
                    final StringBuilder unescaped=new StringBuilder(text);
                    int length=unescaped.length();
                    char lastChar=' ';
                    // A backslash is dropped unless the previous character was one, so a doubled
                    // backslash leaves one.
                    for(int i=0;i<length;i++){
                        final char ch=unescaped.charAt(i);
                        if(ch=='\\' && lastChar!='\\'){
                            unescaped.deleteCharAt(i);
                            length--;
                        }
                        lastChar=ch;
                    }
                    text=unescaped.toString();

                    final Text textNode = doc.createTextNode(text);
                    currentElement.appendChild(textNode);
                    //close tag
                    final Node node=currentElement.getParentNode();
                    if(node instanceof Element)
                        currentElement=(Element) node;

                }
            }else{
                //we have attributes so add content at that level inside a p element
                final Element elementText = document.createElement("p");

                // Items with attributes leave currentElement unchanged; their text goes into a new
                // p child.
                currentElement.appendChild(elementText);

                elementText.appendChild(document.createTextNode(textBuffer.toString()));

            }

            //new block for next tag
            textBuffer=new StringBuilder();

        }else{
            //build a space separated block of word or glyphs for this block/para
            final String text=textBuffer.toString();

            //for first object in tag, see if we have any attributes to place on tag
            final Object data= pendingItems.get(String.valueOf(depth));

            // -1 means no level, so the text stays in the buffer and is joined with the next
            // block.
            int newLevel=-1;
            if(data!=null) {
                newLevel = ((PdfObject) data).getInt(487790868);
            }

            //move to next block
            if(newLevel!=-1) {
                openLevel = newLevel;
                // Later text for the same level replaces earlier text in the map.
                outputMap.put(String.valueOf(openLevel),text);
                //new block for next tag
                textBuffer=new StringBuilder();
            }

            //clear item for this depth when finished
            pendingItems.remove(String.valueOf(depth));
        }

        // Depth never goes below 0, even if closes outnumber opens.
        if(depth>0) {
            depth--;
        }

    }

    /**
     * Closes the tag, then sets the end of the source's entry for the last level written, if such
     * an entry exists.
     */
    public final void finishTag(final FontSource source, final RenderState state, final int index) {
        closeTag();

        final int id=state.getOffset();

        final BooleanPair openTag=source.getTagEntry(id, openLevel);

        if(openTag!=null)
            source.setTagEntry(id, openLevel, (Integer) openTag.getFirst(), (index -3), (TextMatrix) openTag.getSecond());
    }

    final void updateCurrentTag() {
        tagOpen =true;
        // Falls back to the depth string, the same key form that pendingItems uses.
        currentTag = (String) tagByDepth.get(depth);

        //if no value, just use level
        if(currentTag==null)
            currentTag=String.valueOf(depth);

    }

    /**
     * join to build full sentence more easily
     * @param newText
     */
    public final void appendText(final StringBuilder newText){
        // An empty buffer is replaced by the caller's builder itself, so later appends change that
        // object. Only the first piece loses a leading space.
        if(textBuffer.isEmpty()){
            textBuffer=newText;

            //remove leading space
            if(!textBuffer.isEmpty() && textBuffer.charAt(0)==' '){
                textBuffer.deleteCharAt(0);
            }

        }else{
            textBuffer.append(newText);
        }
    }

    /**true if in an open tag*/
    public final boolean isTagOpen(){
        // Any close sets this, and nothing here clears it.
        return tagOpen;
    }


}
