/*
 * Fills a map from a PDF-style object, either by copying its raw key/value pairs as strings or,
 * when it has none, by reading up to four sub-dictionaries and their key/value arrays. Each name
 * entry is routed by the dictionary it came from: stored as a string, resolved to a stream and
 * stored, passed to the external value store, or kept aside in namedValues. toKeyValueArray later
 * resolves the kept-aside entries into objects. The resolver is shared by each DecoderBase created
 * here and by the stream reads.
 */
package org.jpedal.codec;

import org.jpedal.io.ObjectList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.jpedal.model.ValueStore;
import org.jpedal.objects.pdf.PdfArray;
import org.jpedal.model.pdf.PdfDictObject;
import org.jpedal.model.objects.PdfKeyPairIterator;
import org.jpedal.pdf.objects.PdfNamedObject;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.model.pdf.PdfStreamObject;

public final class ObjectDictionary extends HashMap {

    private final ObjectList resolver;
    /**
     * Filled only by the -1432117598 branch of populateEntries and read back only by
     * toKeyValueArray.
     */
    private final HashMap namedValues = new HashMap();

    public ObjectDictionary(final ObjectList resolver) {
        this.resolver = resolver;
    }

    public final void populate(final PdfObject value, final ValueStore externalValues, final boolean isDirect) {

        final PdfKeyPairIterator keys = value.getKeyPairs();

        final int len = keys.getCount();
        // With no key pairs, the object is read as a set of sub-dictionaries instead.
        if (len > 0) {

            while (keys.hasMore()) {

                final String keyStr = keys.getKey();
                final byte[] data = keys.getValue();
                // Null value bytes are stored as a null value; a repeated key overwrites the
                // earlier entry.
                put(keyStr, data != null ? new String(data) : null);
                keys.next();
            }

        } else {
            populateEntries(value, externalValues, isDirect);
        }

    }

    private void populateEntries(final PdfObject value, final ValueStore externalValues, final boolean isDirect) {

        final DecoderBase d=new DecoderBase(resolver);

        d.readObject(value);

        PdfObject embeddedObject;

        // Integer keys of the sub-dictionaries to visit; the switch below also uses them to choose
        // how each entry is stored.
        final int[] values={893600855, -1432117598, -2006286978, 1195921064};

        int count = 4;

        //check for inline
        if(isDirect){
            // A direct object is itself the dictionary, so one pass is made with the first key,
            // and its name entries take the default branch as plain strings.
            count=1;
        }

        for(int v=0;v< count;v++){

            if(isDirect){
                embeddedObject=value;
            }else {
                embeddedObject = value.getDictionary(values[v]);
            }
            // Absent sub-dictionaries are skipped.
            if (embeddedObject == null) {
                continue;
            }
            final byte[][] permittedKeys = embeddedObject.getKeyArray(456733763);
            final int jj = ((permittedKeys != null) ? permittedKeys.length : 0);

            if (jj > 0) {

                for (final byte[] rawKey : permittedKeys) {

                    final String key = new String(rawKey);
                    PdfObject pdfObject = new PdfDictObject(key);
                    // Each listed key becomes a new unresolved object tagged with this
                    // sub-dictionary's key, and is then read and populated as a direct object.
                    pdfObject.setUnresolvedData(rawKey, values[v]);

                    pdfObject.setDirect(false);

                    // Reading resolves the object so its reference can be compared; recursion is
                    // skipped when it is the very dictionary being walked.
                    d.readObject(pdfObject);

                    /**
                     * recurse into the object if it is not the one being read
                     */
                    if (!pdfObject.getObjectRef().equals(embeddedObject.getObjectRef())) {

                        this.populate(pdfObject, externalValues, true);

                    }

                }

            }

            // key/value pairs of the Names array
            PdfArray keyArray=embeddedObject.getArray(826094945);

            if(keyArray!=null&& keyArray.size()>0) {

                while (keyArray.hasMore()) {

                    String key;
                    // For this dictionary the key is decoded from raw bytes through toText; the
                    // others read it as a string.
                    if(values[v]==-1432117598){
                        key=org.jpedal.utils.ExceptionFormatter.toText(keyArray.nextBytes(true),false);
                    }else {
                        key=keyArray.nextString(true);
                    }

                    // Entries come as a key followed by a value, so a trailing key with no value
                    // is dropped.
                    if(keyArray.hasMore()) {
                        final String value2 = keyArray.nextString(true);

                        PdfObject ref;
                        PdfObject pdfObject;

                        switch (values[v]) {

                            case -2006286978:

                                //get name via reference
                                pdfObject = new PdfDictObject(value2);

                                boolean conversionToString = false;
                                final byte[] rawData = org.jpedal.utils.ExceptionFormatter.toBytes(value2);

                                // A value whose first byte is 60 or which ends in " R" counts as a
                                // reference; any other value leaves stream null, and nothing is
                                // stored.
                                if (rawData[0] == 60 || value2.endsWith(" R")) {//its a ref
                                    conversionToString = true;
                                }

                                String stream = null;
                                if (conversionToString) {

                                    // Only values holding a space or '<' are resolved; the
                                    // resolved dictionary's decoded stream wins, otherwise its
                                    // text value is used.
                                    if (value2.contains(" ")
                                            || value2.contains("<")) {

                                        pdfObject.setUnresolvedData(rawData, 6691);

                                        d.readObject(pdfObject);

                                        ref = pdfObject.getDictionary(6691);
                                        if (ref != null) {
                                            stream = new String((ref).getDecodedStream());
                                        } else {
                                            stream = pdfObject.getTextValue(6691);
                                        }

                                    } else {
                                        stream = value2;
                                    }
                                }

                                if (stream != null) {
                                    // These results go to the external store, not into this map.
                                    externalValues.setValue(key, stream);
                                }
                                break;

                            case -1432117598:
                                // Kept unresolved until toKeyValueArray.
                                this.namedValues.put(key, value2);
                                break;

                            /**
                             * handle names dictionary
                             */
                            case 1195921064:
                                //get name via reference
                                pdfObject = new PdfNamedObject(value2);
                                final byte[] refValue = org.jpedal.utils.ExceptionFormatter.toBytes(value2);

                                boolean isRef;

                                //check value should be ref
                                isRef = value2.contains(" ") || value2.contains("<");

                                // Values without a space or '<' are not treated as references and
                                // are dropped here.
                                if (isRef) {//its a ref

                                    pdfObject.setUnresolvedData(refValue, 979194486);

                                    d.readObject(pdfObject);

                                    // The key maps to whatever readStream returns for the resolved
                                    // object, not to a string.
                                    this.put(key, this.resolver.readStream(pdfObject, true, true, false, false, false, null));

                                }
                                break;

                            /**
                             * standard, non embedded type
                             */
                            default:
                                // Plain entries are stored as their string value; a later
                                // dictionary overwrites an earlier entry with the same key.
                                this.put(key, value2);
                                break;

                        }
                    }

                }
            }

        }

    }

    /**
     * Returns a flat array of alternating key and object, so n entries give 2n slots in HashMap
     * iteration order; one DecoderBase is reused for all reads.
     */
    public final Object[] toKeyValueArray() {

        final Set<String> values=namedValues.keySet();
        final Object[] keyValues=new Object[values.size()<<1];
        int item=0;

        boolean isRef;
        final Iterator vIterator=values.iterator();

        final DecoderBase d=new DecoderBase(resolver);

        while(vIterator.hasNext()){
            final String key =(String)vIterator.next();
            keyValues[item++]=key;
            final String value =(String)namedValues.get(key);
            final PdfObject pdfObject=new PdfStreamObject(value);
            final byte[] refValue = org.jpedal.utils.ExceptionFormatter.toBytes(value);

            boolean canRef;

            //check value should be ref
            canRef=value.contains(" ") || value.contains("<");

            isRef=canRef;

            // Non-reference values leave a null in the object slot, so keys and objects stay
            // paired.
            if(isRef) {//its a ref

                pdfObject.setUnresolvedData(refValue,6691);

                d.readObject(pdfObject);

                keyValues[item++]=pdfObject;
            }else{
                keyValues[item++]=null;
            }
        }

        return keyValues;
    }

}
