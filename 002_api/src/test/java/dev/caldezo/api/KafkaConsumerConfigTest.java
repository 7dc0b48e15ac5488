/*
 * Checks KafkaConsumerConfig.Builder: the properties map it builds from the group id, the offset
 * reset choice and extra properties, and the settings that build refuses. The last case shows that
 * a Builder gives a single config.
 */
package dev.caldezo.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;

class KafkaConsumerConfigTest {

    @Test
    void theBuilderSetsTheConsumerProperties() {
        KafkaConsumerConfig config = KafkaConsumerConfig.builder(records -> {}, "orders-group")
            .withTopics(List.of("orders"))
            .withLatest()
            .withProperty("max.poll.records", 10)
            .withNumberOfInstances(3)
            .withPollTimeout(Duration.ofSeconds(2))
            .build();
        // The map is compared as a whole, so with one extra property build adds exactly these six
        // entries: String deserializers for key and value, auto commit off, and no bootstrap
        // servers.
        assertEquals(Map.of("group.id", "orders-group",
            "key.deserializer", StringDeserializer.class.getName(),
            "value.deserializer", StringDeserializer.class.getName(),
            "max.poll.records", 10,
            "auto.offset.reset", "latest",
            "enable.auto.commit", false), config.getProperties());
        assertEquals(3, config.getNumberOfInstances());
        assertEquals(List.of("orders"), config.getTopics());
        assertEquals("earliest", KafkaConsumerConfig.builder(records -> {}, "g").withTopics(List.of("t")).withEarliest()
            .build().getProperties().get("auto.offset.reset"));
    }

    @Test
    void theBuilderRefusesABadConfiguration() {
        // With no topics set, build throws NullPointerException, while an empty topic list gives
        // IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> KafkaConsumerConfig.builder(records -> {}, "g").withEarliest().build());
        assertThrows(IllegalArgumentException.class,
            () -> KafkaConsumerConfig.builder(records -> {}, "g").withTopics(List.of()).withEarliest().build());
        // Leaving out the choice of earliest or latest also ends in NullPointerException.
        assertThrows(NullPointerException.class, () -> KafkaConsumerConfig.builder(records -> {}, "g").withTopics(List.of("t")).build());
        // A negative wait after an exception is refused.
        assertThrows(IllegalArgumentException.class, () -> KafkaConsumerConfig.builder(records -> {}, "g").withTopics(List.of("t"))
            .withEarliest().withTimeToWaitAfterExceptionMs(-1).build());
        KafkaConsumerConfig.Builder builder = KafkaConsumerConfig.builder(records -> {}, "g").withTopics(List.of("t")).withEarliest();
        builder.build();
        // After a first build the same Builder throws NullPointerException, so each Builder yields
        // one config.
        assertThrows(NullPointerException.class, builder::build);
    }
}
