/*
 * Runs KafkaHelper, KafkaObjectGroup and KafkaConsumers against an embedded broker that is started
 * once before all tests and stopped after them. Each test gets a fresh instance, and so a fresh
 * logged list, which the Logger proxy fills with lines of the form "methodName text". The consumer
 * tests act as the runtime's poll loop: a KafkaConsumers call marks what the group should do and
 * wakes its consumer, the loop catches the WakeupException and calls seekIfNecessary, and shutdown
 * ends the loop, which then reports shutdownWasSuccessful. All tests share the broker, so records
 * written by one test stay in its topics for the others.
 */
package dev.caldezo.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.RecordTooLargeException;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import io.github.embeddedkafka.EmbeddedK;
import io.github.embeddedkafka.EmbeddedKafka$;
import io.github.embeddedkafka.EmbeddedKafkaConfig;

/** KafkaHelper, KafkaConsumers and KafkaObjectGroup against a real broker started in-process */
class KafkaTest {

    /**
     * One broker for the whole class, started in startBroker and stopped in stopBroker.
     */
    static EmbeddedK kafka;
    static String bootstrap;
    /**
     * A copy-on-write list, since threads started by the tests may log while the test thread reads
     * it.
     */
    final List<String> logged = new CopyOnWriteArrayList<>();
    /** the runtime's Logger, as the runtime would hand it in: here it keeps what is logged */
    final Logger log = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] {Logger.class},
        (proxy, method, args) -> {
            // Keeps the method name and the last argument, or the one before it when the call ends
            // in an Object[] of format arguments; that is how an entry such as "errormf failed to
            // wait for future" comes about.
            logged.add(method.getName() + " " + args[args.length - 1 - (args[args.length - 1] instanceof Object[] ? 1 : 0)]);
            // Methods returning boolean answer true, and every other method answers null.
            return method.getReturnType() == boolean.class ? true : null;
        });

    @BeforeAll
    static void startBroker() {
        // The three maps of extra settings the config takes are all passed empty.
        scala.collection.immutable.Map<String, String> none = scala.collection.immutable.Map$.MODULE$.empty();
        // Both ports are 0, so the broker picks free ones, and the Kafka port actually used is
        // read back from the running instance.
        kafka = EmbeddedKafka$.MODULE$.start(EmbeddedKafkaConfig.apply(0, 0, none, none, none));
        bootstrap = "localhost:" + kafka.config().kafkaPort();
    }

    @AfterAll
    static void stopBroker() {
        kafka.stop(true);
    }

    static KafkaProducer<String, String> producer(Map<String, Object> settings) {
        // Copied so that an immutable Map.of can be passed in and still get the broker address
        // added.
        Map<String, Object> properties = new HashMap<>(settings);
        properties.put("bootstrap.servers", bootstrap);
        return new KafkaProducer<>(properties, new StringSerializer(), new StringSerializer());
    }

    @Test
    void produceWaitsUntilEachRecordIsStoredAndLogsItsMetadata() {
        try (KafkaProducer<String, String> producer = producer(Map.of())) {
            new KafkaHelper(log, producer).produce(List.of(
                new ProducerRecord<>("orders", 0, "k1", "one"), new ProducerRecord<>("orders", 0, "k2", "two")));
        }
        // Entry 0 is not checked; entries 1 to 3 are the two records at offsets 0 and 1 of
        // orders/0, then the summary. These offsets hold only while nothing else has been stored
        // on orders/0, and the other test's send to orders is rejected as too large.
        assertTrue(logged.get(1).startsWith("debug published at orders/0/0/"), logged.toString());
        assertTrue(logged.get(2).startsWith("debug published at orders/0/1/"), logged.toString());
        assertTrue(logged.get(3).startsWith("debug published group of 2 records with last offset 1"), logged.toString());
    }

    @Test
    void anEmptyListReturnsAtOnceAndAFailedSendEndsInFailedWait() {
        // max.request.size 200 makes the 1000-character record too large, so its send fails and
        // produce throws.
        try (KafkaProducer<String, String> producer = producer(Map.of("max.request.size", 200))) {
            KafkaHelper helper = new KafkaHelper(log, producer);
            // An empty list logs nothing, which the next line checks.
            helper.produce(List.of());
            assertTrue(logged.isEmpty());
            FailedWaitForRecordMetadataException e = assertThrows(FailedWaitForRecordMetadataException.class,
                () -> helper.produce(List.of(new ProducerRecord<>("orders", "k", "x".repeat(1000)))));
            // The cause chain is the future's ExecutionException wrapping the producer's
            // RecordTooLargeException.
            assertInstanceOf(ExecutionException.class, e.getCause());
            assertInstanceOf(RecordTooLargeException.class, e.getCause().getCause());
            assertTrue(logged.contains("errormf failed to wait for future"), logged.toString());
        }
    }

    @Test
    void consumersSeekSleepWakeAndShutDownAsTheRuntimeLoopAsksThem() throws Exception {
        // One minute in the past; record i below gets timestamp t0 + i * 1000.
        long t0 = System.currentTimeMillis() - 60_000;
        List<ProducerRecord<String, String>> records = new ArrayList<>(List.of(new ProducerRecord<>("unassigned", "k", "v")));
        for (int i = 0; i < 5; i++) {
            // Record i lands on steered/0 at offset i with value "v" + i, assuming the topic
            // starts empty; the seek assertions rely on this.
            records.add(new ProducerRecord<>("steered", 0, t0 + i * 1000, "k" + i, "v" + i));
        }
        try (KafkaProducer<String, String> producer = producer(Map.of())) {
            new KafkaHelper(log, producer).produce(records);
        }
        KafkaConsumerConfig config = KafkaConsumerConfig.builder(polled -> {}, "steering").withTopics(List.of("steered")).withEarliest().build();
        // No consumer is attached yet; the consumer helper below sets it with setConsumer.
        KafkaObjectGroup group = new KafkaObjectGroup("steering-1", config, config.getProperties(), log);
        KafkaConsumers consumers = new KafkaConsumers(List.of(group));
        TopicPartition partition = new TopicPartition("steered", 0);

        // The partition is assigned directly, so positions can be read without waiting for a group
        // assignment.
        KafkaConsumer<String, String> consumer = consumer(group, partition);
        // The seek call wakes the consumer, so the poll throws at once instead of waiting 5 s; the
        // loop's part is to call seekIfNecessary, which carries out the pending seek.
        consumers.seekToBeginning();
        assertThrows(WakeupException.class, () -> consumer.poll(Duration.ofSeconds(5)));
        group.seekIfNecessary();
        assertEquals(0, consumer.position(partition));

        consumers.seekToEnd();
        assertThrows(WakeupException.class, () -> consumer.poll(Duration.ofSeconds(5)));
        group.seekIfNecessary();
        // The end is offset 5, one past the last record at offset 4.
        assertEquals(5, consumer.position(partition));

        consumers.seekToTimestamp(t0 + 2000);
        assertThrows(WakeupException.class, () -> consumer.poll(Duration.ofSeconds(5)));
        group.seekIfNecessary();
        // The seek lands on the first record whose timestamp is at or after t0 + 2000, which is
        // record 2 at offset 2.
        assertEquals(2, consumer.position(partition));

        consumers.seekToTimestamp(t0 + 10_000); // after the newest record
        assertThrows(WakeupException.class, () -> consumer.poll(Duration.ofSeconds(5)));
        group.seekIfNecessary();
        // No record is that new, so the position goes to the end, offset 5.
        assertEquals(5, consumer.position(partition));

        consumers.seekToOffset(4);
        assertThrows(WakeupException.class, () -> consumer.poll(Duration.ofSeconds(5)));
        group.seekIfNecessary();
        // After seeking to offset 4, the next poll starts with record 4, "v4".
        assertEquals("v4", consumer.poll(Duration.ofSeconds(5)).iterator().next().value());

        // This only sets the sleep flag; the sleeping itself happens in
        // closeAndBlockUntilWakeupCall on the thread started below.
        consumers.stopSubscribingCloseAndSleep();
        assertTrue(group.isShouldBeSleeping());
        Thread sleeping = new Thread(group::closeAndBlockUntilWakeupCall);
        sleeping.start();
        // Waits until the group no longer counts as polling, that is, until it has closed its
        // consumer on the way to blocking.
        while (!group.isNotPolling()) {
            Thread.sleep(10);
        }
        sleeping.join(300);
        // After 300 ms the thread is still blocked; restartSubscribing releases it and clears
        // isShouldBeSleeping.
        assertTrue(sleeping.isAlive());
        consumers.restartSubscribing();
        sleeping.join(5000);
        assertFalse(sleeping.isAlive() || group.isShouldBeSleeping());

        // A new consumer is needed because the previous one was closed while sleeping.
        KafkaConsumer<String, String> polling = consumer(group, partition);
        // A minimal runtime loop: poll until shutdown is asked for, run pending seeks on each
        // wakeup, then close the group and report success.
        Thread loop = new Thread(() -> {
            while (!group.isShouldShutdown()) {
                try {
                    polling.poll(Duration.ofSeconds(30));
                } catch (WakeupException woken) {
                    group.seekIfNecessary();
                }
            }
            group.close(false);
            group.shutdownWasSuccessful();
        });
        loop.start();
        long start = System.currentTimeMillis();
        group.shutdown();
        // shutdown returns long before the 30 s poll would run out, so it must wake the consumer
        // rather than wait for the poll.
        assertTrue(System.currentTimeMillis() - start < 9000);
        assertTrue(group.isNotPolling());
        assertFalse(logged.stream().anyMatch(line -> line.startsWith("warn")), logged.toString());
    }

    @Test
    void aSleepingLoopWakesUpEvenWhenWokenEarlyKeepsAnInterruptAndEndsOnShutdown() throws Exception {
        // This group never gets a consumer, so closeAndBlockUntilWakeupCall only blocks and wakes
        // here.
        KafkaConsumerConfig config = KafkaConsumerConfig.builder(polled -> {}, "sleeping").withTopics(List.of("steered")).withEarliest().build();
        KafkaObjectGroup group = new KafkaObjectGroup("sleeping-1", config, config.getProperties(), log);
        group.sleep();
        // The wake-up arrives before anything blocks and must not be lost: the thread started next
        // returns instead of waiting forever.
        group.wakeUpAndStartSubscribing(); // before the loop gets to block
        Thread wokenEarly = new Thread(group::closeAndBlockUntilWakeupCall);
        wokenEarly.start();
        wokenEarly.join(5000);
        assertFalse(wokenEarly.isAlive());

        group.sleep();
        AtomicBoolean keptInterrupt = new AtomicBoolean();
        Thread interrupted = new Thread(() -> {
            group.closeAndBlockUntilWakeupCall();
            keptInterrupt.set(Thread.currentThread().isInterrupted());
        });
        interrupted.start();
        // WAITING means the thread is parked inside closeAndBlockUntilWakeupCall.
        while (interrupted.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        // The interrupt ends the wait, and the interrupt flag stays set on the thread, which
        // keptInterrupt records.
        interrupted.interrupt();
        interrupted.join(5000);
        assertTrue(keptInterrupt.get());

        // A loop that only sleeps; shutdown must release the block and make isShouldShutdown true
        // so the loop ends.
        Thread loop = new Thread(() -> {
            while (!group.isShouldShutdown()) {
                group.closeAndBlockUntilWakeupCall();
            }
            group.shutdownWasSuccessful();
        });
        loop.start();
        while (loop.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        group.shutdown();
        loop.join(1000);
        assertFalse(loop.isAlive());
        assertTrue(logged.isEmpty(), logged.toString());
    }

    /**
     * Builds a consumer from the group's properties plus the broker address, assigns it the one
     * partition and hands it to the group, so KafkaConsumers can wake and seek it.
     */
    private static KafkaConsumer<String, String> consumer(KafkaObjectGroup group, TopicPartition partition) {
        Map<String, Object> properties = new HashMap<>(group.getKafkaProperties());
        properties.put("bootstrap.servers", bootstrap);
        KafkaConsumer<String, String> consumer = new KafkaConsumer<>(properties);
        consumer.assign(List.of(partition));
        group.setConsumer(consumer);
        return consumer;
    }
}
