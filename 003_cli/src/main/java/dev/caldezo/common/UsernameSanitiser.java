package dev.caldezo.common;

/** makes a user name safe for file names, package names and group ids */
public class UsernameSanitiser {

    /**
     * @return the username with every character that is not a letter or a digit replaced by '-'
     */
    public static String sanitise(String username) {
        return username.replaceAll("[^A-Za-z0-9]", "-");
    }
}
