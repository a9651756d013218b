package com.raltatia.components;

public final class HexUtil {
	private static HexUtil instance = null;
 
     final private static char[] HEX_DIGITS = 
        "0123456789abcdef".toCharArray();
     /**
      * Encodes the bytes of the default charset as two lowercase digits per byte; "A" gives "41".
      */
     public static String toHex(String s) {
        if ( s == null ) {
            throw new NullPointerException();
        }
        return bytesToHex(s.getBytes());
    }
    private static String bytesToHex(byte[] data) {
        char[] hexChars = new char[data.length * 2];
        for ( int i = 0; i < data.length; i++ ) {
            hexChars[ i * 2 ] = HEX_DIGITS[ ( data[i] & 0xf0 ) >>> 4 ];
            hexChars[ i * 2 + 1 ] = HEX_DIGITS[ data[i] & 0x0f ];
        }
        return new String( hexChars );
    }
    
    /**
     * Length must be even. Each pair goes through Byte.parseByte, so the accepted pairs range from
     * 00 to 7f.
     */
    public static String fromHex(String h) {
    	byte[] b = new byte[h.length() / 2];
    	int j = 0;
    	for(int i = 0; i < h.length(); i+=2) {
    		b[j++] = Byte.parseByte(h.substring(i, i+2), 16);
    	}
    	return new String(b);
    }
}
