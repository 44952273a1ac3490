package cfca.util;

import cfca.sm2rsa.common.PKIException;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSEnvelopedGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.util.io.Streams;

/**
 * Stand-in (stubs/): PKCS#7 (CMS EnvelopedData) digital envelopes for messages (Base64) and files
 * (DER), made and opened by BouncyCastle; SM2 recipients get SM2 key transport.
 */
public final class EnvelopeUtil {

    private EnvelopeUtil() {
    }

    public static byte[] envelopeMessage(final byte[] data, final String symmetricAlgorithm, final X509Cert[] recipients)
            throws PKIException {
        try {
            CMSEnvelopedDataGenerator generator = recipients(new CMSEnvelopedDataGenerator(), recipients);
            return Base64.encode(generator.generate(new CMSProcessableByteArray(data), encryptor(symmetricAlgorithm)).getEncoded());
        } catch (Exception e) {
            throw new PKIException("envelope failure", e);
        }
    }

    public static byte[] openEvelopedMessage(final byte[] base64, final PrivateKey key, final X509Cert cert, final Session session)
            throws PKIException {
        try {
            RecipientInformationStore recipients = new CMSEnvelopedData(Base64.decode(base64)).getRecipientInfos();
            return recipient(recipients, cert).getContent(new JceKeyTransEnvelopedRecipient(key).setProvider("BC"));
        } catch (Exception e) {
            throw new PKIException("open envelope failure", e);
        }
    }

    public static void envelopeFile(final String plainFile, final String envelopeFile, final String symmetricAlgorithm,
            final X509Cert[] recipients) throws PKIException {
        try (InputStream in = new FileInputStream(plainFile); OutputStream out = new FileOutputStream(envelopeFile)) {
            CMSEnvelopedDataStreamGenerator generator = recipients(new CMSEnvelopedDataStreamGenerator(), recipients);
            OutputStream encrypting = generator.open(out, encryptor(symmetricAlgorithm));
            Streams.pipeAll(in, encrypting);
            encrypting.close();
        } catch (Exception e) {
            throw new PKIException("envelope failure", e);
        }
    }

    public static void openEnvelopedFile(final String envelopeFile, final String plainFile, final PrivateKey key,
            final X509Cert cert, final Session session) throws PKIException {
        try (InputStream in = new FileInputStream(envelopeFile); OutputStream out = new FileOutputStream(plainFile)) {
            RecipientInformationStore recipients = new CMSEnvelopedDataParser(in).getRecipientInfos();
            Streams.pipeAll(recipient(recipients, cert).getContentStream(new JceKeyTransEnvelopedRecipient(key).setProvider("BC"))
                    .getContentStream(), out);
        } catch (Exception e) {
            throw new PKIException("open envelope failure", e);
        }
    }

    /** Adds a key transport recipient for each certificate: SM2 encryption for SM2, RSA otherwise. */
    private static <T extends CMSEnvelopedGenerator> T recipients(final T generator, final X509Cert[] recipients)
            throws Exception {
        for (X509Cert cert : recipients) {
            if (CertUtil.isSM2Cert(cert)) {
                generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert.toX509Certificate(),
                        new AlgorithmIdentifier(GMObjectIdentifiers.sm2encrypt_with_sm3)).setProvider("BC"));
            } else {
                generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert.toX509Certificate()).setProvider("BC"));
            }
        }
        return generator;
    }

    /** The recipient that the certificate names; an envelope for other recipients fails. */
    private static RecipientInformation recipient(final RecipientInformationStore recipients, final X509Cert cert)
            throws Exception {
        RecipientInformation recipient = recipients.get(new JceKeyTransRecipientId(cert.toX509Certificate()));
        if (recipient == null) {
            throw new PKIException("the envelope is not for this certificate");
        }
        return recipient;
    }

    private static OutputEncryptor encryptor(final String symmetricAlgorithm) throws Exception {
        ASN1ObjectIdentifier algorithm;
        if ("SM4/CBC/PKCS7Padding".equals(symmetricAlgorithm)) {
            algorithm = CMSAlgorithm.SM4_CBC;
        } else if ("DESede/CBC/PKCS7Padding".equals(symmetricAlgorithm)) {
            algorithm = CMSAlgorithm.DES_EDE3_CBC;
        } else {
            throw new PKIException("unsupported symmetric algorithm: " + symmetricAlgorithm);
        }
        return new JceCMSContentEncryptorBuilder(algorithm).setProvider("BC").build();
    }
}
