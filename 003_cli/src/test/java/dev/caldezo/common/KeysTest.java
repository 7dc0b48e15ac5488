/*
 * Checks that a key pair generated with a password into a temporary folder can sign a text, that
 * the JDK verifies that signature with the Base64 X.509 public key that Keys reports, and that a
 * wrong password makes signing throw. It also checks how usernames are sanitised.
 */
package dev.caldezo.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeysTest {

    @TempDir
    Path folder;

    @Test
    void aGeneratedPairSignsWhatThePublicKeyVerifiesAndRefusesAWrongPassword() throws Exception {
        Keys keys = new Keys(folder.toFile());
        KeyResult result = keys.generateKeys("jane-doe", "secret1");
        assertTrue(result.publicKeyFile.isFile() && result.privateKeyFile.isFile());

        // A second Keys over the same folder does the signing, not the instance that generated the
        // pair.
        byte[] signature = new Keys(folder.toFile()).signUsingPrivateKey("jane-doe", "secret1", "2026-12-10T10:00:00Z");
        Signature verifier = Signature.getInstance(Keys.SIGNATURE_ALGORITHM);
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
            new X509EncodedKeySpec(Base64.getDecoder().decode(keys.getPublicKeyBase64("jane-doe")))));
        verifier.update("2026-12-10T10:00:00Z".getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(signature));

        // The test expects a wrong password to surface as BadPaddingException.
        assertThrows(BadPaddingException.class, () -> keys.signUsingPrivateKey("jane-doe", "wrong1", "text"));
    }

    @Test
    void sanitisedUsernamesHoldOnlyLettersDigitsAndDashes() {
        assertEquals("jane-doe-example-com", UsernameSanitiser.sanitise("jane.doe@example.com"));
        assertEquals("Jane2", UsernameSanitiser.sanitise("Jane2"));
    }
}
