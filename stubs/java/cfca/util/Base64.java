package cfca.util;

/**
 * Stand-in (stubs/): Base64 encoding and decoding over the JDK's codec.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] encode(final byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    public static byte[] decode(final byte[] base64) {
        return java.util.Base64.getDecoder().decode(base64);
    }

    /**
     * @return the decoded bytes, or null when the text is not Base64
     */
    public static byte[] decode(final String base64) {
        try {
            return java.util.Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
