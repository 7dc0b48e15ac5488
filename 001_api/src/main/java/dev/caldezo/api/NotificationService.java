package dev.caldezo.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Interface for pushing messages to connected clients.
 * 
 *
 */
public interface NotificationService {

    /**
     * Sends a message to the given client id
     */
    void send(String messageFor, String message);
    
    /**
     * Sends a message to the given client id
     */
    void send(String messageFor, Object message);
    
    /**
     * Sends a message to all clients
     */
    void sendToAll(String message);
    
    /**
     * Unchecked, so send methods can report delivery failures without declaring them. It carries
     * either a cause or a plain message.
     */
    public final class UnableToNotifyException extends RuntimeException {

        public UnableToNotifyException(final Exception cause) {
            super(cause);
        }

        public UnableToNotifyException(final String message) {
            super(message);
        }

    }
    
    /**
     * Command plus data payload. data starts as an empty map unless the two-argument constructor
     * replaces it, and then it can be null.
     */
    public class StandardMessage {
        
        private String command;
        private Map<String, String> data = new HashMap<>();
        
        public StandardMessage() {}
        
        public StandardMessage(String command) {
            this.command = command;
        }
        
        public StandardMessage(String command, Map<String, String> data) {
            this.command = command;
            this.data = data;
        }

        public String getCommand() {
            return command;
        }

        public Map<String, String> getData() {
            return data;
        }
        
        
    }

    /**
     * Sends a message to all clients
     */
    void sendToAll(Object message);
}
