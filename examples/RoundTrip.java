import cfca.sadk.cmbc.tools.CMBCDecryptKit;
import cfca.sadk.cmbc.tools.DecryptKit;
import cfca.sadk.cmbc.tools.DecryptKitException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;

/**
 * Example caller: a merchant and its bank, each with a DecryptKit initialized from its properties
 * file, send a message and a reply, then a file, signed and encrypted, and print what they got.
 * Arguments: merchant properties, bank properties, message text, file path.
 */
public final class RoundTrip {

    public static void main(final String[] args) throws Exception {
        DecryptKit merchant = new CMBCDecryptKit();
        DecryptKit bank = new CMBCDecryptKit();
        try {
            merchant.Initialize(args[0]);
            bank.Initialize(args[1]);

            String message = send(merchant, bank, args[2]);
            System.out.println("bank got:     " + message);
            System.out.println("merchant got: " + send(bank, merchant, "received: " + message));

            String envelopeFile = args[3] + ".envelope";
            String plainFile = args[3] + ".received";
            merchant.SignAndEncryptFile(args[3], envelopeFile);
            bank.DecryptAndVerifyFile(envelopeFile, plainFile);
            boolean same = Arrays.equals(Files.readAllBytes(Paths.get(args[3])), Files.readAllBytes(Paths.get(plainFile)));
            System.out.println("bank got file " + plainFile + (same ? ", byte for byte the same" : ", NOT the same"));
        } catch (DecryptKitException e) {
            System.out.println(e);
            System.exit(1);
        } finally {
            merchant.Uninitialize();
            bank.Uninitialize();
        }
    }

    /** Signs and encrypts a text at one side, decrypts and verifies it at the other. */
    private static String send(final DecryptKit from, final DecryptKit to, final String text) throws DecryptKitException {
        String envelope = from.SignAndEncryptMessage(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
        return new String(Base64.getDecoder().decode(to.DecryptAndVerifyMessage(envelope)), StandardCharsets.UTF_8);
    }
}
