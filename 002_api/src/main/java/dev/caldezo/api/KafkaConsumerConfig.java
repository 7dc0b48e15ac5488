package dev.caldezo.api;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * Settings for the polling consumers. Instances come only from Builder, which always sets the
 * group id, string deserializers and offset reset policy, and always turns off auto commit.
 */
public class KafkaConsumerConfig {

	private final Map<String, Object> properties = new HashMap<>();
	
	private Consumer<ConsumerRecords<String, String>> pollCallback;

	private int numberOfInstances = 1;
	
	private List<String> topics;

	private Duration pollTimeout = Duration.ofSeconds(10);

	private long timeToWaitAfterExceptionMs = 10000;

	private boolean databaseTransactional = true;

	public Consumer<ConsumerRecords<String, String>> getPollCallback() {
		return pollCallback;
	}
	
	public int getNumberOfInstances() {
		return numberOfInstances;
	}
	
	/**
	 * Returns the internal map itself rather than a copy, so a caller's changes are seen by this
	 * config.
	 */
	public Map<String, Object> getProperties() {
		return properties;
	}

	public List<String> getTopics() {
		return topics;
	}
	
	public Duration getPollTimeout() {
		return pollTimeout;
	}

	@Override
	public String toString() {
		return "KafkaConsumerConfig{" +
				"properties=" + properties +
				", numberOfInstances=" + numberOfInstances +
				", topics=" + topics +
				", pollTimeout=" + pollTimeout +
				", timeToWaitAfterExceptionMs=" + timeToWaitAfterExceptionMs +
				", databaseTransactional=" + databaseTransactional +
				'}';
	}

	public static Builder builder(Consumer<ConsumerRecords<String, String>> pollCallback, String groupId) {
		return new Builder(pollCallback, groupId);
	}
	
	public static final class Builder {
		
		/**
		 * Filled in place and set to null by build, so any call on this builder after build throws
		 * NullPointerException.
		 */
		KafkaConsumerConfig c = new KafkaConsumerConfig();

		/**
		 * Stays null until withEarliest or withLatest is called. Build rejects null, so the reset
		 * policy must be chosen explicitly.
		 */
		Boolean useEarliest = null;

		private Builder(Consumer<ConsumerRecords<String, String>> pollCallback, String groupId) {
			c.pollCallback = pollCallback;
			c.properties.put("group.id", groupId);
			c.properties.put("key.deserializer", StringDeserializer.class.getName());
			c.properties.put("value.deserializer", StringDeserializer.class.getName());
		}
		
		/**
		 * Can overwrite group.id or the deserializers. Values given here for auto.offset.reset or
		 * enable.auto.commit are overwritten by build.
		 */
		public Builder withProperty(String key, Object value) {
			c.properties.put(key, value);
			return this;
		}

		/*
	     * The method {@link KafkaConsumer#poll(Duration) poll(Duration)} sends the request to the deepest offset of the partition that the client
	     * subscribes to. In case {@code auto.offset.reset = "earliest"} the seek operation will be done to the
	     * earliest offset so the all the information from the partition will be fetched. Using
	     * {@code auto.offset.reset = "latest"} will seek operation to the latest offset and
	     * only new messages will be consumed.
	     */
		public Builder withEarliest() {
			this.useEarliest = true;
			return this;
		}
		public Builder withLatest() {
			this.useEarliest = false;
			return this;
		}

		public Builder withNumberOfInstances(int numberOfInstances) {
			c.numberOfInstances = numberOfInstances;			
			return this;
		}

		/**
		 * Stored as given, not copied. Build rejects null or empty lists.
		 */
		public Builder withTopics(List<String> topics) {
			c.topics = topics;
			return this;
		}	

		public Builder withPollTimeout(Duration pollTimeout) {
			c.pollTimeout = pollTimeout;
			return this;
		}

		public Builder withTimeToWaitAfterExceptionMs(long timeToWaitAfterExceptionMs) {
			c.timeToWaitAfterExceptionMs = timeToWaitAfterExceptionMs;
			return this;
		}

		public Builder withDatabaseTransaction(boolean databaseTransactional) {
			c.databaseTransactional = databaseTransactional;
			return this;
		}

		public KafkaConsumerConfig build() {
			Objects.requireNonNull(c.pollCallback, "function may not be empty");
			Objects.requireNonNull(c.topics, "at least one topic must be set");
			if ( c.topics.isEmpty() ) {
				throw new IllegalArgumentException("at least one topic must be set");
			}
			Objects.requireNonNull(c.pollTimeout, "poll timeout may not be null");
			Objects.requireNonNull(this.useEarliest, "please select either earliest or latest for auto offset reset");
			// Zero is accepted and means no pause after a close.
			if (c.timeToWaitAfterExceptionMs < 0) {
				throw new IllegalArgumentException("timeToWaitAfterException must be positive");
			}
			
			/*
		     * The method {@link KafkaConsumer#poll(Duration) poll(Duration)} sends the request to the deepest offset of the partition that the client
		     * subscribes to. In case {@code auto.offset.reset = "earliest"} the seek operation will be done to the
		     * earliest offset so the all the information from the partition will be fetched. Using
		     * {@code auto.offset.reset = "latest"} will seek operation to the latest offset and
		     * only new messages will be consumed.
		     */
			c.properties.put("auto.offset.reset", useEarliest ? "earliest" : "latest");

			// we handle this ourselves
			c.properties.put("enable.auto.commit", false);

			KafkaConsumerConfig c2 = c;
			c = null; // clear c so that the builder cannot be reused
			return c2;
		}
	}

	public long getTimeToWaitAfterExceptionMs() {
		return timeToWaitAfterExceptionMs;
	}
}
