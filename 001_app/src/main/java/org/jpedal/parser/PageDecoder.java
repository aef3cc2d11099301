/*
 * Decodes a PDF page content stream. decodePage picks the raw bytes, runs decodeStream on them,
 * and returns glyph metrics. decodeStream tokenizes the bytes with ContentParser and sends each
 * completed operator, by group, to text, colour, path, graphics-state, shading, image/XObject or
 * glyph-metric handling. The current state lives in textMatrix, which is shared with TextDecoder,
 * the AbstractImageWriter helpers, the image processors and renderTarget. Tables such as
 * fillColors, stringTable and displayBounds collect results that getProperty returns. Callers
 * configure an instance first through setProperty, setRenderFlags, setIntValue and setPageIndex,
 * and read outcomes afterwards through queryFlag and getProperty.
 */
package org.jpedal.parser;

import app.image.AbstractImageWriter;
import app.image.codec2.BmpSettings;
import app.image.format.option.EncoderParams;
import app.sound.synth.ClipPath;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;

import org.jpedal.codec.FontResources;
import org.jpedal.codec.FontSource;
import org.jpedal.codec.DecoderBase;
import org.jpedal.codec.ProgressValue;
import org.jpedal.codec.TextCollector;
import org.jpedal.color.PdfPaint;
import org.jpedal.config.Settings;
import org.jpedal.store.DecodeObserver;
import org.jpedal.errors.PdfException;
import org.jpedal.font.FontBase;
import org.jpedal.font.GlyphNameTable;
import org.jpedal.font.glyph.GlyphMetrics;
import org.jpedal.model.MarkupConstants;
import org.jpedal.model.ObjectCache;
import org.jpedal.pdf.PageOffsets;
import org.jpedal.model.PathData;
import org.jpedal.model.PathDataImpl;
import org.jpedal.o.c.mask.MaskRenderer;
import org.jpedal.objects.TextMatrix;
import org.jpedal.model.TransformState;
import org.jpedal.model.filter.DecodeFilter;
import org.jpedal.model.pdf.GraphicsStateObject;
import org.jpedal.pdf.objects.PdfNamedObject;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.model.pdf.PropertyObject;
import org.jpedal.tagged.TagBuilder;
import org.jpedal.tagged.TagWriter;
import org.jpedal.image.ImageXObject;
import org.jpedal.parser.image.DownsampleProcessor;
import org.jpedal.parser.image.ImageProcessor;
import org.jpedal.parser.image.StandardImageProcessor;
import org.jpedal.parser.operators.ObjectOperators;
import org.jpedal.parser.text.TextDecoder;
import org.jpedal.parser.text.ParseUtil;
import org.jpedal.utils.ErrorLog;
import org.jpedal.util.store.DisplayBounds;
import org.jpedal.util.store.StringTable;
import org.jpedal.util.store.values.ColorTable;

/**
 * Extends ContentBase, which supplies renderState, renderTarget, textMatrix, graphicsStack and the
 * image and page settings used throughout decodeStream. One instance keeps state across calls, so
 * per-page fields are reset at the start of decodePage and decodeStream, while others carry over.
 */
public class PageDecoder extends ContentBase {
   
   /**
    * Marked-content tag collector, null until setProperty(-5) builds it. The BDC, BMC, EMC and DP
    * branches all check it, so tag output is skipped when it was never set.
    */
   private TagBuilder openContent;
   /**
    * Stream offset recorded by the first code of the image group and reset to 0 for each
    * decodeStream call. It is passed to processInlineImage as the start position of the inline
    * image.
    */
   private int markPosition;
   /**
    * Counts path-group operators within one decodeStream call, including construction and state
    * ones such as w or d, not only painted shapes. It is compared against maxShapeCount.
    */
   private int shapeCount;
   
   /**
    * Set by setPageIndex. Zero enables the page-offset step in the n branch, values above 100 turn
    * on the repeated-Do guard, and values above 0 prefix image file names.
    */
   int pageIndex;
   
   /**
    * Holds resources read by drawObject, which decodeStream looks up by name (XObjects, graphics
    * states). Its font, image, form and pattern stream maps are cleared after each page unless
    * streams are being stored.
    */
   StreamViewer streamViewer;
   PageOffsets pageOffsets;
   /**
    * Collects errors. Defaults to a TextCollector in init and can be replaced with
    * setProperty(31); queryFlag(1) reports whether it holds any.
    */
   DecodeObserver decodeObserver;
   FontSource fontSource;
   /**
    * When set, decodePage uses this very object as textMatrix, so state changes made while
    * decoding the page land on it.
    */
   TextMatrix defaultMatrix;
   /**
    * When non-null, decodePage decodes these bytes instead of reading the contents object, unless
    * that object lacks its key array.
    */
   byte[] streamBytes;
   
   /**
    * Optional filter copied into renderState for each page. A form or image from Do is drawn only
    * when the filter is null or accepts the object.
    */
   private DecodeFilter decodeFilter;
   /**
    * Set from TextDecoder.isFinished at the end of each decodeStream and reported by
    * queryFlag(32).
    */
   private boolean decodeFinished;
   
   /**
    * The same table objects declared here are handed to every TextDecoder built in decodeStream
    * and returned by getProperty, so callers read what text decoding stored in them.
    */
   private DisplayBounds displayBounds = new DisplayBounds();
   
   private StringTable stringTable = new StringTable();
   
   private ColorTable fillColors = new ColorTable();
   private ColorTable strokeColors = new ColorTable();
   
   
   private StringTable labelTable = new StringTable();
   
   /**
    * Copied from the d0/d1 result by decodePage. It keeps its previous value on pages without
    * those operators.
    */
   public boolean flagged=false;
   
   /**
    * Reset per page and incremented after every image-branch command, even when nothing was
    * processed. It is passed to each new image processor.
    */
   int imageCount;
   
   // hold stream text value
   private String resultText = "";
   
   /**
    * Offset of the last form drawn by Do, reset to -1 in decodePage. With pageIndex above 100, a
    * Do at that same offset is not drawn again.
    */
   private int lastPosition = -1;
   
   /**
    * Created by the first d0/d1 operator. decodePage copies its first and second values into
    * GlyphMetrics and then drops it.
    */
   private ObjectTreeModel pendingTree;
   /**
    * True in print mode with printType bit 0x10. Path painting operators are then skipped, while
    * path construction still runs.
    */
   private boolean suppressDraw;
   
   /**
    * When true, Tr operators are ignored entirely, so the text render mode keeps its current
    * value.
    */
   public boolean inhibitMarks;
   
   /**
    * True after a text-showing operator, and false after ET, T*, TD, Td, Tm and cm and during the
    * line move in ' and ". Tj and TJ pass it to decodeText.
    */
   private boolean inText;
   
   /**
    * Derived from renderMask bit 0x40 in setRenderFlags. When true, setProperty(-18) also flushes
    * markup.
    */
   private boolean cacheEnabled;
   /**
    * drawEnabled and printEnabled gate text commands and d0/d1. With both false and no XML output,
    * those commands are skipped. Drawing stays enabled until setRenderFlags runs.
    */
   private boolean drawEnabled = true;
   private boolean printEnabled;
   
   /**
    * Incremented once per completed command in reportTokenCount and not reset anywhere here, so it
    * counts across all streams decoded by this instance. It is passed to nextToken, fillPath and
    * processInlineImage.
    */
   private int tokenCount;
   
   /**
    * Name reported by the last image processor. It is reset to null per page and passed into the
    * next processor.
    */
   String lastImageName;
   
   /**
    * Resource handler over fontSource. drawObject resets it for inline images, FontLoader receives
    * it, and queryFlag and getProperty read its state.
    */
   private ResourceHandler pageState;

   /**
    * Set by setTextFlag and passed to TextDecoder only by the non-text-only constructor.
    */
   private boolean forceFlag;

   /**
    * Updated only for top-level, non-nested decoding: 0 at the start, up to 90 while scanning, and
    * 100 at the end.
    */
   private ProgressValue progress;
   
   /**
    * Returned by getProperty(-19). resetState clears its fields without replacing it.
    */
   private MarkupConstants markup = new MarkupConstants();
   
   /**hold a potentail cacheed objects*/
   final ObjectCache objectCache = new ObjectCache();

   static String defaultText="";
    
   /**allow user to specify if they wish to continue ignoring any errors in content stream*/
   private boolean continueOnError=true;
   
   /**
    * Font used by the text-showing commands. updateFont creates it lazily and reloadFont replaces
    * it whenever a load succeeds; it is not cleared between pages.
    */
   private FontBase fontBase;
   
   FontResources fontResources;
   
   /**
    * Prefix for image file names on pages above index 0. For example, prefix doc, page 3 and name
    * Im1 give doc_3_Im1.
    */
   String pagePrefix="";
   
   public static boolean verbose;
   
   /**
    * Read from the system property at class load; -1 when the property is absent. Because the
    * limit applies only when the value is above 0, a value of 0 or below means no limit.
    */
   private static int maxShapeCount;
   
   /**
    * Any value of the testsDisableImages property stops shading commands from being drawn.
    */
   private String disableImages;
   
   /**
    * Encoder parameters handed to every image processor; setEncoderParams replaces this default.
    */
   private EncoderParams encoderParams = new DefaultEncoderParams(this);

   /**
    * Copied into renderState.setPrinted before each image command.
    */
   boolean printMode;

   static{
       // Runs once when the class loads. A non-numeric maxShapeCount property throws here, so the
       // class fails to initialise and no decoder can be created.
       Settings.configure(null);

       String shapeSize;
       if((shapeSize=System.getProperty("org.jpedal.maxShapeCount"))!=null){
           try{
               maxShapeCount=Integer.parseInt(shapeSize);
           }catch(Exception e){
               throw new RuntimeException("Your setting ("+shapeSize+")for org.jpedal.maxShapeCount is not a valid number "+e);
           }
       }else{
           maxShapeCount=-1;
       }
   }
    
   /**
    * Leaves decodeFilter null; init creates the objects every decoder starts with.
    */
   public PageDecoder(FontSource fontSource){
       init(fontSource);
   }
   
   /**
    * A null filter leaves decodeFilter unset, the same as the one-argument constructor.
    */
   public PageDecoder(FontSource fontSource, DecodeFilter decodeFilter) {
       
       if(decodeFilter!=null)
    	   this.decodeFilter=decodeFilter;
       
       init(fontSource);
       
   }
   
   /**
    * Creates fresh per-instance helpers: a stream viewer, text state, a TextCollector observer,
    * page offsets and a ResourceHandler over fontSource. GlyphNameTable is initialised for 1 and
    * then 0 before any font mapping is looked up.
    */
   private void init(FontSource fontSource){
      
      streamViewer =new StreamViewer();
      this.textMatrix =new TextMatrix();
      
      decodeObserver = new TextCollector();
      pageOffsets = new PageOffsets();
      GlyphNameTable.init(1);
      GlyphNameTable.init(0);

      this.fontSource=fontSource;
      
      pageState = new ResourceHandler(fontSource);

      disableImages=System.getProperty("testsDisableImages");
   }
   
   /**
    * Resets per-page state, chooses the content bytes, decodes them, and returns glyph metrics
    * gathered from any d0/d1 operator. Any Error, including an OutOfMemoryError raised outside the
    * per-command handler, is logged, reported to decodeObserver and turned into a null return, so
    * callers must handle null. Exceptions are not caught here.
    */
   public final GlyphMetrics decodePage(final PdfObject contentsObj){
       
       try {
           
           // Requires setProperty(-8) to have supplied fontResources first. Otherwise this throws
           // a NullPointerException, which the Error handler below does not catch.
           fontResources.clear();
           
           // queryFlag(2) reports decodeStarted. Clearing limitExceeded makes queryFlag(64)
           // reflect only this page.
           renderState.decodeStarted = true;
           renderState.limitExceeded=false;
           
           imageCount=0;
           
           renderState.decodeFilter=this.decodeFilter;
           
           lastImageName=null;
           
           //reset for new page
           if(!renderState.isNested() && progress!=null)
               progress.percentage =0f;
           
           // defaultMatrix is assigned by reference, not copied. Without it, text starts from a
           // fresh matrix at the origin.
           if((defaultMatrix!=null)){//set default start pos
               textMatrix =defaultMatrix;
           }else{
               textMatrix = new TextMatrix(0,0);
           }
           
           // When rendering, sends the reset state to the render target along with the crop box of
           // the page at renderState's offset, as a Rectangle of x, y, width and height.
           if(renderState.isRendering()){
               //fix to reset on new pages
               renderTarget.updateGraphicsState(textMatrix, null, false);
               
               int pageNum=renderState.getOffset();
               int cw=pageOffsets.getCropBoxX(pageNum);
               int ch=pageOffsets.getCropBoxY(pageNum);
               int cpw=pageOffsets.getCropBoxWidth(pageNum);
               int cph=pageOffsets.getCropBoxHeight(pageNum);
               renderTarget.setProperty(41, new Rectangle(cw,ch,cpw,cph));
               
           }
           // The source is chosen in this order. A contents object without the key array is read
           // directly with readStream. Otherwise preset streamBytes win. Otherwise the object's
           // content is read through the object reader. With neither a contents object nor
           // streamBytes, stream stays null and nothing is decoded.
           byte[] stream=null;
           
           //get raw stream data
           byte[][] object = null;
           if(contentsObj!=null){
               object = contentsObj.getKeyArray(1216184967);
               // The contents object's isRecoverable result decides, for this whole page, whether
               // a failing command stops the command loop.
               continueOnError=contentsObj.isRecoverable();
           }
           
           //slight clunky workaround to get content if corrupted stream
           if((contentsObj!=null) && (object==null)){
               stream=fontSource.readStream(contentsObj,true,true,false,false, false, contentsObj.getCacheName(fontSource.getObjectReader()));
           }else if(streamBytes!=null){
               stream=streamBytes;
           }else if(contentsObj!=null){
               //if object stream
               stream=fontSource.getObjectReader().readContent(contentsObj);
                             
           }
           
           // Resetting lastPosition before the top-level stream makes the repeated-Do guard start
           // fresh on each page. A missing or empty stream is skipped; decodeStream needs a
           // non-null array because it reads its length.
           lastPosition=-1;
           if (stream != null && stream.length > 0) {
               decodeStream(stream, false, false);

           }
           //clear temp viewers if not needed
           if(!renderState.isStoringStreams()){
               streamViewer.fontStreams.clear();
               streamViewer.imageStreams.clear();
               streamViewer.formStreams.clear();
               streamViewer.patternStreams.clear();
           }
           
           // Without d0/d1 operators the metrics keep their defaults and flagged keeps its old
           // value. Clearing pendingTree stops values leaking into the next page.
           GlyphMetrics gcs = new GlyphMetrics();
           if(pendingTree!=null){
               gcs.width=pendingTree.first;
               gcs.height=pendingTree.second;
               this.flagged=pendingTree.flagged;
               
               pendingTree=null;
           }
           
           return gcs;
       } catch (Error e) {
           ErrorLog.log("Error " + e);
           decodeObserver.addError("Problem decoding page " + e);
           return null;
       }
     
   }
   

   /**
    * Stores configuration objects by integer key; unlisted keys are ignored without error. Values
    * are cast without checks, so a value of the wrong type throws ClassCastException, while null
    * is stored as is.
    */
   public void setProperty(int property, Object value) {
	   switch (property) {
       case -4:
           decodeFilter=(DecodeFilter)value;
           break;

       case 31://custom values for DecodeObserver
           decodeObserver=(DecodeObserver) value;
           break;

       case 12:
           renderState.setCodec((ClipPath)value);
           break;
       case 13:
           renderState.setMask((ClipPath)value);
           break;

       case -18:
           pageOffsets=(PageOffsets) value;
           // When caching is on (renderMask bit 0x40), replacing the page offsets also flushes the
           // markup collected so far.
           if(cacheEnabled)
               markup.flush();

           break;

       case -9:
           renderState.setSourcePath((String)value);
           break;

       case -8:
           this.fontResources=(FontResources) value;
           break;

       case -7:
           this.renderState.reset();
           break;

       // Builds the tag collector: a TagWriter that writes through renderTarget in tagged mode,
       // otherwise a TagBuilder over the value. Either one is also given to renderState, and a
       // later call replaces the earlier collector.
       case -5:
           if(taggedMode)
               this.openContent=new TagWriter(value, renderTarget);
           else
               this.openContent=new TagBuilder(value);

           renderState.setPaint(this.openContent);
           break;

       case - 3:
           progress= (ProgressValue) value;
           break;

   }

   }

   /**
    * Sets the colour sources on whichever textMatrix is current at call time. decodePage and q/Q
    * replace textMatrix, so the call order relative to decoding decides which state object
    * receives them.
    */
   public final void setColorSources(final PdfPaint fill,final PdfPaint strok ){
	   
	   this.textMatrix.fillColor.setSource(fill);
	   this.textMatrix.strokeColor.setSource(strok);
	   
   }
   
   /**
    * Returns the object stored under the key, or null for any unlisted key. The tables and objects
    * returned are the live instances used during decoding, not copies.
    */
   public final Object getProperty(int property){
       
       Object value=null;
       switch(property)
       {
           case -19:
        	   value=markup;
        	   
        	   boolean redrawEnabled = renderSettings.redrawEnabled;
        	   
           	break;
           	
           case -20:
               value=objectCache;
           break;

           case -21: // color table
        	   value=fillColors;
           break;

           case 22:
        	   value=displayBounds;
           break;

           case 25:
        	   value=labelTable;

           break;

           case 24:
        	   value=strokeColors;
           break;

           case 1:
               value=this.streamViewer.getValue(1);
           break;
          
           case 4:
               value=pageState.getResources();
           break;

           case 1026635598:

               value=this.lastImageName;

           break;

           case 23:
               value= renderTarget;
           break;

           case 26:
               value = stringTable;
           break;

           case 373243460:

               value=pageState.getResourceNames();
           break;
       }

       return value;
   }
   
   /**
    * Resolves pdfObject through fontSource, then loads its resources into streamViewer so that
    * later name lookups in decodeStream (XObjects, graphics states) can find them. For inline
    * images pageState is reset first.
    */
   public final void drawObject(final PdfObject pdfObject, final boolean isInlineImage) {

       if(isInlineImage)
           pageState.reset();
       
       this.fontSource.resolveObject(pdfObject);
       
       streamViewer.readResources( pdfObject, isInlineImage, fontSource.getObjectReader());
   }
   
   /**
    * Walks streamData command by command and returns the last decoded text when returnText is
    * true, otherwise an empty string. isXML suppresses colour, path, shading and image handling
    * and lifts the print/draw gate on text and d0/d1. An empty array returns null and a null array
    * throws NullPointerException. Each command runs in its own try block, so a failing command is
    * logged and skipped unless continueOnError is false.
    */
   public final String decodeStream(final byte[] streamData,final boolean returnText, final boolean isXML) {

       if(streamData.length==0)//added as some corrupt data causes problems
           return null;
       
       // markPosition, shapeCount and the local PathData are all fresh for each call, so a path
       // under construction never spans two calls, nested or not.
       markPosition=0;

       final ContentParser currentParser = new ContentParser(streamData, decodeObserver);
       
       int streamSize=streamData.length;
       
       int fromPos=0;
       
       // start of the operands of the current command
       int dataStart=0;
       
       shapeCount=0;

       final PathData pathData = new PathDataImpl();
           
       TextDecoder currentTextRenderer;
       // Text-only mode uses the constructor without markup and forceFlag, and skips setShowText;
       // the other mode turns on text output when returnText is set.
       if(this.renderState.isTextOnly())
       {
           currentTextRenderer=new TextDecoder(renderState, fillColors,
                   displayBounds, stringTable,
                   strokeColors, labelTable, renderTarget, decodeObserver);
       } else {
           currentTextRenderer=new TextDecoder(renderState, markup,
                   forceFlag, fillColors,
                   displayBounds, stringTable,
                   strokeColors, labelTable, renderTarget, decodeObserver);
           currentTextRenderer.setShowText(returnText);
       }

       currentTextRenderer.setPageMode(this.pageMode);

       // Nested calls leave the caller's progress untouched.
       if(progress!=null &&!renderState.isNested()){
           progress.percentage =0f;
           progress.setMessage("stream");
       }

       while (fromPos<streamSize) {

           // Integer arithmetic capped at 90 leaves room for the final 100. For example, fromPos
           // 500 of 1000 gives 45.
           if(progress!=null &&!renderState.isNested())
               progress.percentage =fromPos*90/streamSize;
      
           // nextToken reads from fromPos and returns where to continue. getLastOperator gives the
           // operator of the command just finished.
           fromPos=currentParser.nextToken(fromPos,tokenCount);

           final int typeToken = currentParser.getLastOperator();
               
           // a negative position marks a complete command ready to process
           if(fromPos<0){

               // Restores the real position. The current command's operands lie between dataStart
               // and fromPos.
               fromPos=-fromPos;

               try
               {
                   // group the operator (stored as its packed ASCII bytes) by kind
                   int currentCommandType;
                   // Unlisted operators fall to -1 and are skipped by the dispatch below, without
                   // counting as shapes.
                   switch(typeToken){
                       case 34:
                       case 39:
                       case 16980:
                       case 17488:
                       case 17748:
                       case 19792:
                       case 21546:
                       case 21572:
                       case 21578:
                       case 21580:
                       case 21603:
                       case 21604:
                       case 21606:
                       case 21610:
                       case 21613:
                       case 21618:
                       case 21619:
                       case 21623:
                       case 21626:
                       case 4342851:
                       case 4345155:
                       case 4541763:
                           currentCommandType=0;
                           break;
                       case 66:
                       case 70:
                       case 74:
                       case 77:
                       case 83:
                       case 87:
                       case 98:
                       case 99:
                       case 100:
                       case 102:
                       case 104:
                       case 105:
                       case 106:
                       case 108:
                       case 109:
                       case 110:
                       case 115:
                       case 118:
                       case 119:
                       case 121:
                       case 16938:
                       case 17962:
                       case 22314:
                       case 25130:
                       case 26154:
                       case 29285:
                           currentCommandType=2;
                           break;
                       case 71:
                       case 75:
                       case 103:
                       case 107:
                       case 17235:
                       case 21063:
                       case 21315:
                       case 25459:
                       case 29287:
                       case 29539:
                       case 5456718:
                       case 7562094:
                           currentCommandType=1;
                           break;
                       case 81:
                       case 113:
                       case 25453:
                       case 26483:
                           currentCommandType=4;
                           break;
                       case 16969:
                       case 17519:
                       case 17737:
                       case 18756:
                           currentCommandType=5;
                           break;
                       case 25648:
                       case 25649:
                           currentCommandType=6;
                           break;
                       case 29544:
                           currentCommandType=3;
                           break;
                       default:
                           currentCommandType=-1;
                           break;
                   }
                         
                   // Operand getters count back from the operator: index 0 is the last operand.
                   // For example, in '1 0 0 1 72 720 Tm', getFloat(0) is 720 and getFloat(5) is 1.
                   switch(currentCommandType){
                       
                       case 0: //text and marked content
                       {
                           // Outside full decode only BDC and EMC get through, so there BMC does
                           // not raise the nesting count while EMC still lowers it. When no XML is
                           // produced, every text command also needs printing or drawing enabled.
                           if((typeToken!=4541763 && typeToken!=4342851 && !renderState.isFullDecode()) || (!isXML && !printEnabled && !drawEnabled))
                               break;

                           // Lets the text decoder see the current state before any operator
                           // changes it.
                           currentTextRenderer.setGraphicsState(textMatrix);
                           final TransformState textState=textMatrix.getTransformState();

                           switch(typeToken){
                               case 34: // "
                               {
                                   updateFont(textState);
                                   final byte[] stream=currentParser.getData();
                                   // For ", getFloat(2) is the word spacing and getFloat(1) the
                                   // character spacing; both come before the string operand.
                                   textState.setCharacterSpacing(currentParser.getFloat(1));
                                   textState.setWordSpacing(currentParser.getFloat(2));
                                   ParseUtil.translateMatrix(0.0F, -textState.getLeading(), textState);
                                   inText=false;
                                   int start=dataStart;
                                   // move on to the start of the text
                                   for(; stream[start]!=40 && stream[start]!=60 && stream[start]!=91; start++){}
                                   resultText=currentTextRenderer.decodeText(textState, fontBase, stream, start, fromPos, false);
                                   inText=true;
                                   break;
                               }
                               case 39: // '
                                   updateFont(textState);
                                   ParseUtil.translateMatrix(0.0F, -textState.getLeading(), textState);
                                   // Cleared because the line move above starts a new line, then
                                   // set afterwards for a following Tj or TJ.
                                   inText=false;
                                   resultText=currentTextRenderer.decodeText(textState, fontBase, currentParser.getData(), dataStart, fromPos, inText);
                                   inText=true;
                                   break;
                               case 16980: // BT
                                   // Only when rendering is the render target told the text state
                                   // and render mode at the start of a text object.
                                   if(renderState.isRendering()){
                                       renderTarget.updateGraphicsState(textMatrix, null, true);
                                       renderTarget.setRenderMode(textMatrix.getTextRenderMode());
                                   }
                                   textState.reset();
                                   break;
                               case 17488: // DP
                                   // The property operand is parsed and resolved only when a tag
                                   // collector exists.
                                   if(openContent!=null){
                                       final PropertyObject properties=new PropertyObject(currentParser.getString(0, false));
                                       fontSource.resolveObject(properties);
                                   }
                                   break;
                               case 17748: // ET
                                   renderTarget.setProperty(18, null);
                                   // The clip render modes map to values with bit 8 set (Tr modes
                                   // 4 to 7 become 8 to 11 below). Text used for clipping
                                   // therefore updates renderTarget's graphics state at ET.
                                   if((textMatrix.getTextRenderMode() & 8)==8)
                                       renderTarget.updateGraphicsState(textMatrix, null, false);
                                   inText=false;
                                   break;
                               case 21546: // T*
                                   ParseUtil.translateMatrix(0.0F, -textState.getLeading(), textState);
                                   inText=false;
                                   break;
                               case 21572: // TD
                                   // The first argument is false for TD and true for Td.
                                   // getFloat(1) is the x offset and getFloat(0) the y offset.
                                   ParseUtil.applyTranslation(false, currentParser.getFloat(1), currentParser.getFloat(0), textState);
                                   inText=false;
                                   break;
                               case 21578: // TJ
                                   updateFont(textState);
                                   resultText=currentTextRenderer.decodeText(textState, fontBase, currentParser.getData(), dataStart, fromPos, inText);
                                   inText=true;
                                   break;
                               case 21580: // TL
                                   textState.setLeading(currentParser.getFloat(0));
                                   break;
                               case 21603: // Tc
                                   textState.setCharacterSpacing(currentParser.getFloat(0));
                                   break;
                               case 21604: // Td
                                   ParseUtil.applyTranslation(true, currentParser.getFloat(1), currentParser.getFloat(0), textState);
                                   inText=false;
                                   break;
                               case 21606: // Tf
                                   // Tf operands are name then size, so the size is index 0 and
                                   // the name index 1.
                                   textState.setFont(currentParser.getFloat(0), currentParser.getString(1, true));
                                   break;
                               case 21610: // Tj
                                   updateFont(textState);
                                   // A zero font size skips decoding, but the text still counts as
                                   // in progress.
                                   if(textState.getFontSize()!=0.0F)
                                       resultText=currentTextRenderer.decodeText(textState, fontBase, currentParser.getData(), dataStart, fromPos, inText);
                                   inText=true;
                                   break;
                               case 21613: // Tm
                                   // The six operands a b c d e f fill the first two columns, with
                                   // the translation in row 2. For example, '2 0 0 2 72 720 Tm'
                                   // puts 2 on the diagonal and 72, 720 in matrix[2].
                                   textState.matrix[0][0]=currentParser.getFloat(5);
                                   textState.matrix[0][1]=currentParser.getFloat(4);
                                   textState.matrix[0][2]=0.0F;
                                   textState.matrix[1][0]=currentParser.getFloat(3);
                                   textState.matrix[1][1]=currentParser.getFloat(2);
                                   textState.matrix[1][2]=0.0F;
                                   textState.matrix[2][0]=currentParser.getFloat(1);
                                   textState.matrix[2][1]=currentParser.getFloat(0);
                                   textState.matrix[2][2]=1.0F;
                                   textState.updateMatrix();
                                   inText=false;
                                   break;
                               case 21618: // Tr
                                   if(!inhibitMarks){
                                       // Maps the operator's mode to the value textMatrix and
                                       // renderTarget use: 0→2, 1→1, 2→3, 3→4, 4→10, 5→9, 6→11,
                                       // 7→8. Other values pass through unchanged, and only
                                       // top-level rendering forwards the result to renderTarget.
                                       final int mode=currentParser.getInt();
                                       int renderMode=mode;
                                       switch(mode){
                                           case 0:
                                               renderMode=2;
                                               break;
                                           case 1:
                                               renderMode=1;
                                               break;
                                           case 2:
                                               renderMode=3;
                                               break;
                                           case 3:
                                           {
                                               renderMode=4;
                                               boolean textDebug=TextDecoder.debug;
                                               break;
                                           }
                                           case 4:
                                               renderMode=10;
                                               break;
                                           case 5:
                                               renderMode=9;
                                               break;
                                           case 6:
                                               renderMode=11;
                                               break;
                                           case 7:
                                               renderMode=8;
                                               break;
                                           default:
                                               break;
                                       }
                                       textMatrix.setTextRenderMode(renderMode);
                                       if(renderState.isRendering() && !renderState.isNested())
                                           renderTarget.setRenderMode(renderMode);
                                   }
                                   break;
                               case 21619: // Ts
                                   textState.setRise(currentParser.getFloat(0));
                                   break;
                               case 21623: // Tw
                                   textState.setWordSpacing(currentParser.getFloat(0));
                                   break;
                               case 21626: // Tz
                                   // Converts a percentage to a factor; for example, 50 Tz gives
                                   // 0.5.
                                   textState.setHorizontalScaling(currentParser.getFloat(0) / 100.0F);
                                   break;
                               case 4342851: // BDC
                               {
                                   // Index 0 is the properties operand and is used as the tag
                                   // identifier. The marked-content object built from the bytes
                                   // between dataStart and fromPos supplies the actual-text value
                                   // to the text decoder.
                                   final String tagID=currentParser.getString(0, false);
                                   currentParser.getString(1, true);
                                   final PdfObject markedContent=AbstractImageWriter.readMarkedContentProperties(dataStart, fromPos, currentParser.getData(), tagID, fontSource, renderState, streamViewer);
                                   currentTextRenderer.setActualText(markedContent.getTextValue(1752861363));
                                   if(openContent!=null){
                                       openContent.pushItem(markedContent);
                                       int mcid;
                                       // An mcid value other than -1 registers this content with
                                       // fontSource under the page offset, the stream position and
                                       // the current clip shape.
                                       if((mcid=markedContent.getInt(487790868))!=-1)
                                           fontSource.addMarkedContentId(renderState.getOffset(), mcid, Integer.valueOf(fromPos), null, textMatrix.getClipShape());
                                   }
                                   break;
                               }
                               case 4345155: // BMC
                                   // Each BMC raises the nesting count. In full decode the new
                                   // depth is added to the pending collection that EMC consults.
                                   renderState.setCount(renderState.getCount()+1);
                                   if(renderState.isFullDecode())
                                       renderState.getPending().add(renderState.getCount());
                                   if(openContent!=null)
                                       openContent.openTag(currentParser.getString(0, false));
                                   break;
                               case 4541763: // EMC
                                   //mark end of block
                                   currentTextRenderer.setActualText((String) null);
                                   if(openContent!=null)
                                       openContent.finishTag(fontSource, renderState, fromPos);
                                   // Output is re-enabled when there is no filter, when nesting is
                                   // back to zero, or when the remaining depth is itself pending.
                                   renderState.getPending().remove(renderState.getCount());
                                   if(renderState.getCount()>0)
                                       renderState.setCount(renderState.getCount()-1);
                                   renderState.setEnabled(renderState.decodeFilter==null || renderState.getCount()==0
                                           || renderState.getPending().contains(Integer.valueOf(renderState.getCount())));
                                   break;
                               default:
                                   break;
                           }
                           break;
                       }
                           
                       case 1: //color code
                           if(!isXML){
                               // Every colour operator except SC, SCN, sc and scn first sends
                               // property 18 to renderTarget. Lowercase operators pass true and
                               // uppercase ones false, following PDF's split between nonstroking
                               // (fill) and stroking colour.
                               if(typeToken!=5456718 && typeToken!=7562094 && typeToken!=21315 && typeToken!=29539)
                                   renderTarget.setProperty(18, null);

                               switch(typeToken){
                                   case 71: // G
                                       AbstractImageWriter.setColor(false, textMatrix, currentParser, streamViewer);
                                       break;
                                   case 75: // K
                                       BmpSettings.setCMYK(false, textMatrix, currentParser, streamViewer);
                                       break;
                                   case 103: // g
                                       AbstractImageWriter.setColor(true, textMatrix, currentParser, streamViewer);
                                       break;
                                   case 107: // k
                                       BmpSettings.setCMYK(true, textMatrix, currentParser, streamViewer);
                                       break;
                                   case 17235: // CS
                                       ObjectOperators.setColorSpace(false, currentParser.getString(0, true), textMatrix, streamViewer, fontSource);
                                       break;
                                   case 21063: // RG
                                       AbstractImageWriter.setReversedColor(false, textMatrix, currentParser.getFloatArray(), streamViewer);
                                       break;
                                   case 21315: // SC
                                   case 5456718: // SCN
                                       BmpSettings.applyReversedValues(false, textMatrix, currentParser, streamViewer);
                                       break;
                                   case 25459: // cs
                                       ObjectOperators.setColorSpace(true, currentParser.getString(0, true), textMatrix, streamViewer, fontSource);
                                       break;
                                   case 29287: // rg
                                       AbstractImageWriter.setReversedColor(true, textMatrix, currentParser.getFloatArray(), streamViewer);
                                       break;
                                   case 29539: // sc
                                   case 7562094: // scn
                                       BmpSettings.applyReversedValues(true, textMatrix, currentParser, streamViewer);
                                       break;
                                   default:
                                       break;
                               }
                               textMatrix.getTransformState();
                           }
                           break;

                       case 2: // path code
                           if(!isXML){
                               // Painting operators are skipped while suppressDraw is set, but
                               // construction and state operators always update pathData or
                               // textMatrix. B, b, B*, b*, S and s go through flushShape, while F,
                               // f, F* and f* call fillPath directly.
                               switch(typeToken){
                                   case 66: // B
                                       if(!suppressDraw)
                                           flushShape(AbstractImageWriter.fillAndStrokePath(false, false, textMatrix, pageIndex, pathData, renderTarget, renderState), 66);
                                       break;
                                   case 70: // F
                                   case 102: // f
                                       if(!suppressDraw)
                                           AbstractImageWriter.fillPath(tokenCount, false, pageIndex, pathData, textMatrix, fontSource, renderTarget, renderState, imageSettings, streamViewer);
                                       break;
                                   case 74: // J
                                       AbstractImageWriter.applyModeValue(false, currentParser.getInt(), textMatrix);
                                       break;
                                   case 77: // M
                                       // The miter limit is truncated to an int; for example, 10.5
                                       // becomes 10.
                                       textMatrix.setMiterLimit((int) currentParser.getFloat(0));
                                       break;
                                   case 83: // S
                                       if(!suppressDraw)
                                           flushShape(AbstractImageWriter.strokePath(false, textMatrix, pathData, renderTarget, renderState), 83);
                                       break;
                                   case 87: // W
                                       // Only records the clip rule and that a clip is pending.
                                       // The clip is applied when n arrives, and an m in between
                                       // cancels it.
                                       pathData.setNonZeroClip();
                                       pathData.setClipPending(true);
                                       break;
                                   case 98: // b
                                       if(!suppressDraw)
                                           flushShape(AbstractImageWriter.fillAndStrokePath(false, true, textMatrix, pageIndex, pathData, renderTarget, renderState), 98);
                                       break;
                                   case 99: // c
                                   {
                                       final float x3=currentParser.getFloat(1);
                                       final float y3=currentParser.getFloat(0);
                                       final float x2=currentParser.getFloat(3);
                                       final float y2=currentParser.getFloat(2);
                                       // The operands are x1 y1 x2 y2 x3 y3, so indices 5 and 4
                                       // are the first control point.
                                       pathData.curveTo(currentParser.getFloat(5), currentParser.getFloat(4), x2, y2, x3, y3);
                                       break;
                                   }
                                   case 100: // d
                                   {
                                       // Rebuilds the dash operator's text. A single token is
                                       // taken as is; several are joined from the highest index
                                       // down, which is source order, each followed by a space.
                                       final int count=currentParser.getCount();
                                       String dashValue;
                                       if(count==1){
                                           dashValue=currentParser.getString(0, false);
                                       }else{
                                           final StringBuilder builder=new StringBuilder(15);
                                           for(int i=count-1; i>=0; i--){
                                               builder.append(currentParser.getString(i, false));
                                               builder.append(' ');
                                           }
                                           dashValue=builder.toString();
                                       }
                                       // These three spellings of an empty array with phase 0 give
                                       // a solid line. Anything else is split at the closing
                                       // bracket (93). For example, '[3 2] 0 ' gives end 4, array
                                       // text '[3 2' and phase 0. The phase is truncated to an
                                       // int, and entries below 0.001, negatives included, become
                                       // 0.
                                       if(!"[ ] 0 ".equals(dashValue) && !"[]0".equals(dashValue) && !"[] 0 ".equals(dashValue)){
                                           final int end=dashValue.indexOf(93);
                                           final String dashArray=dashValue.substring(0, end);
                                           final int phase=(int) Float.parseFloat(dashValue.substring(end+1).trim());
                                           final float[] dashes=AbstractImageWriter.parseFloatArray(dashArray);
                                           for(int i=0; i<dashes.length; i++){
                                               if(dashes[i]<0.001)
                                                   dashes[i]=0.0F;
                                           }
                                           textMatrix.setDashArray(dashes);
                                           textMatrix.setDashPhase(phase);
                                           break;
                                       }
                                       textMatrix.setDashPhase(0);
                                       textMatrix.setDashArray(new float[0]);
                                       break;
                                   }
                                   case 104: // h
                                       pathData.closePath();
                                       break;
                                   case 106: // j
                                       AbstractImageWriter.applyModeValue(true, currentParser.getInt(), textMatrix);
                                       break;
                                   case 108: // l
                                       pathData.lineTo(currentParser.getFloat(1), currentParser.getFloat(0));
                                       break;
                                   case 109: // m
                                       pathData.setClipPending(false);
                                       pathData.moveTo(currentParser.getFloat(1), currentParser.getFloat(0));
                                       break;
                                   case 110: // n
                                   {
                                       final boolean rendering=renderState.isRendering();
                                       // Applies a clip set by W or W*: closes the path, builds
                                       // the shape with the CTM and passes it to updateClip as an
                                       // Area. On page index 0 with a non-zero render offset, the
                                       // page offset is set to the media box y plus its height.
                                       if(pathData.isClipPending()){
                                           pathData.closePath();
                                           Shape clipShape;
                                           if((clipShape=pathData.getPath(textMatrix.ctm, 0.0F, 110))!=null)
                                               textMatrix.updateClip(new Area(clipShape));
                                           final int page=renderState.getOffset();
                                           if(pageIndex==0 && page!=0)
                                               textMatrix.setPageOffset(pageOffsets.getMediaBoxY(page)+pageOffsets.getMediaBoxHeight(page));
                                           pathData.setClipPending(false);
                                           if(rendering)
                                               renderTarget.updateGraphicsState(textMatrix, null, false);
                                       }
                                       // n discards the current path whether or not a clip was
                                       // pending.
                                       pathData.resetPath();
                                       break;
                                   }
                                   case 115: // s
                                       if(!suppressDraw)
                                           flushShape(AbstractImageWriter.strokePath(true, textMatrix, pathData, renderTarget, renderState), 115);
                                       break;
                                   case 118: // v
                                       pathData.curveToV(currentParser.getFloat(3), currentParser.getFloat(2), currentParser.getFloat(1), currentParser.getFloat(0));
                                       break;
                                   case 119: // w
                                       textMatrix.setLineWidth(currentParser.getFloat(0));
                                       break;
                                   case 121: // y
                                       pathData.curveToY(currentParser.getFloat(3), currentParser.getFloat(2), currentParser.getFloat(1), currentParser.getFloat(0));
                                       break;
                                   case 16938: // B*
                                       if(!suppressDraw)
                                           flushShape(AbstractImageWriter.fillAndStrokePath(true, false, textMatrix, pageIndex, pathData, renderTarget, renderState), 16938);
                                       break;
                                   case 17962: // F*
                                   case 26154: // f*
                                       if(!suppressDraw)
                                           AbstractImageWriter.fillPath(tokenCount, true, pageIndex, pathData, textMatrix, fontSource, renderTarget, renderState, imageSettings, streamViewer);
                                       break;
                                   case 22314: // W*
                                       pathData.setEvenOddClip();
                                       pathData.setClipPending(true);
                                       break;
                                   case 25130: // b*
                                       if(!suppressDraw)
                                           flushShape(AbstractImageWriter.fillAndStrokePath(true, true, textMatrix, pageIndex, pathData, renderTarget, renderState), 25130);
                                       break;
                                   case 29285: // re
                                       // The operands are x y width height, so index 3 is x and
                                       // index 0 the height.
                                       pathData.rect(currentParser.getFloat(3), currentParser.getFloat(2), currentParser.getFloat(1), currentParser.getFloat(0));
                                       break;
                                   default:
                                       break;
                               }

                               // Counts every path-group command, w, J and d included. Beyond a
                               // positive maxShapeCount, the flag read by queryFlag(64) is set and
                               // a PdfException is thrown.
                               shapeCount++;
                               if(maxShapeCount>0 && shapeCount>maxShapeCount){
                                   final String message="[PDF] Shapes on page exceed limit set by JVM flag org.jpedal.maxShapeCount - value "
                                           + maxShapeCount;
                                   renderState.limitExceeded=true;
                                   throw new PdfException(message);
                               }
                           }
                           break;

                       case 3: // shading
                           // Drawn only when rendering, not producing XML, and with
                           // testsDisableImages unset. The single operand is the shading name.
                           if(!isXML && this.renderState.isRendering() && disableImages==null) //allow user to ignore images for speed
                               ImageXObject.drawXObject(this.renderState,currentParser.getString(0,true),streamViewer,textMatrix,fontSource,renderTarget);
                           break;

                       case 4: //graphics state
                       {
                           switch(typeToken){
                               case 81: // Q
                                   // The push and pop helpers return the state to continue with,
                                   // so textMatrix is reassigned and later commands use the
                                   // returned object.
                                   textMatrix=AbstractImageWriter.pushOrPopState(textMatrix, false, graphicsStack, renderTarget);
                                   break;
                               case 113: // q
                                   textMatrix=AbstractImageWriter.pushOrPopState(textMatrix, true, graphicsStack, renderTarget);
                                   break;
                               case 25453: // cm
                                   AbstractImageWriter.concatenateMatrix(textMatrix, currentParser);
                                   break;
                               case 26483: // gs
                               {
                                   final String stateName=currentParser.getString(0, true);
                                   byte[] stateData;
                                   // An unknown state name is ignored. The stored bytes are parsed
                                   // into a GraphicsStateObject and applied to textMatrix, and
                                   // both alpha values (indices 2 and 1) are forwarded to
                                   // renderTarget with the blend mode.
                                   if((stateData=streamViewer.graphicsStates.get(stateName))!=null){
                                       final GraphicsStateObject graphicsState=new GraphicsStateObject(new String(stateData));
                                       graphicsState.setUnresolvedData(stateData, -1938465939);
                                       new DecoderBase(fontSource.getObjectReader()).readObject(graphicsState);
                                       textMatrix.applyGraphicsState(graphicsState);
                                       final int blendMode=textMatrix.getBlendMode();
                                       renderTarget.setAlpha(2, textMatrix.getAlpha(2), blendMode);
                                       renderTarget.setAlpha(1, textMatrix.getAlpha(1), blendMode);
                                   }
                                   break;
                               }
                               default:
                                   break;
                           }
                           // A cm ends any text run in progress, like the positioning text
                           // operators.
                           if(typeToken==25453)
                               inText=false;
                           break;
                       }

                       case 5: // images and XObjects
                           if(!isXML){
							
                               // This command only records where it ends. The inline image body is
                               // handled when a later command of this group arrives and passes
                               // markPosition on.
                               if(typeToken==16969){
                                   markPosition=fromPos;
                                   break;
                               }
	
                               PdfObject imageObject=null; 
	                         
                               int inlineType=1;
	                          
                               if(typeToken==17519){ // Do
                                   String objectName=currentParser.getString(0, true);
	                           
                                   byte[] objData;
                                   if((objData=streamViewer.getXObject(objectName))!=null){
                                       // The XObject bytes are parsed under a fixed reference, and
                                       // the type constant read from them chooses form or image
                                       // handling. A name that is not found leaves imageObject
                                       // null and inlineType 1, which falls to the image branch
                                       // below.
                                       imageObject=AbstractImageWriter.readObject(new PdfNamedObject("1 0 R"), fontSource.getObjectReader(),objData, 979194486);
                                       inlineType=imageObject.getConstant(1147962727);
                                   }
	                     
                                   // For pages with index above 100, a form is skipped when this
                                   // Do sits at the same offset as the last drawn one.
                                   if((inlineType==373244477) && ((pageIndex<=100)||(fromPos!=lastPosition))){
	                              
                                       lastPosition=fromPos;
	                            
                                       if((renderState.isFullDecode()) && ((decodeFilter==null)||(decodeFilter.accepts(imageObject)))){
	                                
                                           // currentTransform exposes the CTM to fontSource while
                                           // the form is drawn and is cleared afterwards.
                                           fontSource.currentTransform=textMatrix.ctm;
	                             
                                           // under a soft mask the form is drawn to an image, masked, and that is drawn
                                           if(textMatrix.softMask!=null)
                                               MaskRenderer.drawMask(imageObject,objectName,textMatrix.softMask.getDictionary(23),textMatrix,renderTarget,fontSource,renderState,displaySize,transparency,streamViewer,continueOnError,textMatrix.getBlendMode());
                                           else
                                               ContentBase.drawForm(this,imageObject,currentParser);
                                           fontSource.currentTransform=null;
	                          
                                       }
                                   }
                               }
	                            
                               // Reached for image XObjects from Do and for the two inline-image
                               // codes. Do uses a DownsampleProcessor and inline commands a
                               // StandardImageProcessor, both configured from the same shared
                               // state.
                               if(inlineType!=373244477){
                                   ImageProcessor imageRenderer;
		                              
                                   if(typeToken!=17519)
                                       imageRenderer = new StandardImageProcessor(imageCount,fontSource,decodeObserver,fontResources,objectCache, pageOffsets,lastImageName);
                                   else
                                       imageRenderer = new DownsampleProcessor(imageCount,fontSource,decodeObserver,fontResources,objectCache, pageOffsets,lastImageName);
		                               
                                   imageRenderer.setStreamViewer(streamViewer);
                                   imageRenderer.setGraphicsState(textMatrix);
                                   imageRenderer.setDownsample(false);
                                   imageRenderer.setPageMode(pageMode); 

                                   imageRenderer.setImageSettings(imageSettings);
		                               
                                   imageRenderer.setRenderTarget(this.renderTarget);
                                   this.renderState.setPrinted(this.printMode);
                                   imageRenderer.setRenderState(renderState);
                                   imageRenderer.setEncoderParams(encoderParams);

                                   if(typeToken==17519){
		                            
                                       //draw image if not inline ie on 'Do'
                                       if(imageObject!=null && renderState.isFullDecode() && ((decodeFilter==null)||(decodeFilter.accepts(imageObject)))){
		                   
                                           String currentfileName=currentParser.getString(0,true);
                                           if(pageIndex>0)
                                               currentfileName=pagePrefix+"_"+pageIndex+"_"+currentfileName;
		                        
                                           // The returned position replaces fromPos, so the next
                                           // token is read from wherever the processor stopped.
                                           fromPos=imageRenderer.processImage(currentfileName,fromPos,imageObject);
                                       }
		                               
                                   }else if(renderState.isFullDecode())
                                       fromPos=imageRenderer.processInlineImage(fromPos,markPosition,currentParser.getData(),tokenCount);
		                               
                                   imageCount++;

                                   lastImageName=imageRenderer.getImageName();
		                             
                               }
                           }
                           break;

                       case 6: // d0 and d1
                       {
                           if(!isXML && !printEnabled && !drawEnabled)
                               break;
                            	
                           // The first operator of this kind creates pendingTree. readValues runs
                           // twice on the parser and the operator code is stored; decodePage later
                           // reads first and second from it.
                           if(pendingTree==null)
                               pendingTree=new ObjectTreeModel();
                            
                           pendingTree.readValues(currentParser);
                           pendingTree.readValues(currentParser);
                            
                           pendingTree.setOperator(typeToken);
                           break;
                       }

                       default:
                           break;
                   }
 
               }catch (Exception e) {
                   // Logs the operator name, base name and page offset. With continueOnError
                   // false, the break leaves the whole command loop after finally has counted the
                   // token.
                   ErrorLog.log("[PDF] " + e + " Processing token >" + OperatorNames.toOperatorName(typeToken) +"<>"+this.renderState.getBaseName()+" <"+this.renderState.getOffset());

                   if(!continueOnError)
                       break;
                	
               }catch (java.lang.OutOfMemoryError err) {
                   // A memory error inside a command is logged and reported, and decoding goes on
                   // with the next command.
                   ErrorLog.log("[MEMORY] Memory error - trying to recover");
                   decodeObserver.addError("Memory error decoding token stream "+err);
                    
               }finally {
                    
                   //ensure stats upated
                   reportTokenCount();
                
               }

               // Marks where the next command's operands begin and readies the parser for it. Both
               // steps are skipped when the loop was left by the break above.
               dataStart=fromPos;
               currentParser.reset();
           }
       }
           
       if(!renderState.isNested() && progress!=null)
           progress.percentage =100f;

       // Taken from the text decoder built for this call; queryFlag(32) reports it.
       decodeFinished=currentTextRenderer.isFinished();

       // resultText is a field that is not reset per call. With returnText set, a stream that
       // shows no text returns text from an earlier command or call.
       if(returnText)
           return resultText;
       else
           return "";
           
   }
   
   /**
    * For a painted shape, resets the stroke and fill colours of textMatrix when renderState holds
    * a codec set through setProperty(12). Otherwise nothing happens.
    */
   private void flushShape(final Shape currentShape, final int typeToken) {

       final ClipPath clip;
       if (currentShape!=null && (clip=renderState.getCodec())!=null) {
           textMatrix.strokeColor.reset();
           textMatrix.fillColor.reset();
       }

   }
    
   /**
    * Answers status questions by key. -2 means a marked-content tag is open, 1 errors were
    * collected, 2 a decode started, 32 text decoding finished, and 64 the shape limit was hit. An
    * unknown key throws RuntimeException rather than returning false.
    */
   public final boolean queryFlag(final int reading_relative){
		
        switch(reading_relative){
        
        	case -2:
                if(openContent!=null && openContent.isTagOpen())
                	return true;
                else
                	return false;
            
        	
            case -1:
                return pageState.hasChanged();

            case 1:
                return decodeObserver.hasErrors();

            case 2:
                return renderState.decodeStarted;

            case 4:
                return pageState.hasResources();

            case -12:
                return pageState.isEmpty();

            case 32:
                return decodeFinished;

            case 64:
                return renderState.limitExceeded;

                
            default:
                throw new RuntimeException("Unknown value "+reading_relative);
                
        }
        
    }
   
   
   /**
    * Drops the markup collections by nulling each field. markup itself is kept, so
    * getProperty(-19) still returns the same object.
    */
   public final void resetState() {
       
      markup.areas=null;
      markup.colors=null;
      markup.fonts=null;
      markup.sizes=null;
      markup.shapes=null;
      markup.fills=null;
      markup.strokes=null;
      markup.images=null;
      markup.names=null;
      markup.links=null;
   }
   
   
   
   /**
    * -15 sets renderState's render mode and -10 its extraction mode; other keys are ignored.
    */
   public final void setIntValue(final int type,final int value){
   	

        switch(type){
        case -15:
            renderState.setRenderMode(value);
            break;
        case -10:
            renderState.setExtractionMode(value);
            break;
            
        }
        
    }

/**
 * Read only when decodeStream builds its TextDecoder, so it must be set before a stream is decoded
 * to affect it.
 */
public final void setTextFlag(final boolean ignoreRender){
	forceFlag = ignoreRender;

    
}

/**
 * Forwards all flags to renderState and derives the local gates from bits. For example, printMode
 * true, printType 0x11 and renderMask 0x41 make printEnabled, suppressDraw, drawEnabled and
 * cacheEnabled all true. The continueOnError argument reaches only renderState; the command loop
 * uses the value decodePage takes from the contents object.
 */
public final void setRenderFlags(	final boolean textFlag, final boolean printMode, final int printType, final int renderMask, final boolean continueOnError){
	
	renderState.setRenderFlags(textFlag, printMode, printType, renderMask, continueOnError);
	
	printEnabled=(printMode)&&((printType & 1)==1);
	drawEnabled=((renderMask & 1)==1);
	cacheEnabled=((renderMask & 0x40)==64);
	suppressDraw=((printMode)&&((printType & 0x10)==16));
		
}

/**
 * Later decoding uses this index for the clip page offset, the repeated-Do guard and image file
 * names.
 */
public final void setPageIndex(final int pageNumber){
	this.pageIndex=pageNumber;	
}

/**
 * Reloads the font when it changed with a non-zero size, or on every call while the loaded font
 * has one particular type. If there is still no font, it builds a FontBase over fontSource with
 * the glyph mapping for the current name. The changed flag is cleared in every case, so a change
 * seen at size 0 does not by itself cause a later reload.
 */
private void updateFont(TransformState tm) {
                
                final boolean changes=(tm.hasFontChanged()) && ((tm.getFontSize()!=0.0F));

                if((changes)  || ((fontBase!=null) && (fontBase.getFontType()==1228944679))){
            reloadFont(tm);
        }

		// if no font is loaded yet, create one for the current font name
        if (fontBase==null) {

			fontBase=new FontBase(fontSource);

            fontBase.getGlyphData().fontMapping = GlyphNameTable.getMapping(tm.getFontName());

                }
	    	
        if(tm.hasFontChanged())
            tm.setFontChanged(false);
            }

/**
 * Loads the font by name through FontLoader, using the page's resources and stream viewer. A null
 * result keeps the previous fontBase, so text goes on in the old font.
 */
private void reloadFont(TransformState tm) {

    final String name=tm.getFontName();

    final FontBase fontBaseTemp=FontLoader.loadFont(textMatrix, this, name, pageState, streamViewer);

    if(fontBaseTemp!=null){
        fontBase =fontBaseTemp;
        
    
    }
    }

/**
 * Gives callers the resources loaded by drawObject and the streams kept when storing is on.
 */
public final StreamViewer getStreamViewer(){
	
	return streamViewer;
}

/**
 * Called from finally once per completed command, including failed ones, and publishes the running
 * count to renderTarget.
 */
private void reportTokenCount(){
    tokenCount++;
    
    renderTarget.setIntParam(6, tokenCount);        
}

/**
 * Applies to image processors created after this call; ones already built keep the parameters they
 * were given.
 */
public final void setEncoderParams(EncoderParams encoderParams) {
	
	this.encoderParams=encoderParams;
}
}
