package dev.caldezo.api.txoutbox;

/**
 * Each call picks its own K and P, so one service takes any task type.
 */
public interface TransactionalOutboxService {

    /**
     * Create a new task.
     * Returns the ID of the persisted task.
     */
    <K, P> long createTask(Task<K, P> task);

}
