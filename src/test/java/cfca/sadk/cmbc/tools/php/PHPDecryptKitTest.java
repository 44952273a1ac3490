/*
 * Drives PHPDecryptKit, whose static calls share one kit, against an ordinary CMBCDecryptKit
 * acting as the bank. Messages must cross in both directions. Failures must come back as a return
 * code from Initialize, or as an "$ERRCODE=" string from the message calls, rather than as
 * exceptions. Each failure must also be logged through log4j.
 */
package cfca.sadk.cmbc.tools.php;

import static org.junit.Assert.*;

import cfca.sadk.cmbc.tools.CMBCDecryptKit;
import cfca.sadk.cmbc.tools.DecryptKit;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/**
 * Test of the static front end for PHP callers (../shared/JOBS.md 10) on the SM2 key material in
 * stubs/keys: results as CMBCDecryptKit's, failures as codes or "$ERRCODE=" strings, logged.
 */
public class PHPDecryptKitTest {

    static final String PLAIN = "cGF5IDEwMCB0byB0aGUgbWVyY2hhbnQ=";

    @Test
    public void frontEndAnswersAndLogsFailures() throws Exception {
        StringWriter log = new StringWriter();
        // Adds an appender so that PHPDecryptKit's log4j output is collected in a string the
        // assertions can search.
        Logger.getLogger(PHPDecryptKit.class).addAppender(new WriterAppender(new SimpleLayout(), log));
        DecryptKit bank = new CMBCDecryptKit();
        bank.Initialize("stubs/keys/bank-sm2.properties");

        assertEquals(0, PHPDecryptKit.Initialize("stubs/keys/merchant.sm2", "Passw0rd1", "stubs/keys/bank-sm2.cer"));
        // The static kit is already set up, so a second Initialize returns 0x70010002 instead of
        // throwing.
        assertEquals(0x70010002, PHPDecryptKit.Initialize("stubs/keys/merchant-sm2.properties"));
        String envelope = PHPDecryptKit.SignAndEncryptMessage(PLAIN);
        assertEquals(PLAIN, bank.DecryptAndVerifyMessage(envelope));
        assertEquals(PLAIN, PHPDecryptKit.DecryptAndVerifyMessage(bank.SignAndEncryptMessage(PLAIN)));

        assertEquals(0, PHPDecryptKit.Uninitialize());
        // After Uninitialize, the message calls return the error code and hint as text in place of
        // a result.
        assertEquals("$ERRCODE=0x70010001, ERRHINT=null", PHPDecryptKit.SignAndEncryptMessage(PLAIN));
        assertEquals("$ERRCODE=0x70010001, ERRHINT=null", PHPDecryptKit.DecryptAndVerifyMessage(envelope));
        assertTrue(log.toString(), log.toString().contains("ERROR - Initialize Failure"));
        assertTrue(log.toString(), log.toString().contains("ERROR - DecryptAndVerifyMessage Failure"));

        // The kit is initialized again from the properties file and then released, so the shared
        // static kit is left uninitialized after the test.
        assertEquals(0, PHPDecryptKit.Initialize("stubs/keys/merchant-sm2.properties"));
        assertEquals(0, PHPDecryptKit.Uninitialize());
    }
}
