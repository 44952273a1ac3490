/*
 * An exception that carries an int code from DecryptKitErrcode. toString renders the code as
 * lowercase hexadecimal with a "0x" prefix and uses that as the key for a message in the
 * DecryptKitErrcode resource bundle for the default locale. The bundle is loaded once when the
 * class initializes, so it must be on the classpath before any of these exceptions can be created.
 */
package cfca.sadk.cmbc.tools;

import java.math.BigInteger;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * DecryptKitException CMBC 专用签名加密验签解密异常类
 * 
 * 
 */
public class DecryptKitException extends Exception {

    private static final long serialVersionUID = 5053337972928402991L;

    /** 错误码文件名称（固定） */
    private static final String basename       = "DecryptKitErrcode";

    /** 错误码文件读取语言环境（固定) */
    private static final Locale currentLocale  = Locale.getDefault();

    /** 错误码资源 */
    private static final ResourceBundle bundle = ResourceBundle.getBundle(basename, currentLocale);

    /** 错误码 */
    private int errorCode                      = DecryptKitErrcode.ERRCODE_OKAY;

    /**
     * With no message or cause, toString shows no ErrorHint part.
     */
    public DecryptKitException(int errorCode) {
        super();
        this.errorCode = errorCode;
    }

    public DecryptKitException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public DecryptKitException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Throwable(cause) sets the message to cause.toString(), so ErrorHint shows the wrapped
     * exception.
     */
    public DecryptKitException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // For example, errorCode 255 becomes "0xff". Bundle keys must therefore use lowercase hex
        // with no leading zeros.
        String errcode = "0x" + new BigInteger(String.valueOf(this.errorCode)).toString(16);
        StringBuilder builder = new StringBuilder();
        builder.append("DecryptKitException [");
        builder.append("ErrorCode=");
        builder.append(errcode);
        builder.append(", ");
        builder.append("ErrorMessage=");
        try {
            // A key absent from the bundle throws MissingResourceException, which is swallowed,
            // leaving ErrorMessage= empty.
            String message = bundle.getString(errcode);
            if (message != null) {
                builder.append(message);
            } else {
                builder.append("missing errcode message");
            }
        } catch (Exception ignore) {
        }

        // This carries the detail text, such as the validity window passed by the certificate
        // checks.
        String detailMessage = this.getMessage();
        if (detailMessage != null) {
            builder.append(", ");
            builder.append("ErrorHint=");
            builder.append(detailMessage);
        }

        builder.append("]");
        return builder.toString();
    }

}
