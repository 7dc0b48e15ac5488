/*
 * Creates one RSA key pair per user name, writes both key files into the folder, and later signs
 * text with the stored private key. Signing reads the private file back, splits it into salt, IV
 * and ciphertext in the order they were written, and re-derives the AES key from the password. The
 * shared cipher method is what makes both directions use identical derivation and GCM settings.
 */
package dev.caldezo.common;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An RSA key pair per user in a folder. The public key is stored X.509 encoded, the private key
 * PKCS#8 encoded and encrypted with AES/GCM under a key derived from the password, so that a wrong
 * password ends in an AEADBadTagException (a BadPaddingException).
 * Signatures are SHA256withRSA over the UTF-8 bytes of the text.
 */
public class Keys {

    public static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final int SALT_LENGTH = 16;
    /**
     * The stored private file starts with 16 salt bytes, then 12 IV bytes, then the ciphertext.
     */
    private static final int IV_LENGTH = 12;

    private final File folder;

    public Keys(File folder) {
        this.folder = folder;
    }

    public KeyResult generateKeys(String username, String password) throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();

        // A fresh salt and IV for every generation give each stored key its own derived key and
        // nonce.
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(salt);
        random.nextBytes(iv);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(pair.getPrivate().getEncoded());

        byte[] publicKey = pair.getPublic().getEncoded();
        // The user name goes into the file name unchanged. Files.write creates or truncates, so
        // generating again for the same name replaces both files.
        File publicKeyFile = getPublicKeyFile(username);
        File privateKeyFile = getPrivateKeyFile(username);
        Files.write(publicKeyFile.toPath(), publicKey);
        // doFinal appends the 128-bit tag, so the file length is 16 + 12 + encoded key length + 16
        // bytes.
        Files.write(privateKeyFile.toPath(), ByteBuffer.allocate(salt.length + iv.length + encrypted.length).put(salt).put(iv).put(encrypted).array());
        return new KeyResult(publicKeyFile, privateKeyFile, publicKey);
    }

    public String getPublicKeyBase64(String username) throws IOException {
        // These are the raw X.509 bytes from the .pub file, Base64 encoded without any header.
        return Base64.getEncoder().encodeToString(Files.readAllBytes(getPublicKeyFile(username).toPath()));
    }

    public byte[] signUsingPrivateKey(String username, String password, String text) throws IOException, GeneralSecurityException {
        ByteBuffer stored = ByteBuffer.wrap(Files.readAllBytes(getPrivateKeyFile(username).toPath()));
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        // Reads must follow the write layout: salt first, then IV.
        stored.get(salt).get(iv);
        // Whatever follows the first 28 bytes is ciphertext with its trailing tag, so its length
        // is not fixed.
        byte[] encrypted = new byte[stored.remaining()];
        stored.get(encrypted);
        byte[] encoded = cipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(encrypted);
        PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));

        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(privateKey);
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        return signature.sign();
    }

    private Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws GeneralSecurityException {
        // PBKDF2 with 65536 iterations yields 256 bits, an AES-256 key. The same password and salt
        // always give the same key, which lets decryption reproduce it.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 65536, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The tag length of 128 bits must match between encryption and decryption for the tag
        // check to pass.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    private File getPublicKeyFile(String username) {
        return new File(folder, username + ".pub");
    }

    private File getPrivateKeyFile(String username) {
        return new File(folder, username + ".key");
    }
}
