/*
 * Supplies the SM2 settings that Signer.load checks against: the SM3withSM2 mechanism, the key
 * type SM2, which the key and certificate algorithms must match ignoring case, and the lowercase
 * extension sm2 that the file name must carry. The key and the certificate are both read from the
 * same file, and library PKIExceptions become DecryptKitExceptions with separate error codes.
 */
package cfca.sadk.cmbc.tools;

import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;
import cfca.util.CertUtil;
import cfca.util.KeyUtil;
import cfca.x509.certificate.X509Cert;

import java.security.PrivateKey;

final class SM2Signer extends Signer {
  /**
   * One object is returned by every getMechanism call, so the test signature and its verification
   * use the same mechanism.
   */
  final Mechanism mechanism;
  final String keyType;
  final String allowedExtensionName;

  SM2Signer() {
    this.mechanism = new Mechanism("SM3withSM2");
    this.keyType = "SM2";
    this.allowedExtensionName = "sm2";
  }

  @Override
  final PrivateKey loadPrivateKey(String myPrivateFile, String myPrivateFilePassword) throws DecryptKitException {
    try {
      return KeyUtil.getPrivateKeyFromSM2(myPrivateFile, myPrivateFilePassword);
    } catch (PKIException e) {
      throw new DecryptKitException(DecryptKitErrcode.ERRCODE_DECODED_FAILURE_PRIVATEKEY, e);
    }
  }

  @Override
  final X509Cert loadCertificate(String myPrivateFile, String myPrivateFilePassword) throws DecryptKitException {
    try {
      return CertUtil.getCertFromSM2(myPrivateFile);
    } catch (PKIException e) {
      throw new DecryptKitException(DecryptKitErrcode.ERRCODE_DECODED_FAILURE_PRIVATECER, e);
    }
  }

  @Override
  final Mechanism getMechanism() {
    return this.mechanism;
  }

  @Override
  final String getKeyType() {
    return this.keyType;
  }

  @Override
  final String getAllowedExtensionName() {
    return this.allowedExtensionName;
  }
}
