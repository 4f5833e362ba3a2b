package ralrizo.DCL;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * The decoder thread writes into this pipe, so reads block until data arrives or Explode closes
 * the pipe.
 */
public class ExplodeInputStream extends PipedInputStream{

	private Explode  exp;
	private String Version = "@(#)RALRIZO Data Compression Library\n@(#)Copyright 1989-1998 RALRIZO Inc. All Rights reserved\n@(#)Patent No. 5,051,745\n@(#)RALRIZO Data Compression Library Reg. U.S. Pat. and Tm. Off.\n@(#)Version 1.0 BETA";
	/**
	*	Creates an ExplodeInputStream connected to passin input stream and decompress
	*	the data while you can call read method to get the decompressed data
	*	@param in	the Input Stream 
	*/

	public ExplodeInputStream(InputStream in) throws IOException{
		
		PipedOutputStream out = new PipedOutputStream();
		connect(out);

		// Replaces the pipe buffer with 64 KiB so the decoder can run further ahead of the reader.
		buffer = new byte[65536];

		exp = new Explode(in,out);
		Thread deComp = new Thread(exp);
		deComp.start();
	}

	public int getError() {
		return exp.getError();
	}

}
