package dev.caldezo.common;

import java.io.File;

/** the files of a newly generated key pair and the encoded public key */
public class KeyResult {

    public final File publicKeyFile;
    public final File privateKeyFile;
    public final byte[] publicKey;

    public KeyResult(File publicKeyFile, File privateKeyFile, byte[] publicKey) {
        this.publicKeyFile = publicKeyFile;
        this.privateKeyFile = privateKeyFile;
        this.publicKey = publicKey;
    }
}
