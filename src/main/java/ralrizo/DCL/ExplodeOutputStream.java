package ralrizo.DCL;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Bytes written here feed the Explode thread, and the decompressed result goes to out.
 */
public class ExplodeOutputStream extends PipedOutputStream{

	private Explode exp;
	private Thread deComp;
	//version
	private String Version = "@(#)RALRIZO Data Compression Library\n@(#)Copyright 1989-2002 RALRIZO Inc. All Rights reserved\n@(#)Patent No. 5,051,745\n@(#)RALRIZO Data Compression Library Reg. U.S. Pat. and Tm. Off.\n@(#)Version 1.0 BETA";

	/**
	*	Creates an ExplodeOutputStream connected to passed in output stream
	*	You can use it like other usual OutPutStream; the decompressed
	*	data is written to the passed in stream
	*	@param out	OutputStream
	*
	*/

	public ExplodeOutputStream(OutputStream out) throws IOException {
		PipedInputStream in = new PipedInputStream();
		connect(in);

		exp = new Explode(in, out);
	
		//create a new Thread to run the decompression
			deComp = new Thread(exp);
		deComp.start();
	}
	
	/**
	* Check for any decompression error
	*/

	public int getError() {
		// Call this after join. Before then the decoder may not yet have recorded an error.
		return exp.getError();
	}
	/**
	*	Joins the thread 
	*/
	public void join() throws InterruptedException{
		// Call after close(), so the decoder sees the end of input and closes out before the join
		// returns.
		if(deComp!= null) 
			if (deComp.isAlive())
				deComp.join();
	}
}
