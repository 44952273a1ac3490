/*
 * Exposes the kit to PHP callers as static methods that turn exceptions into return values after
 * logging them. Each call is forwarded to one shared CMBCDecryptKit. The integer methods return
 * the exception's error code, or ERRCODE_UNKNOWN for any other exception. The string methods
 * return the result text on success and otherwise an error string starting with $ERRCODE=0x, so
 * callers tell failure apart by that prefix.
 */
package cfca.sadk.cmbc.tools.php;

import cfca.sadk.cmbc.tools.CMBCDecryptKit;
import cfca.sadk.cmbc.tools.DecryptKit;
import cfca.sadk.cmbc.tools.DecryptKitErrcode;
import cfca.sadk.cmbc.tools.DecryptKitException;

import org.apache.log4j.Logger;

public final class PHPDecryptKit {
  private static final Logger logger = Logger.getLogger(PHPDecryptKit.class);

  /**
   * A single instance used by every method here, so whatever state Initialize leaves in it is seen
   * by later calls.
   */
  static final DecryptKit decryptKit = new CMBCDecryptKit();

  private PHPDecryptKit() {}

  public static final int Initialize(String myPrivateFile, String myPrivateFilePassword, String myCMBCCertFile) {
    try {
      return decryptKit.Initialize(myPrivateFile, myPrivateFilePassword, myCMBCCertFile);
    } catch (DecryptKitException e) {
      logger.error("Initialize Failure", e);
      return e.getErrorCode();
    } catch (Exception e) {
      logger.error("Initialize Failure", e);
    }

    // Reached only after an exception other than DecryptKitException, because success and
    // DecryptKitException both return earlier.
    return DecryptKitErrcode.ERRCODE_UNKNOWN;
  }

  public static final int Initialize(String myConfigFile) {
    try {
      return decryptKit.Initialize(myConfigFile);
    } catch (DecryptKitException e) {
      logger.error("Initialize Failure", e);
      return e.getErrorCode();
    } catch (Exception e) {
      logger.error("Initialize Failure", e);
    }

    return DecryptKitErrcode.ERRCODE_UNKNOWN;
  }

  public static final int Uninitialize() {
    try {
      return decryptKit.Uninitialize();
    } catch (DecryptKitException e) {
      logger.error("Uninitialize Failure", e);
      return e.getErrorCode();
    } catch (Exception e) {
      logger.error("Uninitialize Failure", e);
    }

    return DecryptKitErrcode.ERRCODE_UNKNOWN;
  }

  public static final String SignAndEncryptMessage(String base64PlainMessage) {
    try {
      return decryptKit.SignAndEncryptMessage(base64PlainMessage);
    } catch (DecryptKitException e) {
      logger.error("SignAndEncryptMessage Failure", e);
      // %h prints the Integer's hashCode, which is its own value, in hex: ERRCODE_UNKNOWN appears as
      // 0x70010000.
      return String.format("$ERRCODE=0x%h, ERRHINT=%s", e.getErrorCode(), e.getMessage());
    } catch (Exception e) {
      logger.error("SignAndEncryptMessage Failure", e);
      // Other exceptions report ERRCODE_UNKNOWN with their own message, which prints as 'null'
      // when the exception has none.
      return String.format("$ERRCODE=0x%h, ERRHINT=%s", DecryptKitErrcode.ERRCODE_UNKNOWN, e.getMessage());
    }
  }

  public static final String DecryptAndVerifyMessage(String base64EnvelopeMessage) {
    try {
      return decryptKit.DecryptAndVerifyMessage(base64EnvelopeMessage);
    } catch (DecryptKitException e) {
      logger.error("DecryptAndVerifyMessage Failure", e);
      return String.format("$ERRCODE=0x%h, ERRHINT=%s", e.getErrorCode(), e.getMessage());
    } catch (Exception e) {
      logger.error("DecryptAndVerifyMessage Failure", e);
      return String.format("$ERRCODE=0x%h, ERRHINT=%s", DecryptKitErrcode.ERRCODE_UNKNOWN, e.getMessage());
    }
  }
}
