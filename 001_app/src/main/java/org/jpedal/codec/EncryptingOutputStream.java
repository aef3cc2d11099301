/*
 * Wraps an output stream and encrypts each byte through the cipher with its zero-based offset
 * among the bytes this stream has written; the single-byte and block writes share one counter.
 */
package org.jpedal.codec;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jpedal.codec.crypto.StreamCipher;

public final class EncryptingOutputStream extends FilterOutputStream {
	
	private final StreamCipher cipher;

    private int position;
    
    public EncryptingOutputStream(final OutputStream out,final StreamCipher c)
    {
        super(out);
        
        cipher=c;
    }
    
    @Override
	public final void write(int b)
            throws IOException
    {
        byte out=(byte)b;
        
        out = cipher.encrypt(out, position);
        
        position++;
                
        super.write(((int)out)&255);
    }
    
    @Override
	public final void write(final byte[] b) throws IOException
    {
        write(b, 0, b.length);
    }
    
    @Override
	public final void write(final byte[] b,final int off,final int len)
            throws IOException
    {
        // ORing the four values sets the sign bit if any is negative, e.g. off 2 and len 5 on a
        // 6-byte array give 6-7 = -1 and throw.
        if ((off | len | (b.length - (len + off)) | (off + len)) < 0) {
            throw new IndexOutOfBoundsException();
        }
        
        final byte[] data=new byte[len];
        
        byte ch;
        
        for (int i=0;i<len;i++) {
            
            ch=b[off+i];
            
            ch= cipher.encrypt(ch, position);
            
            position++;           
                        
            data[i]=ch;
        }
        
        // The encrypted copy goes straight to the wrapped stream, because the inherited block
        // write would route each byte through write(int) and encrypt it a second time.
        out.write(data,0,len);
    }
}
