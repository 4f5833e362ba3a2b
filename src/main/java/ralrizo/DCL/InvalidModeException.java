package ralrizo.DCL;

/**
 * Signals that an invalid mode has been encountered.
 *
 */
public class InvalidModeException extends Exception{
    private String Version =
        "@(#)RALRIZO Data Compression Library\n" +
        "@(#)Copyright 1989-1998 RALRIZO Inc. All Rights reserved\n" +
        "@(#)Patent No. 5,051,745\n" +
        "@(#)RALRIZO Data Compression Library Reg. U.S. Pat. and Tm. Off.\n" +
        "@(#)Version 1.0 BETA";
    
    /**
     * Constructs the InvalidModeException with no detail message.
     */
    public InvalidModeException(){
        super();
    }
    /**
     * Constructs an InvalidModeException with a detailed message.
     * 
     * @param mode the mode.
     */
    public InvalidModeException(int mode){
        // Mode 0 is binary and 1 is ASCII. Implode records error status 2 before throwing this.
        super("Mode was " + mode +
        ".\nValid modes are ralrizo.DCL.Codes.ASCII and ralrizo.DCL.Codes.BINARY \n");
    }
}
