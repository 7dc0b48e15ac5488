/*
 * Unchecked wrapper for a failure while waiting on a send result.
 */
package dev.caldezo.api;

public class FailedWaitForRecordMetadataException extends RuntimeException {
	
	public FailedWaitForRecordMetadataException(Exception e) {
		super(e);
	}
}
