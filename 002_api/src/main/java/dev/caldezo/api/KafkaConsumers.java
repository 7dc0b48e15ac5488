package dev.caldezo.api;

import java.util.List;

/**
 * Sends each control call to every group. Each call only sets flags or wakes a consumer, so none
 * of them waits for the polling threads to act.
 */
public class KafkaConsumers {

	private List<KafkaObjectGroup> consumers;

	public KafkaConsumers(List<KafkaObjectGroup> consumers) {
		this.consumers = consumers;
	}

	/**
	 * tell all the consumers to stop polling and go to sleep.
	 * This method does not block.
	 */
	public void stopSubscribingCloseAndSleep() {
		consumers.forEach( kafkaObjectGroup -> kafkaObjectGroup.sleep() );
	}

	/**
	 * wake up all the polling threads so that they start subscribing again.
	 * This method does not block
	 */
	public void restartSubscribing() {
		consumers.forEach( kog -> kog.wakeUpAndStartSubscribing() );
	}

	/**
	 * seek to the beginning of all the topics that are subscribed to.
	 */
	public void seekToBeginning() {
		this.consumers.forEach( kog -> kog.setSeekToBeginning() );
	}
	
	/**
	 * seek to the end of all the topics that are subscribed to.
	 */
	public void seekToEnd() {
		this.consumers.forEach( kog -> kog.setSeekToEnd() );
	}

	/**
	 * seek to a point in time, given as a timestamp in epoch milliseconds.
	 */
	public void seekToTimestamp(long timestamp) {
		this.consumers.forEach( kog -> kog.setSeekToTimestamp(timestamp) );
	}
	
	/**
	 * seek to a specific offset in all partitions of the topics that are subscribed to.
	 */
	public void seekToOffset(long offset) {
		// The same absolute offset is applied to every assigned partition of every group.
		consumers.forEach( kog -> kog.setSeekToOffset(offset) );
	}
}
