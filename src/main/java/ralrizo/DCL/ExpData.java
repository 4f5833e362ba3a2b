/*
 * Per-run decompression state: header values, the bit reader's lookahead and buffers, and decode
 * tables indexed by the low eight lookahead bits.
 */
package ralrizo.DCL;

class ExpData {

	private String Version = "@(#)RALRIZO Data Compression Library\n@(#)Copyright 1989-1998 RALRIZO Inc. All Rights reserved\n@(#)Patent No. 5,051,745\n@(#)RALRIZO Data Compression Library Reg. U.S. Pat. and Tm. Off.\n@(#)Version 1.0 BETA";
	
	int distance;
	int mode;
	int outPtr;
	int extDistBits;
	int extDistMask;
	int lookAhead;
	int lookBits;
	int inPtr;
	int inBufCnt;
	/**
	 * Indices below 4096 hold earlier output for back-references; new bytes start at 4096 and are
	 * flushed in 4096-byte blocks.
	 */
	byte outBuf[] = new byte[8708];
	byte inBuf[] = new byte[2048];
	byte distDecode[] = new byte[256];
	byte lenDecode[] = new byte[256];
	byte chLow[] = new byte[256];
	byte chMid1[] = new byte[256];
	byte chMid2[] = new byte[128];
	byte chHi[] = new byte[256];
	byte chBits[] = new byte[256];
	byte distBits[] = new byte[64];
	byte lenBits[] = new byte[16];
	byte exLenBits[] = new byte[16];
	char lenBase[] = new char[16];
}
