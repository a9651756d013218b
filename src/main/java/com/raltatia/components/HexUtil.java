package com.raltatia.components;

import java.io.UnsupportedEncodingException;

public final class HexUtil {
	private static HexUtil instance = null;
 
     final private static char[] HEX_DIGITS = 
        "0123456789abcdef".toCharArray();
     /**
      * Encodes the UTF-8 bytes as two lowercase digits per byte; "A" gives "41".
      */
     public static String toHex(String s) throws UnsupportedEncodingException {
        if ( s == null ) {
            throw new NullPointerException();
        }
        return bytesToHex(s.getBytes("UTF-8"));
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
     * Length must be even. Each pair is one byte, 00 to ff.
     */
    public static String fromHex(String h) {
    	byte[] b = new byte[h.length() / 2];
    	int j = 0;
    	for(int i = 0; i < h.length(); i+=2) {
    		b[j++] = (byte) Integer.parseInt(h.substring(i, i+2), 16);
    	}
    	return new String(b);
    }
}
