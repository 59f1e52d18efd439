package com.siemens.mp.misc;

/**
 * The class StringConverter provides static methods to convert from
 * different character set representations of Strings (Unicode, GSM 7-bit format)
 * to Strings in Java-supported Unicode charset and vice versa.<br>
 * It offers static conversion methods only.
 *
 */
public class StringConverter
{

    /**
     * Marker byte 0xff that ends 7-bit strings, both when reading them and when padding them.
     */
    protected static final byte TERMINATOR_7BITS = -1;
/*
 * Reserve memory for the native conversion algorithms
 */
    private final static NativeMem  memInst = new NativeMem();
/**
 * @param str The Unicode-String to be converted
 * @return byte-array in GSM format
 */
    public static  byte[] Unicode2GSM(String str) {
	return(Unicode2GSM0(str,memInst));
    }
/*
 * @param gsmBytes <code>byte</code> - array in GSM format which is to be converted into a Unicode-String
 * @return Unicode-String created from the GSM format byte-array given as argument
 */
    public static       String GSM2Unicode(byte[] gsmBytes) {
	return(new String(GSM2Unicode0(gsmBytes,memInst)));
    }
    private static native byte[] Unicode2GSM0(String str,NativeMem memIn);
    private static native char[] GSM2Unicode0(byte[] bGSM,NativeMem memIn);
    /**
     * Returns a copy holding the bytes before the first -1, or the whole array if there is no -1.
     */
    private static	byte[] truncateToTerminator( byte[] bTerm)
    {
	int strLength;
	// -1 marks the end of the string
	for (strLength = 0; strLength<bTerm.length; strLength++) {
	    if ( bTerm[strLength] == -1) {
		break;
	    }
	}
	byte[] bTrunc = new byte[strLength];
	for (int k = 0; k < strLength; k++) {
	    bTrunc[k] = bTerm[k];
	}
	return bTrunc;
    }
/**
 * returns a String in Unicode format from a byte-array which is in GSM 7-bit format and 
 * terminated by -1
 * @param bGSM the byte-array to be converted
 * @return Unicode-String representation of bGSM
 */
    public static String GsmTerminatedToString( byte bGSM[])
    {
	byte[] trunc = truncateToTerminator( bGSM );
	// Empty input skips the native conversion and returns an empty string.
	if( trunc.length > 0)
	    return GSM2Unicode( trunc );
	else
	    return new String("");
    }
	/**
	 * the specified ExEn charset string is returned as a Java-supported String
	 * @param bExEn the byte[] which is terminated by -1 (i.e. 0b11111111 )
	 */
    public static String ExEnTerminatedToString( byte bExEn[])
    {
	// This result is also cut at exen2ascii's own end-of-string byte 127, if one comes before -1.
	return CharsetConverter.exen2ascii( truncateToTerminator( bExEn ) );
    }
    private static byte[] toTerminated(byte bIn[], int desiredLengthOfReturnedArray )
    {
	byte bReturn[] = new byte[ desiredLengthOfReturnedArray ];
	// Bytes beyond the requested length are dropped; a shorter input is padded with the
	// terminator.
	int len = Math.min( bIn.length, bReturn.length );
	int k;
	for(k = 0; k < len; k++ )
	    bReturn[k] = bIn[k];
	for(; k < bReturn.length; k++ )
	    bReturn[k] = TERMINATOR_7BITS;
	// Forces the last byte to be a terminator even when the input fills the array, so the text is
	// shortened by one byte. A length of 0 makes k-1 equal -1 and throws
	// ArrayIndexOutOfBoundsException.
	bReturn[k-1] = TERMINATOR_7BITS;
	return bReturn;
    }
	/**
	 * creates a terminated ExEn byte-array (last element is -1, i.e. 0b11111111)
	 * @param s The Java String given as ASCII which is to be converted
	 * @param desiredLengthOfReturnedArray The number of bytes the return value will consist of
	 * @return given String in ExEn format terminated by <B>-1</B>
	 */
    public static byte[] StringToExEnTerminated( String s, int desiredLengthOfReturnedArray)
    {
	// For example, "ab" with length 4 gives the ExEn codes for 'a' and 'b' followed by -1, -1.
	return toTerminated( CharsetConverter.ascii2exen( s ), desiredLengthOfReturnedArray );
    }
	/**
	 * creates a GSM 7-bit byte-array (last element is -1, i.e. 0b11111111)
	 * @param s The Java String given as ASCII which is to be converted
	 * @param desiredLengthOfReturnedArray The number of bytes the return value will consist of
	 * @return given String in GSM format terminated by <B>-1</B>
	 */
    public static byte[] StringToGsmTerminated( String s, int desiredLengthOfReturnedArray)
    {
	// The GSM table maps '\n' to 10, which is the GSM end-of-string byte, so a newline would end
	// the text when it is read back through gsm2ascii.
	return toTerminated( CharsetConverter.ascii2gsm( s ), desiredLengthOfReturnedArray );
    }
};
