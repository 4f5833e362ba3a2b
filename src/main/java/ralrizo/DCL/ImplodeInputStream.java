package ralrizo.DCL;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Extends the PipedInputStream to provide an InputStream that delivers
 * the compressed data of the InputStream specified in the constructor.
 *
 */
public class ImplodeInputStream extends PipedInputStream{
    private Implode imp;
    private String Version =
        "@(#)RALRIZO Data Compression Library\n" +
        "@(#)Copyright 1989-1998 RALRIZO Inc. All Rights reserved\n" +
        "@(#)Patent No. 5,051,745\n" +
        "@(#)RALRIZO Data Compression Library Reg. U.S. Pat. and Tm. Off.\n" +
        "@(#)Version 1.0 BETA";
    
    /**
     * Create an ImplodeInputStream object with the default mode (ASCII) and dictionary (4096).
     * 
     * @param in
     * @throws java.io.IOException
     */
    public ImplodeInputStream(InputStream in) throws IOException{
        // The pipe is connected and its buffer enlarged to 65536 bytes before the compression
        // thread starts writing. Reading this stream yields the compressed form of in.
        super();
        PipedOutputStream out = new PipedOutputStream();
        this.connect(out);
        buffer = new byte[65536];
        imp = new Implode(in, out);
        Thread inComp = new Thread(imp);
        inComp.start();
    }
    
    /**
     * Creates an ImplodeInputStream object.
     * 
     * @param in
     * @param type
     * @param dsize 
     * @throws ralrizo.DCL.InvalidModeException
     * @throws ralrizo.DCL.InvalidDictionarySizeException
     * @throws java.io.IOException
     */
    public ImplodeInputStream(InputStream in, int type, int dsize) throws InvalidModeException, InvalidDictionarySizeException, IOException{
        super();
        PipedOutputStream out = new PipedOutputStream();
        this.connect(out);
        buffer = new byte[65536];
        // An invalid mode or dictionary size throws here, before any thread starts.
        imp = new Implode(in, out, type, dsize);
        Thread inComp = new Thread(imp);
        inComp.start();
    }
    
    /**
     * Returns Error status.
     * 
     * @return int, the error status.
     */
    public int getError(){
        // The compression thread may still change this while data remains unread.
        return imp.getError();
    }
}
