/*
 * Task is a value object that describes one piece of outbox work. It holds a handler name, a key,
 * a payload, the earliest run time in epoch seconds, an ordering flag and a delete-on-success
 * flag. Every constructor chains down to the five-argument one. Constructors without a time use
 * the epoch, and those without an ordering flag set it to false.
 */
package dev.caldezo.api.txoutbox;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Objects;

public class Task<K, P> {

    private final String handlerName;
    private final K key;
    private final P payload;
    /**
     * getEpochSecond drops the fraction of a second, so 10:00:00.900 and 10:00:00 store the same
     * value.
     */
    private final long delayUntil; // epoch seconds
    private final boolean ignoreOrdering;
    /**
     * This is the only mutable field, and it starts as true whichever constructor is used.
     */
    private boolean deleteOnSuccess = true;

    public Task(String handlerName, K key, P payload, LocalDateTime delayUntil) {
        // A LocalDateTime has no zone, so it is read in the JVM default zone, and the same value
        // gives different epoch seconds on hosts in different zones.
        this(handlerName, key, payload, delayUntil.atZone(ZoneId.systemDefault()).toInstant());
    }

    public Task(String handlerName, K key, P payload, Instant delayUntil) {
        this(handlerName, key, payload, delayUntil, false);
    }

    public Task(String handlerName, K key, P payload, Instant delayUntil, boolean ignoreOrdering) {
        this.handlerName = handlerName;
        this.key = key;
        this.payload = payload;
        this.delayUntil = delayUntil.getEpochSecond();
        this.ignoreOrdering = ignoreOrdering;
    }

    public Task(String handlerName, K key, P payload) {
        // Instant.EPOCH makes delayUntil 0, a time already past, so the task carries no delay.
        this(handlerName, key, payload, Instant.EPOCH);
    }

    public Task(String handlerName, K key, P payload, boolean ignoreOrdering) {
        this(handlerName, key, payload, Instant.EPOCH, ignoreOrdering);
    }

    public long getDelayUntil() {
        return delayUntil;
    }

    public String getHandlerName() {
        return handlerName;
    }

    public P getPayload() {
        return payload;
    }

    public K getKey() {
        return key;
    }

    /**
     * If this is true, it means that the Task can be executed regardless if other tasks of the same stream are still to be run.
     */
    public boolean isIgnoreOrdering() {
        return ignoreOrdering;
    }

    /**
     * If true, the task will be deleted from the outbox when the handler method returns normally.
     * If false, the task will be deleted by the program code inside the handler itself.
     */
    public void setDeleteOnSuccess(boolean deleteOnSuccess) {
        this.deleteOnSuccess = deleteOnSuccess;
    }

    public boolean isDeleteOnSuccess() {
        return deleteOnSuccess;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass is never equal to a plain Task.
        if (o == null || getClass() != o.getClass()) return false;
        Task<?, ?> task = (Task<?, ?>) o;
        return delayUntil == task.delayUntil
                && ignoreOrdering == task.ignoreOrdering
                && Objects.equals(handlerName, task.handlerName) &&
                Objects.equals(key, task.key) &&
                Objects.equals(payload, task.payload)
                && deleteOnSuccess == task.deleteOnSuccess; 
    }

    @Override
    public int hashCode() {
        // The hash includes deleteOnSuccess, so calling setDeleteOnSuccess changes both the hash
        // and equality.
        return Objects.hash(handlerName, key, payload, delayUntil, ignoreOrdering, deleteOnSuccess);
    }

    @Override
    public String toString() {
        return "Task{" +
                "handlerName='" + handlerName + '\'' +
                ", key=" + key +
                ", payload=" + payload +
                ", delayUntil=" + delayUntil +
                ", ignoreOrdering=" + ignoreOrdering +
                ", deleteOnSuccess=" + deleteOnSuccess +
                '}';
    }
}
