/*
 * Wraps an input stream and runs every byte it delivers through the cipher's decrypt call, keyed
 * by that byte's zero-based offset from the start of this stream. The single-byte and block reads
 * share one position counter, and skip advances it by the count the underlying stream reports, so
 * bytes read after a skip are still decrypted with their true offset.
 */
package org.jpedal.codec;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jpedal.codec.crypto.StreamCipher;

public final class DecryptingInputStream extends FilterInputStream {
	
	private final StreamCipher cipher;

    /**
     * Offset of the next byte to decrypt; it starts at 0 and grows by one for each byte decrypted
     * or skipped.
     */
    private int position;
    
    public DecryptingInputStream(final InputStream in,final StreamCipher c) {
        super(in);
        cipher = c;
    }
    
    @Override
	public final long skip(final long n) throws IOException
    {
        final long pos = super.skip(n);
        
        position+=(int)pos;
        return pos;
    }
    
    @Override
	public final int read() throws IOException {
		
        final int i = super.read();
        
		if(i==-1){
			return -1;
        }
                
        final byte ch=(byte)i;        
        
        final byte out = cipher.decrypt(ch, position);
        
        position++;
        
		return out & 255;//convert to unsigned
        
	}
    
    @Override
	public final int read(final byte[] b) throws IOException {
        return read(b, 0, b.length);
    }
    
    @Override
	public final int read(final byte[] b, final int off, final int len) throws IOException {
   
        final int dataRead=super.read(b, off, len);
        
        // End of stream (-1) or a zero-length read is returned as is, and position does not move.
        if (dataRead<=0) {
            return dataRead;
        }
        
        final int last=off+dataRead;
        byte ch,out;
        
		for(int p=off;p<last;p++){
            
            ch=b[p];
            
            out = cipher.decrypt(ch, position);
            
            position++;           
                        
            b[p]=out;
        }
        
		return dataRead;
        
	}
    
    @Override
	public final void close() throws IOException {
		super.close();
	}
	
}
