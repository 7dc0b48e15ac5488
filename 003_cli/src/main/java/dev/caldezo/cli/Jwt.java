/*
 * Carries a token's claims (subject, uid, groups, expiry in epoch seconds and hasDb), which
 * Token.ofJwt copies one to one into a Token.
 */
package dev.caldezo.cli;

import java.util.Set;
import java.util.UUID;

public class Jwt {

	private String sub;
	private UUID uid;
	private Set<String> groups;
	private long exp;
	private boolean hasDb;

	public String getSub() {
		return sub;
	}

	public Set<String> getGroups() {
		return groups;
	}

	public UUID getUid() {
		return uid;
	}

	public long getExp() {
		return exp;
	}

	public boolean isHasDb() {
		return hasDb;
	}

}
