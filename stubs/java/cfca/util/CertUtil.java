package cfca.util;

import cfca.sm2rsa.common.PKIException;
import cfca.x509.certificate.X509Cert;

import java.io.ByteArrayInputStream;

import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Stand-in (stubs/): reads the certificate that goes with a key file and tells SM2 certificates
 * from RSA ones.
 */
public final class CertUtil {

    private CertUtil() {
    }

    public static boolean isSM2Cert(final X509Cert cert) {
        return "SM2".equals(cert.getPublicKey().getAlgorithm());
    }

    public static X509Cert getCertFromPfx(final String pfxFile, final String password) throws PKIException {
        try {
            return new X509Cert(new ByteArrayInputStream(KeyUtil.readPFX(pfxFile, password).getCertificate().getEncoded()));
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("PFX certificate can not be read", e);
        }
    }

    public static X509Cert getCertFromSM2(final String sm2File) throws PKIException {
        try {
            return new X509Cert(new ByteArrayInputStream(KeyUtil.readSM2(sm2File, X509CertificateHolder.class).getEncoded()));
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("SM2 certificate can not be read", e);
        }
    }
}
