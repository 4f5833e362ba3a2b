/*
 * Compresses a string in one call by writing its bytes through an imploding stream, in binary
 * mode, into an in-memory buffer.
 */
package ralrizo.DCL;

import java.io.ByteArrayOutputStream;

public class CompressionHelper {


	public static ByteArrayOutputStream compressXml(String xmlDocument) {
		
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		
		try {
			
			// Uses the platform default charset.
			byte[] buf = xmlDocument.getBytes() ;
			ImplodeOutputStream implodeOut = new ImplodeOutputStream(byteOut ,Codes.BINARY , 4096);
			implodeOut.write(buf,0,buf.length);
			// Closing ends the input, and joining then waits until all compressed output has
			// reached byteOut.
			implodeOut.close();
			implodeOut.join();
			System.out.println("Compression Helper:" + byteOut.toString());
			System.out.println("Compression Helper:" + byteOut.size());
			
		} catch (Exception  e) {
			
		}
		return byteOut;
	}
	
	private static final String TRACE_TAG = "CompressionHelper";


}
