/*
 * The RSA variant of Signer: it reads both the private key and the certificate from a
 * password-protected PKCS#12 (.pfx) file. It maps library failures to separate error codes and
 * exposes a fixed mechanism, key type and file extension.
 */
package cfca.sadk.cmbc.tools;

import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;
import cfca.util.CertUtil;
import cfca.util.KeyUtil;
import cfca.x509.certificate.X509Cert;

import java.security.PrivateKey;

final class RSASigner extends Signer {

    /**
     * The Mechanism is built once per instance. Its name is the same as the RSA signing mechanism
     * string that CMBCDecryptKit uses.
     */
    final Mechanism mechanism              = new Mechanism("SHA256withRSAEncryption");

    final String    keyType                = "RSA";

    /**
     * The extension is held without a dot, in lowercase.
     */
    final String    allowedExtensionName   = "pfx";

    @Override
    final PrivateKey loadPrivateKey(String myPrivateFile, String myPrivateFilePassword) throws DecryptKitException {
        try {
            // The file is read twice, once here for the key and once for the certificate, because
            // each call takes the path and password separately.
            return KeyUtil.getPrivateKeyFromPFX(myPrivateFile, myPrivateFilePassword);
        } catch (PKIException e) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_DECODED_FAILURE_PRIVATEKEY, e);
        }
    }

    @Override
    final X509Cert loadCertificate(String myPrivateFile, String myPrivateFilePassword) throws DecryptKitException {
        try {
            // Certificate failures get their own code, distinct from key failures, so a caller can
            // tell which part of the .pfx could not be read.
            return CertUtil.getCertFromPfx(myPrivateFile, myPrivateFilePassword);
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
