package cfca.util.cipher.lib;

import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/**
 * Stand-in (stubs/): a crypto session that signs and verifies raw data with BouncyCastle.
 */
public class Session {

    Session() {
    }

    public byte[] sign(final Mechanism mechanism, final PrivateKey key, final byte[] data) throws PKIException {
        try {
            Signature signature = Signature.getInstance(mechanism.getName(), "BC");
            signature.initSign(key);
            signature.update(data);
            return signature.sign();
        } catch (Exception e) {
            throw new PKIException("sign failure", e);
        }
    }

    public boolean verifySign(final Mechanism mechanism, final PublicKey key, final byte[] data, final byte[] signed)
            throws PKIException {
        try {
            Signature signature = Signature.getInstance(mechanism.getName(), "BC");
            signature.initVerify(key);
            signature.update(data);
            return signature.verify(signed);
        } catch (Exception e) {
            throw new PKIException("verify failure", e);
        }
    }
}
