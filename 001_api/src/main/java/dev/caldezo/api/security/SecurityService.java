package dev.caldezo.api.security;

import java.time.LocalDateTime;

/**
 * Acts on the current session's user. Role edits by username reach that user's session only after
 * a fresh login.
 */
public interface SecurityService {

    /**
     * Interface fields are implicitly static and final, so this is a shared role-name constant.
     */
    public String EVERYONE = "EVERYONE";

    /**
     * Logs the currently logged on user out of the application
     */
    void logout();

    /** 
     * Adds the role to the user with the given username.
     * @return true if the user had not the role and can now be logged on to get it, false otherwise
     */
    boolean addRole(String username, String role);

    /** 
     * Removes the role from the user with the given username.
     * @return true if the user had the role and after logging off and back on will no longer have it, false otherwise
     *  
     */
    boolean removeRole(String username, String role);

    /**
     * if the token has expired. {@link #getTokenExpires()} gives the details.
     */
    boolean tokenHasExpired();

    /**
     * @return the tokens expires date in UTC time (to convert into local time, convert e.g. via Instant etc)
     */
    LocalDateTime getTokenExpires();

    /**
     * Gets the currently logged in user
     */
    User getLoggedInUser();

}
