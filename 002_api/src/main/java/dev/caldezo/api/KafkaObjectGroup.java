package dev.caldezo.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.common.TopicPartition;

/**
 * KafkaConsumer is not thread-safe apart from wakeup, so the control methods only set volatile
 * flags and call wakeup. The seeks run in seekIfNecessary, which must run on the thread that uses
 * the consumer.
 */
public class KafkaObjectGroup {

	private volatile boolean shouldShutdown = false;

	/**
	 * Starts true, so closeAndBlockUntilWakeupCall blocks until wakeUpAndStartSubscribing or
	 * shutdown is called.
	 */
	private volatile boolean shouldBeSleeping = true;

	private final String name;

	private final KafkaConsumerConfig kcc;

	private final Map<String, Object> kafkaProperties;

	private final Logger log;
	
	private CountDownLatch shutdownLatch;

	private volatile Consumer<String, String> consumer;

	private volatile CountDownLatch wakeUpLatch;

	private volatile boolean seekToBeginning = false;

	private volatile boolean seekToEnd = false;

	private volatile Long seekToTimestamp = null;

	private volatile Long seekToOffset = null;

	public KafkaObjectGroup(String name, KafkaConsumerConfig kcc, Map<String, Object> kafkaProperties, Logger log) {
		this.wakeUpLatch = new CountDownLatch(1);
		this.name = name;
		this.kcc = kcc;
		this.kafkaProperties = kafkaProperties;
		this.log = log;
		resetLatch();
	}

	/**
	 * Must run before each new loop run. A latch that has already been counted down would make
	 * shutdown return at once.
	 */
	public void resetLatch() {
		this.shutdownLatch = new CountDownLatch(1);
	}

	public boolean isShouldShutdown() {
		return shouldShutdown;
	}

	public String getName() {
		return name;
	}

	public KafkaConsumerConfig getKcc() {
		return kcc;
	}

	public Map<String, Object> getKafkaProperties() {
		return kafkaProperties;
	}

	public Consumer<String, String> getConsumer() {
		return consumer;
	}

	public void setConsumer(Consumer<String, String> consumer) {
		this.consumer = consumer;
	}

	public boolean isNotPolling() {
		return consumer == null;
	}

	public boolean isShouldBeSleeping() {
		return shouldBeSleeping;
	}

	/**
	 * signals the polling loop to shut down and waits up to 10 seconds for it to finish.
	 */
	public void shutdown() {
		this.shouldShutdown = true;
		wakeUpFromPolling();
		wakeUpLatch.countDown(); // if the polling loop sleeps until woken up
		try {
			// Shutdown returns after at most 10 seconds even if the loop is still running. An
			// interruption is logged and swallowed.
			if ( ! shutdownLatch.await(10, TimeUnit.SECONDS) ) {
				log.warn(name + " timed out waiting for the polling loop to finish and close. this will be ignored.");
			}
		} catch (InterruptedException e) {
			log.warn(name + " encountered an error waiting for latch, but this will be ignored: " + e.getMessage());
		}
	}

	public void shutdownWasSuccessful() {
		shutdownLatch.countDown();
	}

	public void close(boolean sleepAfterClose) {
		try {
			if ( consumer != null ) {
				consumer.close();
				if ( sleepAfterClose ) {
					Thread.sleep(kcc.getTimeToWaitAfterExceptionMs()); // pause before reconnecting
				}
			}
		} catch (Exception ex) {
			log.warn(name + " encountered an error closing the consumer, but this will be ignored: " + ex.getMessage());
		} finally {
			// Cleared even if close throws, so isNotPolling becomes true and wakeUpFromPolling
			// skips this consumer.
			consumer = null;
		}
	}

	/**
	 * closes the consumer and, unless {@link #wakeUpAndStartSubscribing} or {@link #shutdown} was called since the last {@link #sleep}, blocks until one of them is called.
	 */
	public void closeAndBlockUntilWakeupCall() {
		// Replaced before the flag check. A wake-up that comes earlier leaves shouldBeSleeping
		// false and the await is skipped. One that comes later counts down this new latch.
		this.wakeUpLatch = new CountDownLatch(1);
		try {
			close(false); // no need to sleep, as we now block until woken up
			if ( shouldBeSleeping && !shouldShutdown ) { // else the wake-up or shutdown counted down the latch before this one
				this.wakeUpLatch.await();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt(); // the polling loop sees the interruption
		}
	}

	/**
	 * sleep until the {@link #wakeUpAndStartSubscribing} method is called.
	 */
	public void sleep() {
		this.shouldBeSleeping = true;
		wakeUpFromPolling();
	}

	/**
	 * wake from sleep until the {@link #sleep} method is called again.
	 */
	public void wakeUpAndStartSubscribing() {
		this.shouldBeSleeping = false;
		this.wakeUpLatch.countDown();
	}

	/**
	 * Beginning and end cancel each other. Timestamp and offset requests are kept independently.
	 */
	public void setSeekToBeginning() {
		this.seekToBeginning = true;
		this.seekToEnd = false;

		wakeUpFromPolling();
	}

	public void setSeekToEnd() {
		this.seekToBeginning = false;
		this.seekToEnd = true;

		wakeUpFromPolling();
	}

	public void setSeekToTimestamp(long timestamp) {
		this.seekToTimestamp = timestamp;

		wakeUpFromPolling();
	}

	public void setSeekToOffset(long offset) {
		this.seekToOffset = offset;

		wakeUpFromPolling();
	}

	/**
	 * The consumer can become null between the check and the call. Any exception is logged so that
	 * a control call never fails its caller.
	 */
	private void wakeUpFromPolling() {
		try {
			if ( consumer != null ) {
				//The thread that is blocked in 'poll' will wakeup by throwing a WakeupException.
				consumer.wakeup(); // if the consumer is polling
			}
		} catch (Exception ex) {
			log.warn(name + " encountered an error while trying to wake up the consumer, but this will be ignored: " + ex.getMessage());
		}
	}

	/**
	 * Pending requests are applied in this order: beginning or end, then timestamp, then offset.
	 * When several are pending, the offset seek decides the final position.
	 */
	public void seekIfNecessary() {
		// no point to seek if we're already closed
		if ( consumer != null ) {
			// If no partitions are assigned yet, every seek does nothing, but the pending flags
			// are still cleared.
			List<TopicPartition> topicPartitions = List.copyOf(consumer.assignment());

			if ( seekToBeginning ) {
				consumer.seekToBeginning(topicPartitions);
				seekToBeginning = false;
			}
			if ( seekToEnd ) {
				consumer.seekToEnd(topicPartitions);
				seekToEnd = false;
			}
			if ( seekToTimestamp != null ) {
				// Every partition is searched with the same timestamp. Each partition gets the
				// earliest offset whose record timestamp is at or after it.
				Map<TopicPartition, Long> timestampsToSearch = topicPartitions.stream()
						.collect(Collectors.toMap(tp -> tp, tp -> seekToTimestamp));
				
				Map<TopicPartition, OffsetAndTimestamp> offsetsForTimes = consumer.offsetsForTimes(timestampsToSearch);
				for ( Map.Entry<TopicPartition, OffsetAndTimestamp> e : offsetsForTimes.entrySet() ) {
					if ( e.getValue() == null ) {
						consumer.seekToEnd(List.of(e.getKey())); // no record at or after the timestamp yet
					} else {
						consumer.seek(e.getKey(), e.getValue().offset());
					}
				}
				seekToTimestamp = null;
			}
			if ( seekToOffset != null ) {
				for ( TopicPartition tp : topicPartitions ) {
					consumer.seek(tp, seekToOffset);
				}
				seekToOffset = null;
			}
		}
	}
}
