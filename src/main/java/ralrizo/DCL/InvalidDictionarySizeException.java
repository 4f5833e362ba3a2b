package ralrizo.DCL;

/**
 * Signals that an invalid dictionary size has been encountered.
 *
 */
public class InvalidDictionarySizeException extends Exception{
    private String Version =
        "@(#)RALRIZO Data Compression Library\n" +
        "@(#)Copyright 1989-1998 RALRIZO Inc. All Rights reserved\n" +
        "@(#)Patent No. 5,051,745\n" +
        "@(#)RALRIZO Data Compression Library Reg. U.S. Pat. and Tm. Off.\n" +
        "@(#)Version 1.0 BETA";
    
    /**
     * Constructs the InvalidDictionarySizeException with no detail message.
     */
    public InvalidDictionarySizeException(){
        super();
    }
    /**
     * Constructs an InvalidDictionarySizeException with a detailed message.
     * 
     * @param dictsize the dictionary size.
     */
    public InvalidDictionarySizeException(int dictsize){
        // Implode accepts only these sizes and records error status 1 before throwing this.
        super("Dictionary size was " + dictsize +
                    ".\nValid dictionary sizes are 1024, 2048, and 4096.\n");
    }
}
