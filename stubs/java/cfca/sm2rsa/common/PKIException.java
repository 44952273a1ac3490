package cfca.sm2rsa.common;

/**
 * Stand-in (stubs/): the toolkit's checked exception, raised by every toolkit call that fails.
 */
public class PKIException extends Exception {

    private static final long serialVersionUID = 1L;

    public PKIException(final String message) {
        super(message);
    }

    public PKIException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
