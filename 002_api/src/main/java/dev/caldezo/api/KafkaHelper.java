/*
 * Sends a batch of string records through the given producer and blocks until each send has
 * returned its metadata, logging the elapsed time and where each record landed. Every send is
 * issued before any wait, so the records are in flight together. The futures are then awaited in
 * send order, and the first failure stops the loop by throwing an unchecked exception.
 */
package dev.caldezo.api;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

public class KafkaHelper {

	Logger log;
	
	KafkaProducer<String, String> producer;

	public KafkaHelper(Logger log, KafkaProducer<String, String> producer) {
		this.log = log;
		this.producer = producer;
	}

	public void produce(List<ProducerRecord<String, String>> records) {
		// Returning early on an empty list also keeps rmd non-null at the final log line.
		if ( records.isEmpty() ) {
			return;
		}
		long start = System.currentTimeMillis();
		List<Future<RecordMetadata>> futures = new ArrayList<>();
		for (ProducerRecord<String, String> record : records) {
			futures.add(producer.send(record));
		}
		log.debug("published group of " + futures.size() + " records without yet waiting in " + (System.currentTimeMillis() - start) + "ms");

		RecordMetadata rmd = null;
		for (Future<RecordMetadata> f : futures) {
			try {
				rmd = f.get();
				log.debug("published at " + rmd.topic() + "/" + rmd.partition() + "/" + rmd.offset() + "/" + rmd.timestamp());
			} catch (InterruptedException | ExecutionException e) {
				log.errormf(e, "failed to wait for future");

				throw new FailedWaitForRecordMetadataException(e);
			}
		}
		
		log.debug("published group of " + futures.size() + " records with last offset " + rmd.offset() + " in " + (System.currentTimeMillis() - start) + "ms");
	}

}
