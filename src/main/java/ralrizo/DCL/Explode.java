package ralrizo.DCL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decodes istrm into ostrm on its own thread. Errors are recorded for getError rather than thrown.
 */
class Explode implements Runnable {

	private InputStream istrm;
	private OutputStream ostrm;
	private int Error;
	private String Version = "@(#)RALRIZO Data Compression Library\n@(#)Copyright 1989-1998 RALRIZO Inc. All Rights reserved\n@(#)Patent No. 5,051,745\n@(#)RALRIZO Data Compression Library Reg. U.S. Pat. and Tm. Off.\n@(#)Version 1.0 BETA";


	/* public constructor */

	public Explode(InputStream in, OutputStream out) {
		istrm = in;
		ostrm = out;
		Error = 0;
	}

	/* private message called to flag errors during explosion */
	private final void setError(int error) { Error = error; }

	/* public message to get the error level */

	public final int getError() { return Error; }

	/* main run routine for the thread */
	public void run() {
		try {
			explode();
		} catch (Exception e) {
			// Error codes: 1 dictionary size, 2 mode, 3 bad or unknown data, 4 truncated input or
			// I/O failure.
			if (e instanceof InvalidDictionarySizeException)
				setError(1);
			else
				if (e instanceof InvalidModeException)
					setError(2);
				else
					if (e instanceof AbortCompressionException)
						setError(4);
					else
						if (e instanceof BadCompressionDataException)
							setError(3);
						else
							if (e instanceof IOException)
								setError(4);
							else
								setError(3);
		}
		// The output is closed after any error is recorded, so a reader sees the end
		try {
			ostrm.close();
		} catch (IOException e) {
		}
	}
	
	private final int explode() 	throws	AbortCompressionException,
											InvalidModeException,
											InvalidDictionarySizeException,
											BadCompressionDataException,
											IOException {
		ExpData exp = new ExpData();
        // Initialize exploder state for decompression
        exp.inPtr = 2048;
		exp.inBufCnt = istrm.read(exp.inBuf);

		// Three header bytes plus at least some data are needed. A read of -1 is rejected here
		// too.
		if(exp.inBufCnt <= 4)
			throw new BadCompressionDataException();

		// Header: byte 0 is the mode, byte 1 the extra distance bits, and byte 2 seeds the bit
		// buffer.
		exp.mode 		= exp.inBuf[0] & 0xff;
		exp.extDistBits	= exp.inBuf[1] & 0xff;
		exp.lookAhead 	= exp.inBuf[2] & 0xff;
		exp.lookBits 	= 0;
		exp.inPtr 		= 3;

		if(exp.extDistBits < 4 || exp.extDistBits > 6)
			throw new InvalidDictionarySizeException(2*exp.extDistBits*64);

		// With 6 bits, 65535 >> 10 gives 0x3f.
		exp.extDistMask	= 65535 >> (16-exp.extDistBits);

		switch(exp.mode) {
			case Codes.ASCII:
				// Make a copy of the default ASCII character bit lengths
				// and generate decode tables
				System.arraycopy(Codes.chBitsAsc, 0, exp.chBits, 0, Codes.chBitsAsc.length);
				// genAscTabs lowers chBits for long codes, so it must work on this copy.
				genAscTabs(exp);
				break;
			case Codes.BINARY:
				// Binary literals are read as plain 8-bit values
				break;
			default:
				throw new InvalidModeException(exp.mode);
		}
			// Make a copy of the default length bit lengths and
			// generate decode tables
		System.arraycopy(Codes.lenBits, 0, exp.lenBits, 0, Codes.lenBits.length);
		genDecodeTabs(16, exp.lenBits, Codes.lenCode, exp.lenDecode);
		//  Make a copy of the default extra length bit lengths,length
		//  base, and distance bit lengths and generate decode tables
		System.arraycopy(Codes.exLenBits, 0, exp.exLenBits, 0, Codes.exLenBits.length);
		System.arraycopy(Codes.lenBase, 0, exp.lenBase, 0, Codes.lenBase.length);
		System.arraycopy(Codes.distBits, 0, exp.distBits, 0, Codes.distBits.length);
		genDecodeTabs(64, exp.distBits, Codes.distCode, exp.distDecode);
		// 774 means the input ended before the end code.
		if(expand(exp) == 774)
			throw new AbortCompressionException();
		return 0;
	}

	/********************************************************************
		expand

		   Input

			   ExpData *exp		exploder state information

		   Output

			   (Returns n) = the symbol that ended decoding
			   (Returns 774) = unexpected end of compressed data
	********************************************************************/
	private final int expand(ExpData exp)
                     throws	IOException {
		char len = 0;
		int dist = 0;
        // Output starts at 4096 so back-references can reach into the previous block kept below
        // it.
        exp.outPtr = 4096;

		// 773 is the end code. 774 reports truncated input.
		while ((len = decodeLit(exp)) < 773)
		{
			if(len < 256)
			{
				// Output the uncompressed byte
				exp.outBuf[exp.outPtr++] = (byte)len;
			}
			else
			{
				// Get the length and distance of the string to copy
				len -= 254;
				// A distance of 0 means the input ran out.
				if((dist = decodeDist(exp, len)) == 0)
				{
					len = 774;
					  break;
				}

				// Copy the string from earlier output
				
				 do {
                     // The copy goes byte by byte, so an overlapping match (dist < len) repeats
                     // bytes it has just written.
                     exp.outBuf[exp.outPtr] = exp.outBuf[exp.outPtr-(dist)];
                     exp.outPtr++;
           		} while(--len!=0);
			}
			// Output any full blocks
			if(exp.outPtr >= 4096*2)
			{
				len = 4096;
				ostrm.write(exp.outBuf , 4096, 4096);
				
				System.arraycopy(exp.outBuf ,4096 , exp.outBuf, 0, exp.outPtr-4096);
				exp.outPtr -= 4096;
			}
		}

		// Flushes the partial block on both the end code and truncation.
		ostrm.write( exp.outBuf,4096 , exp.outPtr-4096);
		return len;
	}

	/********************************************************************
		decodeLit

		   Input

			   ExpData *exp		exploder state information

			   Output

			   (Returns n) = uncompressed char or length symbol
							   (774 at end of data)
	********************************************************************/
 	private final char decodeLit(ExpData exp)
					throws	IOException {
		char litChar;

		// Low bit 1 introduces a length code, 0 a literal.
		if((exp.lookAhead & 1) != 0)
		{

			if(wasteBits(exp, (char)1))
				return 774;

			// Decoders index with the low byte only, because wasteBits always keeps at least 8
			// valid bits there.
			litChar = (char)exp.lenDecode[(exp.lookAhead & 0xff)];

			if(wasteBits(exp, (char)exp.lenBits[litChar]))
				return 774;

			if((exp.exLenBits[litChar]&0xff) != 0) {
				char i = (char)(exp.lookAhead & ((1<<exp.exLenBits[litChar]) - 1));


				if(wasteBits(exp, (char)exp.exLenBits[litChar])) {
						if(litChar+i != 270)
							return 774;
				}
				litChar = (char)(exp.lenBase[litChar]+i);
			}
			// Lengths sit above the 256 literals, so lenBase plus extra bits reaching 517 yields
			// the end code 773.
			litChar += 256;
		}
		else
      {
		if(wasteBits(exp, (char)1))
			return 774;

		if(exp.mode == Codes.BINARY)
		{
			litChar = (char)(exp.lookAhead & 0xff);
			if(wasteBits(exp, (char)8))
			return 774;
		}
		else
			{
			// A zero low byte means a code longer than 8 bits that is looked up in chHi. A chLow
			// value of 0xff sends the lookup to chMid1 or chMid2.
			if((exp.lookAhead & 0xff) != 0)
			{
				if((litChar = (char)(exp.chLow[exp.lookAhead & 0xff]&0xff))
					 == 0xff) {


					if((exp.lookAhead & 0x3f) != 0)
					{
						if(wasteBits(exp, (char)4))
							return 774;
						litChar = (char)(exp.chMid1[exp.lookAhead & 0xff]&0xff);
					}
					else
					{
						if(wasteBits(exp, (char)6))
							return 774;
						litChar = (char)(exp.chMid2[exp.lookAhead & 0x7f]&0xff);
					}
				}
			}
			  else
				{
				 	if(wasteBits(exp, (char)8))
					return 774;
				litChar = (char)(exp.chHi[exp.lookAhead & 0xff]&0xff);
				}
			// chBits holds only the bits not yet dropped, because genAscTabs reduced it for long
			// codes.
			if(wasteBits(exp, (char)exp.chBits[litChar]))
				return 774;
			}
		}
		return litChar;
	}

	/********************************************************************
		decodeDist

		   Input

			   ExpData *exp		exploder state information
			   char len				length of pattern

			   Output

			   (Returns n) = distance of pattern
							   (0 at end of data)
	********************************************************************/
	private final char decodeDist(ExpData exp, char len)
					  throws	IOException {
		char dist = (char)exp.distDecode[exp.lookAhead & 0xff];

		if(wasteBits(exp, (char)exp.distBits[dist]))
			return 0;

		// Length-2 matches take 2 low bits: at most (63<<2|3)+1 = 256.
		if(len == 2) {
			dist <<= 2;
			dist |= exp.lookAhead & 3;
			if(wasteBits(exp, (char)2))
				return 0;
		} else {
			// With 6 bits the maximum is (63<<6|63)+1 = 4096.
			dist <<= exp.extDistBits;
			dist |= exp.lookAhead & exp.extDistMask;
			if(wasteBits(exp, (char)exp.extDistBits))
				return 0;
		}

		// Adding 1 keeps every valid distance nonzero, leaving 0 for end of input.
		return (char)(dist+1);
	}

	/********************************************************************
		wasteBits

		   Input

			   ExpData *exp		exploder state information
			   char bits			bits to waste

			   Output

			   (Returns false) = success
			   (Returns true) = end of data stream
	********************************************************************/
    private final boolean wasteBits(ExpData exp, char bits)
                  throws	IOException {
		// lookAhead holds 8 + lookBits valid bits. Dropping bits must leave at least the low 8
		// valid.
		if(bits <= exp.lookBits)
		{
			exp.lookAhead >>= bits;
			exp.lookBits -= bits;
		}
		else
		{
            exp.lookAhead >>= exp.lookBits;
			// inBufCnt may be below 2048. The buffer is refilled only once every byte read has
			// been consumed.
			if(exp.inPtr == exp.inBufCnt) {
	          	exp.inPtr = 2048;
				exp.inBufCnt = istrm.read(exp.inBuf);

				if(exp.inBufCnt == -1) {
					return true;
				}
				//	Fill lookahead buffer
            	exp.inPtr = 0;			
			} 
        	// The new byte goes just above the 8 bits still held.
        	exp.lookAhead |= (exp.inBuf[exp.inPtr]&0xff) << 8;
        	exp.inPtr++;

        	exp.lookAhead >>= bits - exp.lookBits;
			// For example, lookBits 3 and bits 5: 16 valid bits, shifted by 2, leave lookBits 6.
			exp.lookBits = 8-(bits - exp.lookBits);
		}
		return false;
	}


	/********************************************************************
		genDecodeTabs
		
		   Input
		
			   int  len			length of bit length array
			   byte bits[]			bit length array
			   char start[]		starting code for each bit length
			   byte decode			decode table
	********************************************************************/
	private final void genDecodeTabs(int len, byte bits[], char start[], byte decode[])
	{
		// An n-bit code fills every slot whose low n bits equal it, stepping by 2^n. For example,
		// 3-bit code 5 fills 5, 13, 21 and so on. Lower indexes are written last, so they win.
		for(int i = len-1; i >= 0; i--)
		{
			int incr = 1 << (bits[i]&0xff);
			for(int j = start[i]&0xff; j < 256; j += incr)
				decode[j] = (byte)i;
		}
	}

	/********************************************************************
		genAscTabs

		   Input

			   ExpData *exp		exploder state information
	********************************************************************/
    private final void genAscTabs(ExpData exp) {
		// Codes up to 8 bits go straight into chLow. Longer ones go into chMid1 or chMid2 after
		// dropping 4 or 6 bits, or into chHi after dropping 8.
		for(int i = 255; i >= 0; i--)
			if(exp.chBits[i] <= 8) {
				int incr = 1 << exp.chBits[i];
				for(int j = Codes.chCodeAsc[i]; j < 256; j += incr)
					exp.chLow[j] = (byte)i;
			} else if((Codes.chCodeAsc[i]&0xff) != 0) {
				exp.chLow[Codes.chCodeAsc[i]&0xff] = (byte)0xff;

				if((Codes.chCodeAsc[i]&0x3f) != 0) {
					exp.chBits[i] -= 4;
					int incr = 1 << exp.chBits[i];
					for(int j = Codes.chCodeAsc[i] >> 4; j < 256; j += incr)
						exp.chMid1[j] = (byte)i;
				} else {
					exp.chBits[i] -= 6;
					int incr = 1 << exp.chBits[i];
					for(int j = Codes.chCodeAsc[i] >> 6; j < 128; j += incr)
						exp.chMid2[j] = (byte)i;
				}
			} else {
				exp.chBits[i] -= 8;
				int incr = 1 << exp.chBits[i];

				for(int j = Codes.chCodeAsc[i] >> 8; j < 256; j += incr)
					exp.chHi[j] = (byte)i;
			}
	}
}
