package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class UrlUtil {
    private static final Vector listeners = new Vector();

    public static void flushStore() {
        getStore().flush();
    }

    public static byte[] loadBytes(String name) {
        return getStore().readRecord(name);
    }

    public static DataInput openInput(String name) {
        byte[] bytes = getStore().readRecord(name);

        if (bytes == null)
            return null;
        else
            return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    public static boolean exists(String name) {
        return getStore().hasRecord(name);
    }

    public static void register(AppSession inst) {
        listeners.addElement(inst);
    }

    public static void skipBytes(DataInput in, int n) throws IOException {
        if (n < 0)
            throw new IndexOutOfBoundsException();

        byte[] buf = new byte[Math.min(2048, n)];
        while (n > 0) {
            int readLen = Math.min(n, buf.length);
            in.readFully(buf, 0, readLen);
            n -= readLen;
        }
    }

    private static Storage getStore() {
        return AppSession.getInstance().getStorage();
    }

    private static final char[] HEX_DIGITS = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * URL-encodes a string of characters using UTF-8 encoding. Spaces become
     * '+', non-BMP characters are supported.
     *
     * @param in string
     * @return encoded string
     */
    public static String urlEncode(String in) {
        byte[] inputBytes = new byte[encodeUtf8(in, null, 0)];
        encodeUtf8(in, inputBytes, 0);

        int inputLen = inputBytes.length;
        StringBuffer ret = new StringBuffer(inputLen);
        for (int i = 0; i < inputLen; ++i) {
            byte c = inputBytes[i];

            // Leave alphanumeric and unreserved characters alone.
            if ('A' <= c && c <= 'Z' || 'a' <= c && c <= 'z'
                    || '0' <= c && c <= '9' || c == '-' || c == '_' || c == '.'
                    || c == '!' || c == '~' || c == '*' || c == '\'' || c == '('
                    || c == ')') ret.append((char) c);
                // Replace spaces by a '+' character.
            else if (c == ' ') ret.append('+');
                // Escape everything else.
            else {
                ret.append('%');
                ret.append(HEX_DIGITS[(c >> 4) & 0x0F]);
                ret.append(HEX_DIGITS[c & 0x0F]);
            }
        }
        return ret.toString();
    }

    /**
     * Encodes the Unicode characters in a string to UTF-8 and returns the
     * end offset. Surrogate pairs are combined into one code point; when
     * dst is null only the length is computed.
     */
    private static int encodeUtf8(String s, byte dst[], int dstOffset) {
        int strlen = s.length();
        for (int src = 0; src < strlen; ++src) {
            int c = s.charAt(src);

            if (c >= 0xD800 && c <= 0xDFFF) {
                if ((src + 1 < strlen) &&
                        ((s.charAt(src + 1) & 0xFC00) ^ (c & 0xFC00)) == 0x400) {
                    // Combine surrogate pairs.
                    src += 1;
                    int lo = s.charAt(src);

                    if ((s.charAt(src) & 0xFC00) == 0xD800) {
                        // Handle cases where the low surrogate
                        // appears before the high surrogate in
                        // the input.
                        lo = c;
                        c = s.charAt(src);
                    }

                    c = 0x10000 + (((c & 0x3FF) << 10) | (lo & 0x3FF));
                }
            }

            // Append the UTF-8 encoded pattern whose shape is
            // dictated by the number of bytes.
            if (c > 0x7F) {
                if (c > 0x7FF) {
                    if (c > 0xFFFF) {
                        if (dst != null) {
                            dst[dstOffset] = (byte) (0xF0 | (c >> 18));
                            dst[dstOffset + 1] = (byte) (0x80 | ((c >> 12) & 0x3F));
                            dst[dstOffset + 2] = (byte) (0x80 | ((c >> 6) & 0x3F));
                            dst[dstOffset + 3] = (byte) (0x80 | (c & 0x3F));
                        }
                        dstOffset += 4;
                    } else {
                        if (dst != null) {
                            dst[dstOffset] = (byte) (0xE0 | (c >> 12));
                            dst[dstOffset + 1] = (byte) (0x80 | ((c >> 6) & 0x3F));
                            dst[dstOffset + 2] = (byte) (0x80 | (c & 0x3F));
                        }
                        dstOffset += 3;
                    }
                } else {
                    if (dst != null) {
                        dst[dstOffset] = (byte) (0xC0 | (c >> 6));
                        dst[dstOffset + 1] = (byte) (0x80 | (c & 0x3F));
                    }
                    dstOffset += 2;
                }
            } else {
                if (dst != null) dst[dstOffset] = (byte) c;
                dstOffset += 1;
            }
        }
        return dstOffset;
    }
}
