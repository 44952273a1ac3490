/*
 * Exercises CMBCDecryptKit on the key files under stubs/keys, in both the SM2 and the RSA family.
 * The kit helper sets up a kit from one party's key, the shared password and the other party's
 * certificate; the round-trip tests then check that what one side signs and encrypts, the other
 * side decrypts and verifies, for Base64 messages and for files. The failure tests go through
 * assertCode, which expects a DecryptKitException carrying one DecryptKitErrcode. Together they
 * show the order of calls the kit needs: Initialize once, use it, and Uninitialize before
 * initializing again.
 */
package cfca.sadk.cmbc.tools;

import static cfca.sadk.cmbc.tools.DecryptKitErrcode.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.ResourceBundle;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of CMBCDecryptKit's jobs (../shared/JOBS.md 1 to 9) and of the rules they rest on, on the
 * key material in stubs/keys.
 */
public class CMBCDecryptKitTest {

    /**
     * A relative path, so the tests must run with the project root as the working directory.
     */
    static final String KEYS     = "stubs/keys/";

    static final String PASSWORD = "Passw0rd1";

    /**
     * The kit's message calls take and return Base64, so the plain text is encoded once here and
     * compared in that form after each round trip.
     */
    static final String PLAIN    = base64("pay 100 to the merchant");

    /**
     * JUnit makes a fresh directory for each test and deletes it afterwards, so the envelope and
     * output files never pile up between runs.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A kit with one party's key, "sm2" (.sm2) or "rsa" (.pfx), and the other party's certificate. */
    static CMBCDecryptKit kit(final String family, final String self, final String peer) throws DecryptKitException {
        CMBCDecryptKit kit = new CMBCDecryptKit();
        // The family only picks the key file's extension: "sm2" gives .sm2, and any other value
        // gives .pfx. For example, kit("rsa", "bank", "merchant") loads stubs/keys/bank.pfx with
        // stubs/keys/merchant-rsa.cer.
        String keyFile = KEYS + self + ("sm2".equals(family) ? ".sm2" : ".pfx");
        // Initialize returns 0 on success; a failure throws instead, which makes the calling test
        // fail.
        assertEquals(0, kit.Initialize(keyFile, PASSWORD, KEYS + peer + "-" + family + ".cer"));
        return kit;
    }

    static String base64(final String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The codes are compared as hex strings, so a mismatch is reported as, for example, 70010001
     * rather than as a decimal number.
     */
    static void assertCode(final int errorCode, final ThrowingRunnable call) {
        DecryptKitException e = assertThrows(DecryptKitException.class, call);
        assertEquals(Integer.toHexString(errorCode), Integer.toHexString(e.getErrorCode()));
    }

    @Test
    public void initializeWithKeyFileAndPeerCertificate() throws Exception {
        // smxFlag is read directly as a package-visible field: true after loading an SM2 key file,
        // false after a .pfx.
        assertTrue(kit("sm2", "merchant", "bank").smxFlag);
        assertFalse(kit("rsa", "merchant", "bank").smxFlag);
    }

    @Test
    public void initializeFromConfigFile() throws Exception {
        DecryptKit merchant = new CMBCDecryptKit();
        assertEquals(0, merchant.Initialize(KEYS + "merchant-sm2.properties"));
        // The merchant is set up from a properties file and the bank from a key and a certificate.
        // The bank getting PLAIN back shows that the properties file leads to key material that
        // matches bank's merchant-sm2.cer.
        assertEquals(PLAIN, kit("sm2", "bank", "merchant").DecryptAndVerifyMessage(merchant.SignAndEncryptMessage(PLAIN)));
    }

    @Test
    public void uninitializeThenInitializeAgain() throws Exception {
        CMBCDecryptKit kit = kit("sm2", "merchant", "bank");
        // Uninitialize returns 0. The next sign call must then fail as not initialized, and a new
        // Initialize on the same object must succeed again.
        assertEquals(0, kit.Uninitialize());
        assertCode(ERRCODE_NOT_INITIALIZED, () -> kit.SignAndEncryptMessage(PLAIN));
        assertEquals(0, kit.Initialize(KEYS + "merchant.sm2", PASSWORD, KEYS + "bank-sm2.cer"));
    }

    @Test
    public void sessionTypeThenRoundTrip() throws Exception {
        DecryptKit merchant = new CMBCDecryptKit();
        // Reads the private sessionType field by reflection to see exactly which string
        // setSessionType stored.
        Field stored = CMBCDecryptKit.class.getDeclaredField("sessionType");
        stored.setAccessible(true);
        assertEquals(0, merchant.setSessionType("JNISOFT_LIB"));
        assertEquals("JNISOFT_LIB", stored.get(merchant));
        assertEquals(0, merchant.setSessionType("JSOFT_LIB"));
        assertEquals("JSOFT_LIB", stored.get(merchant));
        // The session type is set before Initialize. The RSA round trip that follows shows a kit
        // set up this way still works.
        assertEquals(0, merchant.Initialize(KEYS + "merchant.pfx", PASSWORD, KEYS + "bank-rsa.cer"));
        assertEquals(PLAIN, kit("rsa", "bank", "merchant").DecryptAndVerifyMessage(merchant.SignAndEncryptMessage(PLAIN)));
    }

    @Test
    public void messageRoundTrip() throws Exception {
        for (String family : new String[] { "sm2", "rsa" }) {
            String envelope = kit(family, "merchant", "bank").SignAndEncryptMessage(PLAIN);
            // ISO-8859-1 maps every byte to one character, so any envelope bytes decode. The check
            // is then that the plain words do not appear anywhere in the envelope.
            assertFalse(new String(Base64.getDecoder().decode(envelope), StandardCharsets.ISO_8859_1).contains("pay 100"));
            assertEquals(PLAIN, kit(family, "bank", "merchant").DecryptAndVerifyMessage(envelope));
        }
    }

    @Test
    public void fileRoundTrip() throws Exception {
        byte[] plain = new byte[100000];
        // A fixed seed gives the same 100000 bytes on every run, so any failure can be reproduced.
        new Random(7).nextBytes(plain);
        File plainFile = folder.newFile("plain.bin");
        Files.write(plainFile.toPath(), plain);
        for (String family : new String[] { "sm2", "rsa" }) {
            File envelope = new File(folder.getRoot(), family + ".envelope");
            File received = new File(folder.getRoot(), family + ".received");
            // Both file calls return 0 on success, and the received file must equal the original
            // byte for byte.
            assertEquals(0, kit(family, "merchant", "bank").SignAndEncryptFile(plainFile.getPath(), envelope.getPath()));
            assertEquals(0, kit(family, "bank", "merchant").DecryptAndVerifyFile(envelope.getPath(), received.getPath()));
            assertArrayEquals(plain, Files.readAllBytes(received.toPath()));
        }
    }

    @Test
    public void exceptionCarriesCodeAndItsMessage() {
        DecryptKitException e = new DecryptKitException(ERRCODE_NOT_INITIALIZED, "hint");
        // The message text comes from the DecryptKitErrcode resource bundle, keyed by the code
        // written as 0x followed by eight hex digits.
        String message = ResourceBundle.getBundle("DecryptKitErrcode").getString("0x70010001");
        assertEquals(ERRCODE_NOT_INITIALIZED, e.getErrorCode());
        // toString puts the code in hex, then the bundle's message for that code, then the hint
        // passed to the constructor.
        assertEquals("DecryptKitException [ErrorCode=0x70010001, ErrorMessage=" + message + ", ErrorHint=hint]", e.toString());
    }

    @Test
    public void alreadyInitialized() throws Exception {
        DecryptKit kit = kit("sm2", "merchant", "bank");
        // A kit that is already initialized refuses a second Initialize, even through the
        // properties form.
        assertCode(ERRCODE_HAS_INITIALIZED, () -> kit.Initialize(KEYS + "merchant-sm2.properties"));
    }

    @Test
    public void notInitialized() {
        DecryptKit kit = new CMBCDecryptKit();
        assertCode(ERRCODE_NOT_INITIALIZED, () -> kit.SignAndEncryptMessage(PLAIN));
        // The not-initialized check comes before any check of the input, so even the plain Base64
        // text passed to DecryptAndVerifyMessage gets this code.
        assertCode(ERRCODE_NOT_INITIALIZED, () -> kit.DecryptAndVerifyMessage(PLAIN));
        assertCode(ERRCODE_NOT_INITIALIZED, () -> kit.SignAndEncryptFile("plain", "envelope"));
        assertCode(ERRCODE_NOT_INITIALIZED, () -> kit.DecryptAndVerifyFile("envelope", "plain"));
    }

    @Test
    public void missingOrInvalidParameters() throws Exception {
        DecryptKit fresh = new CMBCDecryptKit();
        // Each null argument to the three-argument Initialize gets its own missing-parameter code;
        // Initialize(null) gets the code for a missing config file.
        assertCode(ERRCODE_MISSING_PARAMETERS_PRIVATEKEY, () -> fresh.Initialize(null, PASSWORD, KEYS + "bank-sm2.cer"));
        assertCode(ERRCODE_MISSING_PARAMETERS_PASSWORD, () -> fresh.Initialize(KEYS + "merchant.sm2", null, KEYS + "bank-sm2.cer"));
        assertCode(ERRCODE_MISSING_PARAMETERS_CMBCCERT, () -> fresh.Initialize(KEYS + "merchant.sm2", PASSWORD, null));
        assertCode(ERRCODE_MISSING_PARAMETERS_CONFIGFILE, () -> fresh.Initialize(null));
        DecryptKit kit = kit("sm2", "merchant", "bank");
        // After setup, null input gives ERRCODE_MISSING_PARAMETERS, while text that is not Base64
        // gives ERRCODE_INVALID_PARAMETERS.
        assertCode(ERRCODE_MISSING_PARAMETERS, () -> kit.SignAndEncryptMessage(null));
        assertCode(ERRCODE_INVALID_PARAMETERS, () -> kit.SignAndEncryptMessage("not Base64!"));
        assertCode(ERRCODE_MISSING_PARAMETERS, () -> kit.DecryptAndVerifyMessage(null));
        assertCode(ERRCODE_MISSING_PARAMETERS, () -> kit.SignAndEncryptFile(null, "envelope"));
        assertCode(ERRCODE_MISSING_PARAMETERS, () -> kit.DecryptAndVerifyFile("envelope", null));
    }

    @Test
    public void peerCertificateMissingNotCerOrOutOfDate() throws Exception {
        DecryptKit kit = new CMBCDecryptKit();
        long now = System.currentTimeMillis();
        // One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
        long day = 24 * 60 * 60 * 1000L;
        // The first certificate was valid from two days ago until yesterday. The second is valid
        // from tomorrow until the day after.
        String expired = this.certificate(now - 2 * day, now - day);
        String notYetValid = this.certificate(now + day, now + 2 * day);
        assertCode(ERRCODE_FILE_NOT_FOUND_CMBCCERT, () -> kit.Initialize(KEYS + "merchant.sm2", PASSWORD, KEYS + "nobody.cer"));
        // A .sm2 key file given where a certificate is expected is refused because of its
        // extension.
        assertCode(ERRCODE_FILE_EXTENSION_INVALID_CMBCCERT, () -> kit.Initialize(KEYS + "merchant.sm2", PASSWORD, KEYS + "bank.sm2"));
        // The generated certificates are RSA, so they are paired with the RSA key in merchant.pfx.
        // That leaves only the validity dates to fail on.
        assertCode(ERRCODE_PEERCERT_HAS_EXPIRED, () -> kit.Initialize(KEYS + "merchant.pfx", PASSWORD, expired));
        assertCode(ERRCODE_PEERCERT_NOT_YET_VALID, () -> kit.Initialize(KEYS + "merchant.pfx", PASSWORD, notYetValid));
    }

    /** Writes a .cer file of an RSA certificate valid from one time to another. */
    private String certificate(final long notBefore, final long notAfter) throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=peer");
        // The file name comes from notBefore, so the two certificates in one test land in
        // different files.
        File file = folder.newFile(notBefore + ".cer");
        // The certificate is self-signed: issuer and subject are the same name, the serial number
        // is 1, and it is signed with its own private key. Its DER encoding is written to the
        // file.
        Files.write(file.toPath(), new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(notBefore), new Date(notAfter),
                name, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded());
        return file.getPath();
    }

    @Test
    public void keyFileMissingWrongExtensionOrWrongPassword() {
        DecryptKit kit = new CMBCDecryptKit();
        assertCode(ERRCODE_FILE_NOT_FOUND_PRIVATEKEY, () -> kit.Initialize(KEYS + "nobody.sm2", PASSWORD, KEYS + "bank-sm2.cer"));
        // An RSA .pfx key with an SM2 peer certificate does not match, so the family of the key
        // file must agree with the family of the certificate.
        assertCode(ERRCODE_FILE_EXTENSION_NOTMATCH_PRIVATEKEY, () -> kit.Initialize(KEYS + "merchant.pfx", PASSWORD, KEYS + "bank-sm2.cer"));
        // A wrong password gives the same decode failure for both key formats.
        assertCode(ERRCODE_DECODED_FAILURE_PRIVATEKEY, () -> kit.Initialize(KEYS + "merchant.sm2", "wrong", KEYS + "bank-sm2.cer"));
        assertCode(ERRCODE_DECODED_FAILURE_PRIVATEKEY, () -> kit.Initialize(KEYS + "merchant.pfx", "wrong", KEYS + "bank-rsa.cer"));
    }

    @Test
    public void signedBySomeoneOtherThanThePeer() throws Exception {
        DecryptKit merchant = kit("sm2", "merchant", "bank");
        // The impostor holds the merchant's own key and names the merchant as its peer. Its
        // envelope is encrypted for the merchant and signed with the merchant's key, so the
        // merchant can open it, but the signer is not the bank.
        DecryptKit impostor = kit("sm2", "merchant", "merchant");
        String envelope = impostor.SignAndEncryptMessage(PLAIN);
        assertCode(ERRCODE_SIGNEDCERT_NOT_MATCH, () -> merchant.DecryptAndVerifyMessage(envelope));
        // newFile() creates an empty file, and an empty file still signs and encrypts with result
        // 0.
        String plainFile = folder.newFile().getPath();
        assertEquals(0, impostor.SignAndEncryptFile(plainFile, plainFile + ".envelope"));
        assertCode(ERRCODE_SIGNEDCERT_NOT_MATCH, () -> merchant.DecryptAndVerifyFile(plainFile + ".envelope", plainFile + ".received"));
    }

    @Test
    public void envelopeNotForThisKey() throws Exception {
        // The merchant's envelope is encrypted for the bank's certificate, so the merchant's own
        // key cannot open it.
        DecryptKit merchant = kit("rsa", "merchant", "bank");
        String envelope = merchant.SignAndEncryptMessage(PLAIN);
        assertCode(ERRCODE_ENVELOPE_DECODED_FAILURE_OPENENVELOPE, () -> merchant.DecryptAndVerifyMessage(envelope));
        String plainFile = folder.newFile().getPath();
        assertEquals(0, merchant.SignAndEncryptFile(plainFile, plainFile + ".envelope"));
        assertCode(ERRCODE_ENVELOPE_DECODED_FAILURE_OPENENVELOPE,
                () -> merchant.DecryptAndVerifyFile(plainFile + ".envelope", plainFile + ".received"));
    }

    @Test
    public void configFileMissingOrLackingAProperty() throws Exception {
        DecryptKit kit = new CMBCDecryptKit();
        assertCode(ERRCODE_CONFIG_NOT_FOUND, () -> kit.Initialize(KEYS + "nobody.properties"));
        // Reads the working SM2 properties file as lines. The loop below makes copies of it that
        // each lack one property.
        List<String> lines = Files.readAllLines(new File(KEYS + "merchant-sm2.properties").toPath());
        int[] errorCodes = { ERRCODE_CONFIG_NOT_FOUND_PRIVATEKEY, ERRCODE_CONFIG_NOT_FOUND_PASSWORD, ERRCODE_CONFIG_NOT_FOUND_CERTIFICATE };
        for (int i = 0; i < errorCodes.length; i++) {
            List<String> config = new ArrayList<String>(lines);
            // Each pass copies the original lines and removes one of the last three, at index size
            // - 3 + i. With five lines, for example, the passes remove indexes 2, 3 and 4. This
            // expects the private key, password and certificate to be the last three lines, in the
            // same order as errorCodes.
            config.remove(lines.size() - 3 + i);
            File file = folder.newFile();
            Files.write(file.toPath(), config);
            assertCode(errorCodes[i], () -> kit.Initialize(file.getPath()));
        }
    }
}
