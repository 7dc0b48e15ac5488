/*
 * Holds the version string that the update check compares, by exact equality, with the server's.
 */
package dev.caldezo.cli;

public class Version {

	public static final String VERSION = "20230618T214336Z";

}
