/*
 * Unchecked exception whose message DeployCommand prints to the user without a stack trace.
 */
package dev.caldezo.cli;

public class DeployException extends RuntimeException {
    public DeployException(String msg) {
        super(msg);
    }
}
