package cfca.util.cipher.lib;

import cfca.sm2rsa.common.PKIException;

import java.security.Security;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Stand-in (stubs/): opens crypto sessions. "JSOFT_LIB" and "JNISOFT_LIB" (a native library in the
 * original) are both served by BouncyCastle, registered as provider "BC" on initialize.
 */
public final class JCrypto {

    private static final JCrypto instance = new JCrypto();

    private final Set<String> initialized = new HashSet<String>();

    private JCrypto() {
    }

    public static JCrypto getInstance() {
        return instance;
    }

    public synchronized void initialize(final String deviceType, final Object parameter) throws PKIException {
        if (!"JSOFT_LIB".equals(deviceType) && !"JNISOFT_LIB".equals(deviceType)) {
            throw new PKIException("unknown session type: " + deviceType);
        }
        Security.addProvider(new BouncyCastleProvider());
        this.initialized.add(deviceType);
    }

    public synchronized Session openSession(final String deviceType) throws PKIException {
        if (!this.initialized.contains(deviceType)) {
            throw new PKIException("session type not initialized: " + deviceType);
        }
        return new Session();
    }
}
