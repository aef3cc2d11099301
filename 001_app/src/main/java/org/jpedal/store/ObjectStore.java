/*
 * Holds decoding values under integer ids, stored through setValue and read through getValue, and
 * builds the form handler. When the class loads, a static check looks on the classpath for a ULC
 * class and an XFA renderer class. If XFA is found, new instances default to XFA-only, and
 * initialize creates the XFA handler by reflection, falling back to a plain FormHandler.
 * initialize copies the XFA-only flag and any form renderer into the new handler and then builds
 * the ValueStore, so those values must be set before it runs. configure hands the page clip,
 * annotation clip and observer to a PageDecoder.
 */
package org.jpedal.store;

import app.sound.synth.ClipPath;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.jpedal.clip.RenderTarget;
import org.jpedal.codec.FontSource;
import org.jpedal.codec.ProgressValue;
import org.jpedal.model.ValueStore;
import org.jpedal.document.config.Configuration;
import org.jpedal.document.forms.FormHandler;
import org.jpedal.document.forms.rendering.FormRenderer;
import org.jpedal.document.forms.factory.DefaultFormFactory;
import org.jpedal.document.forms.factory.FormFactory;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.parser.PageDecoder;
import org.jpedal.utils.ErrorLog;
import org.jpedal.utils.PageDecodeListener;

/**
 * holds decoder objects set by id and creates the form handler
 */
public class ObjectStore {
	
	private static final boolean xfaSupported;
	private static final boolean ulcSupported;

	/**
	 * check if we have necessary class to support
	 */
	static {
		boolean supported = false;		
		// Only the presence of the resource matters; the stream is closed at once, and an
		// IOException from close is logged without changing the result already set.
		try {
			final String className = "/com/ulcjava/base/application/ULCTextComponent.class";
	        final InputStream in = org.jpedal.store.ObjectStore.class.getResourceAsStream(className);
	        
        	if(in!=null)
        		supported = true;
      
        	if(in!=null)
        		in.close();
		} catch (final IOException e) {
			ErrorLog.logException(e, "Exception thrown whilst checking ULC support");
		}
        ulcSupported = supported;
        // A non-null URL means the XFA renderer class is on the classpath.
        xfaSupported = org.jpedal.store.ObjectStore.class.getResource("/org/jpedal/objects/acroforms/AcroRendererXFA.class")!=null;


			org.jpedal.store.ObjectStore.class.getResource("/org/jpedal/examples/html/FormVu.class");
			 org.jpedal.store.ObjectStore.class.getResource("/idrviewer/examples/complete/index.html");
	        org.jpedal.store.ObjectStore.class.getResource("/org/jpedal/examples/JPedal.class");
	}
	
	public static boolean isUlcSupported(){
		return ulcSupported;
	}
	
	/**
	 * Default factory, replaced through id 5 and read through getFormHelper.
	 */
	private FormFactory formHelper = new DefaultFormFactory();
    private Object holder;
    private Object marker;

    private Object context;
    private DecodeObserver observer;
	private PageDecodeListener listener;
	
	private ProgressValue progress;
	
    private Configuration configuration;
    
    private ClipPath primary;
    
    private ClipPath fillClip;
    private ClipPath shapeClip;
    private ClipPath annotClip;
    private ClipPath pageClip;
    
    private ClipPath overlayClip;

    /**
     * The AcroRendererXFA object to handle any forms.
     */
    private FormHandler formHandler;
    
    private Map properties;
    
    private FormRenderer formData;
    
    private ClipPath resultClip;
    private ColorValue colorValue;
	private RenderTarget renderTarget;

	private ValueStore valueStore;
	
    /**
     * True by default when XFA is present, set through id 28 and copied into the handler by
     * initialize.
     */
    private boolean xfaOnly;
    
    private boolean strictMode;

	/**
	 * passes the page and annotation clips and the observer to the decoder
	 */
	public void configure(final PageDecoder decoder) {
    	
    	// Ids 12 and 13 are the keys setValue uses for these clips, so the decoder receives
    	// whatever was stored, which may be null.
    	decoder.setProperty(12, pageClip);
    	decoder.setProperty(13, annotClip);
    	
    	// The observer is handed over only when one has been stored, so the decoder is never given
    	// a null observer from here.
    	if(observer!=null)
    		decoder.setProperty(31, observer);
	}

	/**
	 * the decoder of the page being decoded now: it is given the clips and the observer
	 */
	public void setCurrentDecoder(final PageDecoder decoder) {
		configure(decoder);
	}

	/**
     * access to any value in ObjectStore
     */
    public void setValue(final Object value, final int id) {
    	
    	// Each case casts value to its field's type, so a value of the wrong type throws
    	// ClassCastException; for ids 28 and 29 a null value fails on unboxing.
    	switch (id) {
        case 5:
            formHelper = (FormFactory)value;
            break;
        case 28:
            xfaOnly = (Boolean)value;
            break;

            case 21:
            	overlayClip = (ClipPath)value;
            	break;
            	
            case 39:
            	primary = (ClipPath)value;
            	break;

              case 12:
            	pageClip = (ClipPath)value;
            	break;

            case 13:
            	annotClip = (ClipPath)value;
            	break;

           case 14:
            	shapeClip = (ClipPath)value;
            	break;

           case 15:
            	fillClip = (ClipPath)value;
            	break;

            case 18:
            	resultClip = (ClipPath)value;
            	break;
            
            	
            case 9:
            	properties = (Map)value;
            	break;
            	
            case 3:
            	formData = (FormRenderer)value;
            	break;
            
            case 4:
            	holder = value;
            	break;

            case -4:
            	marker = value;
            	break;

            case 11:
            	context = value;
            	break;
        
            case 19:
            	colorValue=(ColorValue)value;
            	break;
            
            case 20:
    			renderTarget = (RenderTarget)value;
    			break;
            	
            case 31:
            	observer = (DecodeObserver)value;
            	break;

              case 40:
            	  listener = (PageDecodeListener)value;
            	break;

              case 41:
              	this.progress = (value==null) ? null : (ProgressValue)value;
            	break;

            case 6:
            	this.configuration = (Configuration)value;
            	
            	break;
            case 29:
            	strictMode=(Boolean)value;
            	break;
            // Once a primary clip has been stored under id 39, an unknown id is ignored without
            // error; before that it throws IllegalArgumentException.
            default:
	            if (primary == null)
	                throw new IllegalArgumentException("Unknown type=" + id);
        }
    }
    
    /**
     * access to any value in ObjectStore
     */
    public Object getValue(final int id) {
    	
        // Ids 5, 28, 29 and 39 can be set but are not returned here, so they go to the default
        // branch.
        switch (id) {
            case 21:
            	return overlayClip;

            case 40:
            	return listener;
            
            case 12:
            	return pageClip;

            case 41:
            	return progress;
            	
            case 6:
            	return configuration;
            	
            case 13:
            	return annotClip;

           case 14:
            	return shapeClip;

           case 15:
            	return fillClip;

           case 9:
           case 24:
            	// Ids 9 and 24 both return a read-only view of the properties map, or null if none
            	// was set.
            	return (properties==null) ? null : Collections.unmodifiableMap(properties);

           case 3:
        	   // Reads the renderer from formHandler, which only initialize creates, rather than
        	   // the stored formData field.
        	   return formHandler.getFormRenderer();
        	   
          case 4:
            	return holder;

          case 19:
        	  return colorValue;
          
            case -4:
            	return marker;

          case 20:
			return renderTarget;
			
            case 11:
            	return context;

          case 31:
        	return observer;
            
          case 18:
            	return resultClip;

            default:
            	// With a primary clip stored, every unlisted id returns primary.getValue()
            	// whatever the id; otherwise it throws IllegalArgumentException.
            	if(primary!=null)
            		return primary.getValue();
            	else
            		throw new IllegalArgumentException("Unknown type "+id);
        }
    }

    /**
     * create and set up ObjectStore
     */
    public ObjectStore() {
    	    	
        //enable XFA if lib found
        if (xfaSupported)
            xfaOnly = true;
        
      }

    public ValueStore getValueStore(){
    	return valueStore;
    }

    public FormHandler getFormHandler() {
		return formHandler;
	}
    
    public FormFactory getFormHelper(){
    	return formHelper;
    }
    
	/**
	 * initialize after whatever was set-up
	 */
	public void initialize(final Configuration config) {
		
		  // Reflection lets the class run without the XFA renderer; any failure to create it is
		  // logged and a plain FormHandler is used.
		  if (xfaSupported) {
	            try {
	                //use reflection to ignore missing XFA
	                final Class<?> classToLoad = Class.forName("org.jpedal.objects.acroforms.AcroRendererXFA");
	                final Object instence = classToLoad.getDeclaredConstructor().newInstance();
	                formHandler=((FormHandler) instence);
	                
	            } catch (Exception e) {
	            	
					ErrorLog.logMessage("[PDF] Unable to instance XFA "+e);
					
					formHandler = new FormHandler();
	            
	            }
	        } else
	        	formHandler = new FormHandler();

	        
	        // The handler gets xfaOnly as set at this point, which is true by default when XFA is
	        // present.
	        formHandler.setXfaOnly(xfaOnly);
	      
	        formHandler.initCache();
	        
	        ///////////optional items
	        if(formData!=null)
	            formHandler.setFormRenderer(formData);
	       	      
	       // Built from the new handler, so getValueStore returns null until initialize has run.
	       valueStore = new ValueStore(config, formHandler);
	}
	
	/**
     * decodes an image through the XFA form renderer when it is available
     */
    public static BufferedImage decodeImage(final PdfObject XObject, final FontSource fontSrc, final PdfObject pageResources, final int imgW, final int imgH, final int bfSize, final int width, final float pageHeight) {
        
    	//create image from data
		BufferedImage image=null;

		
		
		 // The image comes from the static FormHandler.decodeImage, which is reached only when XFA
		 // is present and reflective creation succeeds; otherwise null is returned.
		 if (xfaSupported) {
	            try {
	                 //use reflection to ignore missing XFA
	                final Class<?> classToLoad = Class.forName("org.jpedal.objects.acroforms.AcroRendererXFA");
	                final Object instence = classToLoad.getDeclaredConstructor().newInstance();
	                
	               image = FormHandler.decodeImage(XObject, fontSrc, pageResources, imgW, imgH, bfSize, width, pageHeight);
	                
	                
	            } catch (Exception e) {
	            	
					ErrorLog.logMessage("[PDF] Unable to instance XFA "+e);
					
					}
	        }
		
		
       return image;

    }
}
