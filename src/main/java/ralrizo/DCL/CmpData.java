/*
 * Plain holder of compressor state as package-private fields, with fixed-size arrays allocated at
 * construction; it has no methods, so the code that fills these fields sets every rule they keep.
 */
package ralrizo.DCL;

class CmpData {
	private String Version = "@(#)RALRIZO Data Compression Library\n@(#)Copyright 1989-1998 RALRIZO Inc. All Rights reserved\n@(#)Patent No. 5,051,745\n@(#)RALRIZO Data Compression Library Reg. U.S. Pat. and Tm. Off.\n@(#)Version 1.0 BETA";

	byte distBits[]			=	new byte[64];
	int  distance;
	char distCode[]			=	new char[64];
	byte litBits[]			=	new byte[774];
	char litCode[]			=	new char[774];
	int  next[]				=	new int[518];
	char index[]			=	new char[2305];
	int  outPtr;
	int  outPos;
	byte outBuf[]			=	new byte[2050];
	byte buffer[]			=	new byte[9224];
	char sortBuf[]			=	new char[8708];
	int  extDistBits;
	int  extDistMask;
	int  mode;
	int  dictSize;
	int  lookAhead;
	int  lookBits;
	int  inPtr;
	int  inBufCnt;
}
