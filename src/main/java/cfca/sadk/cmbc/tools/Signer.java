/*
 * Loads a signing key and its certificate from one file and proves they belong together. load
 * checks the arguments and the file, asks the subclass for the mechanism, key type and extension,
 * and calls loadPrivateKey before loadCertificate, comparing each algorithm with the key type. It
 * then signs and verifies a fixed message. privateKey and signedCert are set as soon as each one
 * loads, so after a failed load they can hold values that did not pass every check.
 */
package cfca.sadk.cmbc.tools;

import cfca.sm2rsa.common.Mechanism;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.io.File;
import java.security.PrivateKey;

abstract class Signer {
  PrivateKey privateKey;
  X509Cert signedCert;

  Signer() {
    this.privateKey = null;
    this.signedCert = null;
  }

  /**
   * Returns true on success, and every failure throws, so false is never returned. For example,
   * 'key.SM2' passes the extension check because the extension is lowercased, while 'key' has no
   * dot, yields null and fails it.
   */
  final boolean load(String myPrivateFile, String myPrivateFilePassword) throws DecryptKitException {
    PrivateKey prvKey;

    X509Cert cert;

    String keyAlg;
    String certAlg;

    if (myPrivateFile == null) throw new DecryptKitException(DecryptKitErrcode.ERRCODE_MISSING_PARAMETERS_PRIVATEKEY);

    if (myPrivateFilePassword == null)
      throw new DecryptKitException(DecryptKitErrcode.ERRCODE_MISSING_PARAMETERS_PASSWORD);

    File privateFile = new File(myPrivateFile);

    if (!privateFile.exists())
      throw new DecryptKitException(DecryptKitErrcode.ERRCODE_FILE_NOT_FOUND_PRIVATEKEY);

    Mechanism sigMechanism = getMechanism();
    String keyType = getKeyType();
    String allowedExtensionName = getAllowedExtensionName();
    String extensionName = getExtensionFilename(privateFile.getName());

    if (!allowedExtensionName.equals(extensionName))
      throw new DecryptKitException(DecryptKitErrcode.ERRCODE_FILE_EXTENSION_NOTMATCH_PRIVATEKEY);

    prvKey = loadPrivateKey(myPrivateFile, myPrivateFilePassword);
    this.privateKey = prvKey;

    keyAlg = prvKey.getAlgorithm();

    // check keyType
    if (!keyType.equalsIgnoreCase(keyAlg)) {
      throw new DecryptKitException(DecryptKitErrcode.ERRCODE_NOTMATCH_PRIVATEKEY_KEYALGORITHM);
    }

    cert = loadCertificate(myPrivateFile, myPrivateFilePassword);
    this.signedCert = cert;

    try {
      certAlg = cert.getPublicKey().getAlgorithm();
    } catch (Exception e) {
      throw new DecryptKitException(DecryptKitErrcode.ERRCODE_DECODED_FAILURE_PRIVATECER, e);
    }

    // check keyType
    if (!keyType.equalsIgnoreCase(certAlg))
      throw new DecryptKitException(DecryptKitErrcode.ERRCODE_NOTMATCH_PRIVATEKEY_KEYALGORITHM);

    boolean verifyResult = false;

    // check that the private key and the certificate belong together by a test signature
    try {
      byte[] testingPlainMessage = "testing".getBytes();

      // Signing and verification both run in the session named JSOFT_LIB, which is initialised on
      // every call to load.
      JCrypto.getInstance().initialize("JSOFT_LIB", null);
      Session session = JCrypto.getInstance().openSession("JSOFT_LIB");
      byte[] signedData = session.sign(sigMechanism, privateKey, testingPlainMessage);

      verifyResult = session.verifySign(sigMechanism, this.signedCert.getPublicKey(), testingPlainMessage,
          signedData);

    } catch (Exception e) {
      throw new DecryptKitException(DecryptKitErrcode.ERRCODE_NOTMATCH_PRIVATEKEY_WITH_CERTIFICATE, e);
    }

    // A verification that completes but reports a mismatch gets a different error code from one
    // that throws.
    if (!verifyResult) throw new DecryptKitException(DecryptKitErrcode.ERRCODE_NOTMATCH_PRIVATEKEY_CERTIFICATE);

    return verifyResult;
  }

  abstract PrivateKey loadPrivateKey(String myPrivateFile, String myPrivateFilePassword) throws DecryptKitException;

  abstract X509Cert loadCertificate(String myPrivateFile, String myPrivateFilePassword) throws DecryptKitException;

  abstract Mechanism getMechanism();

  abstract String getKeyType();

  abstract String getAllowedExtensionName();

  /**
   * Returns the text after the last dot, lowercased, or null when the name is null or has no dot.
   * 'a.b.P12' gives 'p12', and 'name.' gives an empty string.
   */
  static final String getExtensionFilename(String filename) {
    String extension = null;

    if (filename != null) {
      int index = filename.lastIndexOf(".");

      if (index != -1) {
        extension = filename.substring(index + 1, filename.length()).toLowerCase();
      }
    }

    return extension;
  }
}
