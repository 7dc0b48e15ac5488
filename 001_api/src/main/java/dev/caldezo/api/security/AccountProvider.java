package dev.caldezo.api.security;

/**
 * Identifies where a user account logs in. google and discord are external providers.
 */
public enum AccountProvider {
    /**
     * logged in by the user's email and pass, inside of caldezo
     */
    caldezo,

    google,

    discord
}
