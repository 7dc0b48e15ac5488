/*
 * A mutable holder for one configured user: the name plus the file names of that user's public and
 * private key. It is read and written only through plain getters and setters.
 */
package dev.caldezo.cli.config;

/** a user whose key pair lies in the key folder, as kept in config.json */
public class User {

    /**
     * All three fields stay null until their setter is called; nothing here checks them.
     */
    private String username;
    private String publicKeyFileName;
    private String privateKeyFileName;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPublicKeyFileName() {
        return publicKeyFileName;
    }

    public void setPublicKeyFileName(String publicKeyFileName) {
        this.publicKeyFileName = publicKeyFileName;
    }

    public String getPrivateKeyFileName() {
        return privateKeyFileName;
    }

    public void setPrivateKeyFileName(String privateKeyFileName) {
        this.privateKeyFileName = privateKeyFileName;
    }
}
