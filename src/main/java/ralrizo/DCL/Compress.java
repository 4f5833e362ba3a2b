package ralrizo.DCL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;

public class Compress extends Thread {

	private ImplodeOutputStream iout;
	private InputStream in;
	private int length;
	private CRC32 Crc;
    
	//Constructor 
	public Compress(InputStream in , OutputStream out) throws IOException {
		
		try {
			iout= new ImplodeOutputStream(out, Codes.ASCII , 4096);
		
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		this.in = in;
		length =0;
		Crc = new CRC32();
	}


	// thread run method
	public void run() {
		byte buf[] = new byte[512];
		int n;
		Crc.reset();
		try {
			
			// Reading stops on end of stream (-1) and also on a read of zero bytes.
			while( (n = in.read(buf)) > 0) {
				iout.write(buf, 0, n);
				//Update CRC value and length
				Crc.update(buf, 0, n);
				length += n;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The compressor is closed after a failure too, so its thread ends the output
		try {
			// Closing before join lets the compressor thread see the end of input and finish.
			iout.close();
			iout.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//return the length

	public final int getLength() { return length; }
	/**
	 * The CRC32 value is 32 bits, so the int cast keeps every bit. Values above 2^31-1 come back
	 * negative.
	 */
	public final int getCRC() {return (int) Crc.getValue(); }
}
