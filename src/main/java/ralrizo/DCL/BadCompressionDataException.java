/*
 * Checked exception for unusable compressed input; the exploder throws it when its first read
 * returns four bytes or fewer, and records it as error 3.
 */
package ralrizo.DCL;

class BadCompressionDataException extends Exception {
	private String Version = "@(#)RALRIZO Data Compression Library\n@(#)Copyright 1989-1998 RALRIZO Inc. All Rights reserved\n@(#)Patent No. 5,051,745\n@(#)RALRIZO Data Compression Library Reg. U.S. Pat. and Tm. Off.\n@(#)Version 1.0 BETA";

	protected BadCompressionDataException() {
		super("The encoding used in the data stream is invalid.\n"
			  + "This indicates corruption of the data stream.\n");
	}
}
