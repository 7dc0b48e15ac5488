/*
 * Describes a user by name, avatar, provider and roles; the shared ANONYMOUS instance stands for
 * nobody logged in, and isAnonymous and isLoggedIn compare against it.
 */
package dev.caldezo.api.security;

import java.util.Collections;
import java.util.Set;

public interface User {

    String getUsername();

    String getFullname();

    String getAvatarUrl();

    AccountProvider getProvider();

    default boolean hasRole(String role) {
        return getRoles().contains(role);
    }

    Set<String> getRoles();

    User ANONYMOUS = new User() {

        public String getUsername() {
            return "anonymous";
        }

        public String getFullname() {
            return "Anon Ymous";
        }

        public String getAvatarUrl() {
            return "";
        }

        public AccountProvider getProvider() {
            return AccountProvider.caldezo;
        }

        public Set<String> getRoles() {
            return Collections.emptySet();
        }
    };

    default boolean isAnonymous() {
        // ANONYMOUS keeps Object's identity equals, so only that exact instance is anonymous; any
        // other user, even one named anonymous, counts as logged in.
        return ANONYMOUS.equals(this);
    }

    default boolean isLoggedIn() {
        return !isAnonymous();
    }
}
