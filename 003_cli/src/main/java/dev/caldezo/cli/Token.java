/*
 * Holds the current login's claims (username, uid, roles, expiry in epoch seconds and hasDb),
 * built from a Jwt by ofJwt, with helpers for role checks and the expiry test that the login timer
 * relies on.
 */
package dev.caldezo.cli;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Set;
import java.util.UUID;

public class Token {

	private String username;
	private UUID uid;
	private Set<String> roles;
	private long exp;
	private boolean hasDb;

	public String getUsername() {
		return username;
	}

	public Set<String> getRoles() {
		return roles;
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

	/**
	 * JsonIgnore keeps this derived value out of Jackson's view of the object.
	 */
	@JsonIgnore
	public LocalDateTime getExpiryAsLocalDateTime() {
		// Converts to the machine's time zone for display.
		return Instant.ofEpochSecond(exp).atZone(ZoneId.systemDefault()).toLocalDateTime();
	}

	@JsonIgnore
	public boolean isExpiresWithin2Minutes() {
		// True once expiry is less than two minutes away, including when it has already passed;
		// for example exp 100 seconds ahead gives true, 180 seconds ahead gives false.
		var in2Mins = ZonedDateTime.now(ZoneOffset.UTC).plusMinutes(2);
		return Instant.ofEpochSecond(exp).atZone(ZoneOffset.UTC).isBefore(in2Mins);
	}

	/**
	 * Needs roles to be set; a null roles set throws NullPointerException.
	 */
	public boolean isInRole(String role) {
		return roles.contains(role);
	}

	public static Token ofJwt(Jwt jwt) {
		var t = new Token();
		t.username = jwt.getSub();
		t.uid = jwt.getUid();
		t.roles = jwt.getGroups();
		t.exp = jwt.getExp();
		t.hasDb = jwt.isHasDb();
		return t;
	}

}
