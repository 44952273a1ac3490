package cfca.util;

import cfca.sm2rsa.common.PKIException;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Enumeration;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * Stand-in (stubs/): loads private keys from a PKCS#12 (.pfx) file or from a .sm2 file, the
 * stand-in's own format: PEM text holding the password-encrypted PKCS#8 key and its certificate.
 */
public final class KeyUtil {

    private KeyUtil() {
    }

    public static PrivateKey getPrivateKeyFromPFX(final String pfxFile, final String password) throws PKIException {
        return readPFX(pfxFile, password).getPrivateKey();
    }

    public static PrivateKey getPrivateKeyFromSM2(final String sm2File, final String password) throws PKIException {
        try {
            PKCS8EncryptedPrivateKeyInfo encrypted = readSM2(sm2File, PKCS8EncryptedPrivateKeyInfo.class);
            PrivateKeyInfo info = encrypted.decryptPrivateKeyInfo(
                    new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC").build(password.toCharArray()));
            return new BCECPrivateKey("SM2", (BCECPrivateKey) new JcaPEMKeyConverter().setProvider("BC").getPrivateKey(info));
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("SM2 private key can not be decrypted", e);
        }
    }

    /** The first key entry of a PKCS#12 file, with its certificate. */
    static KeyStore.PrivateKeyEntry readPFX(final String pfxFile, final String password) throws PKIException {
        try (InputStream in = new FileInputStream(pfxFile)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password.toCharArray());
            for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
                String alias = aliases.nextElement();
                if (store.isKeyEntry(alias)) {
                    return (KeyStore.PrivateKeyEntry) store.getEntry(alias, new KeyStore.PasswordProtection(password.toCharArray()));
                }
            }
        } catch (Exception e) {
            throw new PKIException("PFX file can not be read", e);
        }
        throw new PKIException("PFX file holds no private key");
    }

    /** The first PEM object of the given type in a .sm2 file. */
    static <T> T readSM2(final String sm2File, final Class<T> type) throws PKIException {
        try (PEMParser parser = new PEMParser(new FileReader(sm2File))) {
            for (Object object = parser.readObject(); object != null; object = parser.readObject()) {
                if (type.isInstance(object)) {
                    return type.cast(object);
                }
            }
        } catch (Exception e) {
            throw new PKIException("SM2 file can not be read", e);
        }
        throw new PKIException("SM2 file holds no " + type.getSimpleName());
    }
}
