package ralrizo.DCL;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Extends the PipedOutputStream to provide an OutputStream that writes
 * compressed data to the OutputStream specified in the constructor.
 *
 */
public class ImplodeOutputStream extends PipedOutputStream{
    private Implode imp;
    private Thread inComp;
    private String Version =
        "@(#)RALRIZO Data Compression Library\n" +
        "@(#)Copyright 1989-2002 RALRIZO Inc. All Rights reserved\n" +
        "@(#)Patent No. 5,051,745\n" +
        "@(#)RALRIZO Data Compression Library Reg. U.S. Pat. and Tm. Off.\n" +
        "@(#)Version 1.0 BETA";
    
    /**
     * Create an ImplodeOutputStream object with the default mode (ASCII) and dictionary (4096).
     * 
     * @param out
     * @throws java.io.IOException
     */
    public ImplodeOutputStream(OutputStream out) throws IOException{
        // Bytes written here reach the compression thread through the pipe, and it writes
        // compressed data to out.
        PipedInputStream in = new PipedInputStream();
        this.connect(in);
        imp = new Implode(in, out);
        inComp = new Thread(imp);
        inComp.start();
    }
    
    /**
     * Creates an ImplodeOutputStream object.
     * 
     * @param out
     * @param type
     * @param dsize 
     * @throws ralrizo.DCL.InvalidModeException
     * @throws ralrizo.DCL.InvalidDictionarySizeException
     * @throws java.io.IOException
     */
    public ImplodeOutputStream(OutputStream out, int type, int dsize) throws InvalidModeException, InvalidDictionarySizeException, IOException{
        super();
        PipedInputStream in = new PipedInputStream();
        this.connect(in);
        // An invalid mode or dictionary size throws here, before any thread starts.
        imp = new Implode(in, out, type, dsize);
        inComp = new Thread(imp);
        inComp.start();
    }
    
    /**
     * Returns Error status.
     * 
     * @return int, the error status.
     */
    public int getError(){
        // The status is settled only after join() returns.
        return imp.getError();
    }
    
    /**
     * Blocks until the compression thread has finished.
     * 
     * @throws java.lang.InterruptedException
     */
    public void join() throws InterruptedException{
        // Close this stream first. The thread compresses until the pipe reports end of input, so
        // out is complete only after close and join.
        if(inComp!=null){
            if(inComp.isAlive())
                inComp.join();
        }            
    }
}
