/*
 * Signs and envelopes outgoing data, and opens and verifies incoming data, for Base64 message
 * strings and for files, using a local private key and certificate plus one peer certificate.
 * Initialize reads the peer certificate first, because whether it is SM2 decides both the signer
 * that loads the private key and the later algorithms. It checks both certificates' validity
 * dates, then publishes the session, key, certificates and flag together under a lock. The four
 * operation methods refuse to run until that has happened. Outgoing data gets an attached PKCS#7
 * signature with the local key and is then enveloped to the peer certificate; incoming data is
 * opened with the local key, its signature is verified, and its signer must be exactly the peer
 * certificate. Uninitialize clears the state so Initialize can run again.
 */
package cfca.sadk.cmbc.tools;

import cfca.sm2rsa.common.PKIException;
import cfca.util.Base64;
import cfca.util.CertUtil;
import cfca.util.EnvelopeUtil;
import cfca.util.SignatureUtil2;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.PrivateKey;
import java.util.Date;
import java.util.UUID;

/**
 * 
 * 类 CMBCDecryptKit CMBC 专用签名加密验签解密类
 * 
 * 
 */
public final class CMBCDecryptKit implements DecryptKit {

    /** 字符集 */
    private static final String        charset       = "UTF-8";

    /** 初始化标识 */
    boolean                            initialized   = false;

    /** 签名验签：SM2 */
    boolean                            smxFlag       = true;

    /** 签名加密私钥 */
    PrivateKey                         privateKey    = null;

    /** 加密私钥证书 */
    X509Cert                           signedCert    = null;

    /** 加密对方公钥证书 */
    X509Cert                           cmbcCert      = null;

    /** 加密中会话Session */
    Session                            session       = null;

    /**
     * Only "JSOFT_LIB" or "JNISOFT_LIB" is stored here. Initialize reads it when starting JCrypto
     * and opening the session, so it must be set before Initialize to have any effect.
     */
    private String                     sessionType   = "JSOFT_LIB";

    /**
     * Monitor for the grouped writes in Initialize and Uninitialize, so those fields change as one
     * set; the operation methods read the fields without taking it.
     */
    private final Object               locked        = new Object();

    public CMBCDecryptKit() {
        super();
        try {
            // Staging directory that the file methods use for their intermediate signed file. The
            // result of mkdirs is not checked, and any failure is only printed.
            File file = new File("/tmp/SignAndEncryptFile/");
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置加密签名SessionType
     * 
     * @param sessionType
     *            会话加密类型
     * @return 操作成功标识
     * @throws DecryptKitException
     *             操作异常
     */
    @Override
    public int setSessionType(final String sessionType) throws DecryptKitException {
        // Any other value, including null, is ignored and the call still returns ERRCODE_OKAY;
        // calling equals on the literal means null cannot throw here.
        if ("JSOFT_LIB".equals(sessionType) || "JNISOFT_LIB".equals(sessionType)) {
            this.sessionType = sessionType;
        }
        return DecryptKitErrcode.ERRCODE_OKAY;
    }

    /**
     * 初始化接口一（我行给定数字证书）
     * 
     * @param myPrivateFile
     *            我行私钥文件
     * @param myPrivateFilePassword
     *            我行私钥密码
     * @param myCMBCCertFile
     *            我行公钥证书
     * @return 操作成功标识
     * @throws DecryptKitException
     *             操作异常
     */
    @Override
    public final int Initialize(final String myPrivateFile, final String myPrivateFilePassword, final String myCMBCCertFile)
            throws DecryptKitException {
        // A second call is rejected until Uninitialize resets the flag.
        if (initialized) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_HAS_INITIALIZED);
        }

        Session session = null;
        try {
            // Any PKIException from starting JCrypto or opening the session maps to the
            // session-failure code before any key or certificate file is read.
            JCrypto.getInstance().initialize(this.sessionType, null);
            session = JCrypto.getInstance().openSession(this.sessionType);
        } catch (PKIException e) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_INITIALIZED_SESSION_FAILURE, e);
        }

        // The peer certificate is loaded before the private key because its algorithm decides
        // which Signer subclass reads the key file.
        X509Cert cmbcCert = this.loadCMBCCertFrom(myCMBCCertFile);
        if (cmbcCert == null) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_DECODED_FAILURE_CMBCCERT);
        }
        // Throws if the current time is outside the peer certificate's validity window.
        this.checkPeerValidate(cmbcCert);
        // If the peer certificate is SM2, SM2Signer is used and the later operations use
        // SM3withSM2 and SM4. Otherwise RSASigner reads a .pfx file, and the operations use
        // SHA256withRSAEncryption and DESede.
        boolean smxFlag = CertUtil.isSM2Cert(cmbcCert);

        Signer signer = null;
        if (smxFlag) {
            signer = new SM2Signer();
        } else {
            signer = new RSASigner();
        }

        // A false return means the key file could not be loaded as expected, and it is reported as
        // a mismatch or load failure.
        boolean success = signer.load(myPrivateFile, myPrivateFilePassword);
        if (!success) {
            // 密钥验证失败异常
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_NOTMATCH_LOAD_FAILURE);
        }

        this.checkLocalValidate(signer.signedCert);

        // Every check has already passed, so a failure at any earlier step leaves the previous
        // state untouched. The fields are assigned together, and initialized is set last.
        synchronized (this.locked) {
            this.session = session;

            this.smxFlag = smxFlag;
            this.privateKey = signer.privateKey;
            this.signedCert = signer.signedCert;
            this.cmbcCert = cmbcCert;

            this.initialized = true;
        }

        return DecryptKitErrcode.ERRCODE_OKAY;
    }

    /**
     * 初始化接口二（从配置文件加载）
     * 
     * @param myConfigFile
     *            属性文件路径名称
     * @return 操作成功标识
     * @throws DecryptKitException
     *             操作异常
     */
    @Override
    public final int Initialize(final String myConfigFile) throws DecryptKitException {

        DecryptKitConfig config = new DecryptKitConfig(myConfigFile);
        // DecryptKitConfig throws if the file is missing or an entry is absent, so the
        // three-argument overload only receives non-null values from here.
        return this.Initialize(config.getPrivateFile(), config.getPrivateFilePassword(), config.getPeerCertFile());
    }

    /**
     * 反初始化接口（资源回收）
     * 
     * @return 操作成功标识
     * @throws DecryptKitException
     *             操作异常
     */
    @Override
    public final int Uninitialize() throws DecryptKitException {

        // This resets the fields to their declared defaults. The session field and sessionType are
        // not reset; a later Initialize replaces the session.
        synchronized (this.locked) {

            this.initialized = false;
            this.smxFlag = true;
            this.privateKey = null;
            this.signedCert = null;
            this.cmbcCert = null;
        }

        return DecryptKitErrcode.ERRCODE_OKAY;
    }

    /**
     * 加密签名接口
     * 
     * @param base64PlainMessage
     *            Base64编码字符串字节数组
     * @return Base64编码字符串字节数组
     */
    @Override
    public final String SignAndEncryptMessage(final String base64PlainMessage) throws DecryptKitException {

        if (!this.initialized) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_NOT_INITIALIZED);
        }

        if (base64PlainMessage == null) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_MISSING_PARAMETERS);
        }

        // A null result from Base64.decode is reported as invalid parameters.
        byte[] binary = Base64.decode(base64PlainMessage);
        if (binary == null) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_INVALID_PARAMETERS);
        }

        byte[] base64EnvelopedData = null;
        SignatureUtil2 engine = new SignatureUtil2();

        String mechanism = null;
        String symmetricAlgorithm = null;
        // The flag set by Initialize picks a matched pair: the signature mechanism and the
        // symmetric cipher used for the envelope.
        if (this.smxFlag) {
            mechanism = "SM3withSM2";
            symmetricAlgorithm = "SM4/CBC/PKCS7Padding";
        } else {
            mechanism = "SHA256withRSAEncryption";
            symmetricAlgorithm = "DESede/CBC/PKCS7Padding";
        }

        byte[] base64PKCS7SignedData;
        try {
            // Produces attached signed data containing the plaintext. The result is treated as
            // Base64 text, as the decode at the next step shows.
            base64PKCS7SignedData = engine.p7SignMessageAttach(mechanism, binary, this.privateKey, this.signedCert, this.session);
        } catch (Exception e) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_ENVELOPE_ENCODED_FAILURE_SIGN, e);
        }

        byte[] sourceData;
        try {
            // The signed data is decoded to binary so that the envelope encrypts the binary
            // structure rather than its Base64 text.
            sourceData = Base64.decode(base64PKCS7SignedData);
        } catch (Exception e) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_ENVELOPE_ENCODED_FAILURE_BASE64DECODE, e);
        }

        try {
            // The envelope has a single recipient, the peer certificate. Its output bytes are
            // handled as Base64 text and turned into the returned String.
            base64EnvelopedData = EnvelopeUtil.envelopeMessage(sourceData, symmetricAlgorithm,
                    new X509Cert[] { this.cmbcCert });
        } catch (Exception e) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_ENVELOPE_ENCODED_FAILURE_MAKEENVELOPE, e);
        }

        try {
            return new String(base64EnvelopedData, charset);
        } catch (Exception e) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_ENVELOPE_ENCODED_FAILURE_BASE64ENCODE, e);
        }
    }

    /**
     * 验签解密接口
     * 
     * @param base64EnvelopeMessage
     *            Base64编码字符串字节数组
     * @return 验签结果字节数组
     */
    @Override
    public final String DecryptAndVerifyMessage(final String base64EnvelopeMessage) throws DecryptKitException {

        if (!this.initialized) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_NOT_INITIALIZED);
        }

        if (base64EnvelopeMessage == null) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_MISSING_PARAMETERS);
        }

        String base64SourceData = null;

        byte[] cmsEnvelopedData = null;

        try {
            // The envelope string's UTF-8 bytes are passed as they are, still in Base64 form. This
            // mirrors SignAndEncryptMessage, which returns those same bytes as a String.
            cmsEnvelopedData = base64EnvelopeMessage.getBytes(charset);
            if (cmsEnvelopedData == null) {
                throw new DecryptKitException(DecryptKitErrcode.ERRCODE_INVALID_PARAMETERS);
            }
        } catch (Exception e) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_ENVELOPE_DECODED_FAILURE_BASE64DECODE, e);
        }

        byte[] decryptedBytes;
        try {
            // Opening uses the local key and certificate within the session and yields the binary
            // signed data.
            decryptedBytes = EnvelopeUtil.openEvelopedMessage(cmsEnvelopedData, this.privateKey, this.signedCert, this.session);
        } catch (Exception e) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_ENVELOPE_DECODED_FAILURE_OPENENVELOPE, e);
        }

        SignatureUtil2 engine;
        try {
            engine = new SignatureUtil2();
            // The verifier is given the Base64 form, which mirrors the decode step on the signing
            // side.
            byte[] base64PKCS7SignedData = Base64.encode(decryptedBytes);
            boolean verifyResult = engine.p7VerifyMessageAttach(base64PKCS7SignedData, this.session);
            if (!verifyResult) {
                // 签名验签失败异常
                throw new DecryptKitException(DecryptKitErrcode.ERRCODE_INVALID_SIGNATURE);
            }

            // Even a valid signature is rejected unless the signer certificate is within its dates
            // and equals the peer certificate loaded at Initialize.
            this.checkSignedCert(engine.getSignerCert());
        } catch (DecryptKitException e) {
            // Codes that are already specific, such as invalid signature or signer-certificate
            // errors, are rethrown unchanged instead of being wrapped in the generic verify code.
            throw e;
        } catch (Exception e) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_ENVELOPE_DECODED_FAILURE_VERIFY, e);
        }

        try {
            // The content comes from the same engine instance that verified it, and it is returned
            // Base64-encoded, matching the input form of SignAndEncryptMessage.
            base64SourceData = new String(Base64.encode(engine.getSourceData()), charset);
        } catch (Exception e) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_ENVELOPE_DECODED_FAILURE_BASE64ENCODE, e);
        }

        return base64SourceData;
    }

    @Override
    public final int SignAndEncryptFile(final String binaryPlainFile, final String binaryEnvelopeFile) throws DecryptKitException {
        if (!this.initialized) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_NOT_INITIALIZED);
        }
        if (binaryPlainFile == null) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_MISSING_PARAMETERS);
        }
        if (binaryEnvelopeFile == null) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_MISSING_PARAMETERS);
        }

        SignatureUtil2 engine = new SignatureUtil2();
        String mechanism = null;
        String symmetricAlgorithm = null;
        if (this.smxFlag) {
            mechanism = "SM3withSM2";
            symmetricAlgorithm = "SM4/CBC/PKCS7Padding";
        } else {
            mechanism = "SHA256withRSAEncryption";
            symmetricAlgorithm = "DESede/CBC/PKCS7Padding";
        }

        // The intermediate name is the staging directory, then the plain file's base name, then a
        // random UUID with no separator. For example, a plain file named report.txt gives
        // report.txt followed by 36 UUID characters, so concurrent calls get distinct paths.
        String signedFilePath = "/tmp/SignAndEncryptFile/" + new File(binaryPlainFile).getName()
                + UUID.randomUUID();
        try {
            try {
                // The attached signature is written to the intermediate file, and that file is
                // then enveloped into binaryEnvelopeFile.
                engine.p7SignFileAttach(mechanism, binaryPlainFile, signedFilePath, this.privateKey, this.signedCert, this.session);
            } catch (Exception e) {
                throw new DecryptKitException(DecryptKitErrcode.ERRCODE_ENVELOPE_ENCODED_FAILURE_SIGN, e);
            }

            try {
                EnvelopeUtil.envelopeFile(signedFilePath, binaryEnvelopeFile, symmetricAlgorithm, new X509Cert[] { this.cmbcCert });
            } catch (Exception e) {
                throw new DecryptKitException(DecryptKitErrcode.ERRCODE_ENVELOPE_ENCODED_FAILURE_MAKEENVELOPE, e);
            }
        } finally {
            // The intermediate file is deleted whether the method succeeds or throws; deleteFile
            // ignores any failure to delete.
            this.deleteFile(signedFilePath);
        }

        return DecryptKitErrcode.ERRCODE_OKAY;
    }

    @Override
    public final int DecryptAndVerifyFile(final String binaryEnvelopeFile, final String binaryPlainFile) throws DecryptKitException {
        if (!this.initialized) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_NOT_INITIALIZED);
        }
        if (binaryEnvelopeFile == null) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_MISSING_PARAMETERS);
        }
        if (binaryPlainFile == null) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_MISSING_PARAMETERS);
        }

        // Uses the same naming scheme, built from the envelope file's base name.
        String signedFilePath = "/tmp/SignAndEncryptFile/" + new File(binaryEnvelopeFile).getName()
                + UUID.randomUUID();
        try {
            try {
                // Opens the envelope into the intermediate file, which then holds the signed data.
                EnvelopeUtil.openEnvelopedFile(binaryEnvelopeFile, signedFilePath, this.privateKey, this.signedCert, this.session);
            } catch (Exception e) {
                throw new DecryptKitException(DecryptKitErrcode.ERRCODE_ENVELOPE_DECODED_FAILURE_OPENENVELOPE, e);
            }

            try {
                SignatureUtil2 engine = new SignatureUtil2();
                // The signer-certificate check at the next step runs only after this call returns.
                // An exception from that check therefore does not undo anything this call already
                // produced at binaryPlainFile.
                boolean verifyResult = engine.p7VerifyFileAttach(signedFilePath, binaryPlainFile, this.session);
                if (!verifyResult) {
                    // 签名验签失败异常
                    throw new DecryptKitException(DecryptKitErrcode.ERRCODE_INVALID_SIGNATURE);
                }

                this.checkSignedCert(engine.getSignerCert());
            } catch (DecryptKitException e) {
                throw e;
            } catch (Exception e) {
                throw new DecryptKitException(DecryptKitErrcode.ERRCODE_ENVELOPE_DECODED_FAILURE_VERIFY, e);
            }
        } finally {
            this.deleteFile(signedFilePath);
        }

        return DecryptKitErrcode.ERRCODE_OKAY;
    }

    /**
     * Checks run in a fixed order: null gives the missing-parameter code, a nonexistent path gives
     * not-found, and an extension not equal to "cer" gives invalid-extension. The file is then
     * parsed, and the stream is closed in finally with close errors ignored.
     */
    private final X509Cert loadCMBCCertFrom(final String myCMBCCertFile) throws DecryptKitException {
        if (myCMBCCertFile == null) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_MISSING_PARAMETERS_CMBCCERT);
        }

        File cmbcCertFile = new File(myCMBCCertFile);
        if (!cmbcCertFile.exists()) {
            // 证书文件未找到异常
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_FILE_NOT_FOUND_CMBCCERT);
        }

        String extensionName = Signer.getExtensionFilename(cmbcCertFile.getName());
        if (!"cer".equals(extensionName)) {
            // 证书文件名扩展名无效异常
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_FILE_EXTENSION_INVALID_CMBCCERT);
        }

        X509Cert myCMBCCert = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(cmbcCertFile);
            myCMBCCert = new X509Cert(fis);
        } catch (FileNotFoundException e) {
            // 证书文件未找到异常
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_FILE_NOT_FOUND_CMBCCERT, e);
        } catch (PKIException e) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_DECODED_FAILURE_CMBCCERT, e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignore) {
                }
            }
        }

        return myCMBCCert;
    }

    /**
     * The date checks run before the identity check, so an expired certificate from another party
     * is reported as expired rather than as a mismatch. Because before() is strict, a certificate
     * exactly at its notAfter instant still passes.
     */
    final void checkSignedCert(final X509Cert cert) throws DecryptKitException {
        if (cert == null) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_SIGNEDCERT_MNISSING);
        }

        Date nowTime = new Date();
        if (cert.getNotAfter().before(nowTime)) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_SIGNEDCERT_HAS_EXPIRED, this.validTime(cert));
        }
        if (nowTime.before(cert.getNotBefore())) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_SIGNEDCERT_NOT_YET_VALID, this.validTime(cert));
        }

        // The check relies on X509Cert.equals against the certificate stored by Initialize.
        if (!cert.equals(this.cmbcCert)) {
            throw new DecryptKitException(DecryptKitErrcode.ERRCODE_SIGNEDCERT_NOT_MATCH, this.validTime(cert));
        }
    }

    /**
     * A null certificate is skipped silently here, unlike in checkSignedCert. The same date rules
     * apply, using the local-certificate codes.
     */
    final void checkLocalValidate(final X509Cert cert) throws DecryptKitException {
        if (cert != null) {
            Date nowTime = new Date();
            if (cert.getNotAfter().before(nowTime)) {
                throw new DecryptKitException(DecryptKitErrcode.ERRCODE_LOCALCERT_HAS_EXPIRED, this.validTime(cert));
            }
            if (nowTime.before(cert.getNotBefore())) {
                throw new DecryptKitException(DecryptKitErrcode.ERRCODE_LOCALCERT_NOT_YET_VALID, this.validTime(cert));
            }
        }
    }

    /**
     * This has the same rules as checkLocalValidate, but it reports the peer-certificate codes.
     */
    final void checkPeerValidate(final X509Cert cert) throws DecryptKitException {
        if (cert != null) {
            Date nowTime = new Date();
            if (cert.getNotAfter().before(nowTime)) {
                throw new DecryptKitException(DecryptKitErrcode.ERRCODE_PEERCERT_HAS_EXPIRED, this.validTime(cert));
            }
            if (nowTime.before(cert.getNotBefore())) {
                throw new DecryptKitException(DecryptKitErrcode.ERRCODE_PEERCERT_NOT_YET_VALID, this.validTime(cert));
            }
        }
    }

    final String validTime(final X509Cert cert) {
        // Formats the validity window as <<year-month-day time -- year-month-day time>>. %tm is a
        // two-digit month, %te is the day without a leading zero, and %tT is 24-hour HH:MM:SS. The
        // text becomes the exception message.
        return String.format("<<%1$tY-%1$tm-%1$te %1$tT -- %2$tY-%2$tm-%2$te %2$tT>>", cert.getNotBefore(), cert.getNotAfter());
    }

    /**
     * A null name, a missing file, the delete() result and any exception are all ignored, so a
     * leftover file is not reported.
     */
    final void deleteFile(final String filename) {
        if (filename != null) {
            try {
                File file = new File(filename);
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception ignore) {
            }
        }
    }
}
