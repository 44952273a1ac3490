package cfca.util;

import cfca.sm2rsa.common.PKIException;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.io.Streams;

/**
 * Stand-in (stubs/): PKCS#7 (CMS SignedData) signatures with the content and the signer's
 * certificate attached, for messages (Base64) and files (DER), made and checked by BouncyCastle.
 */
public class SignatureUtil2 {

    private X509Cert signerCert;

    private byte[] sourceData;

    public byte[] p7SignMessageAttach(final String mechanism, final byte[] data, final PrivateKey key, final X509Cert cert,
            final Session session) throws PKIException {
        try {
            CMSSignedDataGenerator generator = signer(new CMSSignedDataGenerator(), mechanism, key, cert);
            return Base64.encode(generator.generate(new CMSProcessableByteArray(data), true).getEncoded());
        } catch (Exception e) {
            throw new PKIException("sign failure", e);
        }
    }

    public boolean p7VerifyMessageAttach(final byte[] base64, final Session session) throws PKIException {
        try {
            CMSSignedData signed = new CMSSignedData(Base64.decode(base64));
            this.sourceData = (byte[]) signed.getSignedContent().getContent();
            return this.verify(signed.getCertificates(), signed.getSignerInfos());
        } catch (Exception e) {
            throw new PKIException("verify failure", e);
        }
    }

    public void p7SignFileAttach(final String mechanism, final String plainFile, final String signedFile, final PrivateKey key,
            final X509Cert cert, final Session session) throws PKIException {
        try (InputStream in = new FileInputStream(plainFile); OutputStream out = new FileOutputStream(signedFile)) {
            CMSSignedDataStreamGenerator generator = signer(new CMSSignedDataStreamGenerator(), mechanism, key, cert);
            OutputStream signing = generator.open(out, true);
            Streams.pipeAll(in, signing);
            signing.close();
        } catch (Exception e) {
            throw new PKIException("sign failure", e);
        }
    }

    public boolean p7VerifyFileAttach(final String signedFile, final String plainFile, final Session session) throws PKIException {
        try (InputStream in = new FileInputStream(signedFile); OutputStream out = new FileOutputStream(plainFile)) {
            CMSSignedDataParser parser = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(), in);
            Streams.pipeAll(parser.getSignedContent().getContentStream(), out);
            return this.verify(parser.getCertificates(), parser.getSignerInfos());
        } catch (Exception e) {
            throw new PKIException("verify failure", e);
        }
    }

    public X509Cert getSignerCert() {
        return this.signerCert;
    }

    public byte[] getSourceData() {
        return this.sourceData;
    }

    /** Adds the signer and its certificate to a generator. */
    private static <T extends CMSSignedGenerator> T signer(final T generator, final String mechanism, final PrivateKey key,
            final X509Cert cert) throws Exception {
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
                .setProvider("BC").build()).build(new JcaContentSignerBuilder(mechanism).setProvider("BC").build(key),
                cert.toX509Certificate()));
        generator.addCertificate(new JcaX509CertificateHolder(cert.toX509Certificate()));
        return generator;
    }

    /** Checks the one signer against its certificate, carried in the signed data. */
    private boolean verify(final Store<X509CertificateHolder> certificates, final SignerInformationStore signers) throws Exception {
        SignerInformation signer = signers.getSigners().iterator().next();
        X509CertificateHolder holder = (X509CertificateHolder) certificates.getMatches(signer.getSID()).iterator().next();
        this.signerCert = new X509Cert(new ByteArrayInputStream(holder.getEncoded()));
        return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(holder));
    }
}
