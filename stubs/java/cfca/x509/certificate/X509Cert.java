package cfca.x509.certificate;

import cfca.sm2rsa.common.PKIException;

import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

/**
 * Stand-in (stubs/): an X.509 certificate read from DER or PEM by BouncyCastle (registered by
 * JCrypto.initialize); an SM2 certificate's public key answers "SM2".
 */
public class X509Cert {

    private final X509Certificate certificate;

    public X509Cert(final InputStream in) throws PKIException {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509", "BC");
            this.certificate = (X509Certificate) factory.generateCertificate(in);
        } catch (Exception e) {
            throw new PKIException("certificate can not be decoded", e);
        }
        if (this.certificate == null) {
            throw new PKIException("no certificate");
        }
    }

    public X509Certificate toX509Certificate() {
        return this.certificate;
    }

    public Date getNotBefore() {
        return this.certificate.getNotBefore();
    }

    public Date getNotAfter() {
        return this.certificate.getNotAfter();
    }

    public PublicKey getPublicKey() {
        PublicKey key = this.certificate.getPublicKey();
        Object curve = SubjectPublicKeyInfo.getInstance(key.getEncoded()).getAlgorithm().getParameters();
        if (GMObjectIdentifiers.sm2p256v1.equals(curve)) {
            return new BCECPublicKey("SM2", (BCECPublicKey) key);
        }
        return key;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof X509Cert && this.certificate.equals(((X509Cert) other).certificate);
    }

    @Override
    public int hashCode() {
        return this.certificate.hashCode();
    }
}
