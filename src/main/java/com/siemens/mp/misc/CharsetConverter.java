/*
 * Converts between Java text and two 7-bit phone character sets by lookup in four 256-entry byte
 * tables, filled once in the static initializer from the two character strings, where a
 * character's position in its string is its code in the target format. Single characters go
 * straight through byte2byte or byte2char. Strings go through string2array, which writes a
 * fixed-length array padded with the target end-of-string byte, or array2string, which reads until
 * the source end-of-string byte. Codes with no table entry convert to '?'.
 */
package com.siemens.mp.misc;

/**
 * The class CharsetConverter provides static methods for converting between
 * different character sequences (strings). Currently supported are 7-Bit GSM
 * format and the (enhanced) ExEn format.
 * 
 * When converting from ASCII, a character 0x00 (aka '\0') is written as the
 * end-of-string byte of the target format. When converting to ASCII,
 * processing stops at the end-of-string byte of the source format (0x0a for
 * GSM, 0x7f for ExEn).
 * 
 * This class cannot be instantiated by application programs.
 * It offers static conversion methods only.
 * 
 */
public final class CharsetConverter {

    /*
     * 7bit GSM character set.
     */
    private static final String GSM_STRING =
        "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00e7\n\u00d8\u00f8\r\u00c5\u00e5\u00ff_\u00ff\u00ff\u00ff\u00ff\u00ff" +
        "\u00ff\u00ff\u00ff\u00ff\u00a0\u00c6\u00e6\u00df\u00c9 !\"#\u00a4%&'()*+,-./" +
        "0123456789:;<=>?\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7\u00bfabcdefghijklmnop" +
        "qrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";

    /*
     * Enhanced 7bit character set for ExEn.
     */
    private static final String EXEN_STRING =
        "\u00a3$\u00a5\u00ff\u00e0\u00e2\u00e4\u00e1\u00e8\u00ea\u00eb\u00e9\u00f2\u00f4\u00f6\u00f9\u00fc\u00fb\u00f1\u00e7\u00a9\u00ff\u00ff\u00ff\u00ff\u00ff" +
        "\u00ff\u00ff\u00c6\u00e6\u00df\u00a1 !\"#$%&'()*+,-./0123456789:;<=>?@ABCD" +
        "EFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~\u007f";

    /**
     * Each format has a replacement byte for unmapped codes and an end-of-string byte; the ASCII
     * one, 0, is what string2array treats as the end marker in its input.
     */
    private static final byte ASCII_DEFAULT = '?';
    private static final byte ASCII_EOS     = 0;
    private static final byte GSM_DEFAULT   = '?';
    private static final byte GSM_EOS       = 10;
    private static final byte EXEN_DEFAULT  = '?';
    private static final byte EXEN_EOS      = 127;

    /**
     * Tables are indexed by the unsigned value of a byte and hold the converted byte; only the
     * static initializer writes them.
     */
    private static byte[] ASCII_TO_GSM = new byte[256];
    private static byte[] GSM_TO_ASCII = new byte[256];
    private static byte[] ASCII_TO_EXEN = new byte[256];
    private static byte[] EXEN_TO_ASCII = new byte[256];

    static {
        int i;
        byte c;
        // Every slot gets '?' first so that codes absent from the strings still convert to
        // something.
        for(i = 0; i < 256; i++) {
            ASCII_TO_GSM[i] = GSM_DEFAULT;
            GSM_TO_ASCII[i] = ASCII_DEFAULT;
            ASCII_TO_EXEN[i] = EXEN_DEFAULT;
            EXEN_TO_ASCII[i] = ASCII_DEFAULT;
        }

        for(i = 0; i < GSM_STRING.length(); i++) {
            c = (byte) GSM_STRING.charAt(i);
            if (c != -1) {
                GSM_TO_ASCII[i] = c;
                ASCII_TO_GSM[(c + 256) & 0xff] = (byte) i;
            }
        }

        for(i = 0; i < EXEN_STRING.length(); i++) {
            c = (byte) EXEN_STRING.charAt(i);
            if (c != -1) {
                EXEN_TO_ASCII[i] = c;
                ASCII_TO_EXEN[(c + 256) & 0xff] = (byte) i;
            }
        }
    }

    private CharsetConverter() {
    }

    /**
     * Adding 256 and masking turns a signed byte into an index 0 to 255, e.g. -1 becomes 255.
     */
    private static final byte byte2byte(byte c, byte[] conv) {
        return conv[(c + 256) & 0xff];
    }

    private static final char byte2char(byte c, byte[] conv) {
        return (char) (byte2byte(c, conv) & 0xff);
    }

    private static final String array2string(
        byte[] s,
        byte[] conv,
        byte eos) {
        StringBuffer buf = new StringBuffer();
        int i;
        int l = s.length;
        byte c;
        for(i = 0; i < l; i++) {
            c = s[i];
            // The end-of-string byte itself is not converted, so an empty array or one starting
            // with that byte gives an empty string.
            if (c == eos) {
                break;
            }
            buf.append(byte2char(c, conv));
        }
        return buf.toString();
    }

    private static final byte[] string2array(
        String s,
        int l,
        byte[] conv,
        byte eos1,
        byte eos2) {
        byte[] buf = new byte[l];
        int i;
        int length = s.length();
        byte c;
        // The result always has exactly l bytes: a longer string is cut and a shorter one padded,
        // e.g. "AB" with l = 4 fills the last two slots with eos1, which is written as eos2; a
        // '\0' inside the string is likewise written as eos2.
        for(i = 0; i < l; i++) {
            c = (i < length) ? (byte) s.charAt(i) : eos1;
            buf[i] = (c == eos1) ? eos2 : byte2byte(c, conv);
        }
        return buf;
    }

    public final static byte ascii2gsm(char c) {
        return byte2byte((byte) c, ASCII_TO_GSM);
    }

    public final static byte[] ascii2gsm(String s, int l) {
        return string2array(s, l, ASCII_TO_GSM, ASCII_EOS, GSM_EOS);
    }

    /**
     * The array has exactly one byte per character, so no end-of-string byte is added unless the
     * string itself contains '\0'.
     */
    public final static byte[] ascii2gsm(String s) {
        return ascii2gsm(s, s.length());
    }

    public final static char gsm2ascii(byte c) {
        return byte2char(c, GSM_TO_ASCII);
    }

    /**
     * Reading stops at byte 10, so that code never reaches the lookup table when a whole array is
     * converted.
     */
    public final static String gsm2ascii(byte[] s) {
        return array2string(s, GSM_TO_ASCII, GSM_EOS);
    }

    public final static byte ascii2exen(char c) {
        return byte2byte((byte) c, ASCII_TO_EXEN);
    }

    public final static byte[] ascii2exen(String s, int l) {
        return string2array(s, l, ASCII_TO_EXEN, ASCII_EOS, EXEN_EOS);
    }

    public final static byte[] ascii2exen(String s) {
        return ascii2exen(s, s.length());
    }

    public final static char exen2ascii(byte c) {
        return byte2char(c, EXEN_TO_ASCII);
    }

    public final static String exen2ascii(byte[] s) {
        return array2string(s, EXEN_TO_ASCII, EXEN_EOS);
    }
}
