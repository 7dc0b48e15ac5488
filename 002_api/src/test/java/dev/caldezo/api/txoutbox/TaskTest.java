/*
 * Checks how Task's constructors set the delay and the ordering and delete-on-success flags, and
 * that these values take part in equals and hashCode.
 */
package dev.caldezo.api.txoutbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

class TaskTest {

    @Test
    void theDelayComesFromALocalTimeOrAnInstantInEpochSeconds() {
        LocalDateTime at = LocalDateTime.of(2030, 1, 2, 3, 4, 5);
        // A LocalDateTime is read in the system default zone, so the expected seconds are worked
        // out in that zone too.
        assertEquals(at.atZone(ZoneId.systemDefault()).toEpochSecond(), new Task<>("mail", 1, "p", at).getDelayUntil());
        // The nanosecond part is dropped: 999 ns past 1_900_000_000 still gives 1_900_000_000.
        assertEquals(1_900_000_000L, new Task<>("mail", 1, "p", Instant.ofEpochSecond(1_900_000_000L, 999)).getDelayUntil());
        // Without a time the delay is 0.
        assertEquals(0, new Task<>("mail", 1, "p").getDelayUntil());
    }

    @Test
    void orderingDeleteOnSuccessAndEquality() {
        Task<Integer, String> task = new Task<>("mail", 1, "p");
        assertFalse(task.isIgnoreOrdering());
        assertTrue(new Task<>("mail", 1, "p", true).isIgnoreOrdering());
        assertTrue(task.isDeleteOnSuccess());

        // Instant.EPOCH gives a delay of 0 and false gives the same ordering flag as the
        // three-argument constructor, so the two tasks are equal.
        Task<Integer, String> same = new Task<>("mail", 1, "p", Instant.EPOCH, false);
        assertEquals(task, same);
        assertEquals(task.hashCode(), same.hashCode());
        assertNotEquals(task, new Task<>("mail", 1, "p", true));
        assertNotEquals(task, new Task<>("mail", 2, "p"));
        // deleteOnSuccess can be changed afterwards and takes part in equals, so changing it makes
        // the tasks unequal.
        same.setDeleteOnSuccess(false);
        assertNotEquals(task, same);
    }
}
