/*
 * Starts an in-process Kafka cluster with one combined broker/controller node, then initializes
 * Log4j2 from a test configuration that sends events to Kafka, and checks which events reach each
 * topic by reading the topics back. The cluster address is published as a system property before
 * the configuration loads. The tests share the one static context and cluster. Only the shutdown
 * test builds and stops a separate context.
 */
package wiki.hadoop.kafka.appender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AppenderLoggingException;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KafkaAppenderTest {

    private static final String CONFIG = "classpath:kafka-appender-test.xml";
    private static KafkaClusterTestKit cluster;
    private static LoggerContext context;

    @BeforeAll
    static void start() throws Exception {
        cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
                .setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build()).build();
        cluster.format();
        cluster.startup();
        cluster.waitForReadyBrokers();
        // Set before Configurator.initialize so the address already exists when the configuration
        // is read.
        System.setProperty("test.kafkaBroker", cluster.bootstrapServers());
        context = Configurator.initialize("test", CONFIG);
    }

    @AfterAll
    static void stop() throws Exception {
        // Log4j2 is shut down first, so its appenders stop while the broker is still running.
        LogManager.shutdown();
        cluster.close();
    }

    @Test
    void sendsEventsThatPassLevelAndLoggerRules() {
        LogManager.getLogger("com.acme.Shop").warn("out of stock");
        LogManager.getLogger("com.acme.Shop").info("browsing");
        LogManager.getLogger("org.Exact").error("exact");
        LogManager.getLogger("org.Exact.Child").error("child");
        LogManager.getLogger("com.acme.Secret").error("secret");
        LogManager.getLogger("other.Logger").fatal("other");
        LogManager.getLogger("com.acme.Shop").fatal("fatal");

        // Of the seven events, the test expects only three to arrive, in logging order: WARN and
        // FATAL from com.acme.Shop and ERROR from org.Exact. The child logger, the secret logger,
        // other.Logger and the INFO line are all left out.
        List<ConsumerRecord<String, String>> records = read("rules", 3);
        assertEquals(List.of("com.acme.Shop WARN out of stock", "org.Exact ERROR exact", "com.acme.Shop FATAL fatal"),
                records.stream().map(ConsumerRecord::value).toList());
        // Events are sent with no record key.
        records.forEach(record -> assertNull(record.key()));
    }

    @Test
    void defaultsToInfoDefaultPatternAndEveryLogger() {
        LogManager.getLogger("plain").debug("quiet");
        LogManager.getLogger("plain").info("info");
        LogManager.getLogger("plain.other").warn("warn");

        // The DEBUG line is dropped while INFO and WARN from two unrelated loggers arrive. Each
        // value is just the message followed by the platform line separator.
        assertEquals(List.of("info" + System.lineSeparator(), "warn" + System.lineSeparator()),
                read("defaults", 2).stream().map(ConsumerRecord::value).toList());
    }

    @Test
    void missingBrokerOrTopicFails() {
        // The appender with no broker is absent from the configuration. The one with no topic
        // exists, but append throws.
        assertNull(context.getConfiguration().getAppender("noBroker"));
        Appender noTopic = context.getConfiguration().getAppender("noTopic");
        assertThrows(AppenderLoggingException.class, () -> noTopic.append(event()));
    }

    @Test
    void stoppingLog4jClosesTheProducer() {
        // A separate context built from the same configuration, so stopping it leaves the shared
        // context running.
        LoggerContext stopped = new LoggerContext("stopped", null, URI.create(CONFIG));
        stopped.start();
        // The appender is fetched before stop. After stop, append on it throws.
        Appender appender = stopped.getConfiguration().getAppender("defaults");
        stopped.stop();
        assertThrows(AppenderLoggingException.class, () -> appender.append(event()));
    }

    /**
     * Built directly so it can be passed to Appender.append, which skips the loggers and their
     * level rules.
     */
    private static Log4jLogEvent event() {
        return Log4jLogEvent.newBuilder().setLoggerName("any").setLevel(Level.ERROR)
                .setMessage(new SimpleMessage("message")).build();
    }

    /**
     * A new consumer is assigned to partition 0 and seeks to the start, so it sees every record in
     * the topic. It polls in 200 ms steps until it has at least count records or 15 s pass. On
     * timeout it returns what it has, and the caller's assertEquals then shows the gap.
     */
    private static List<ConsumerRecord<String, String>> read(String topic, int count) {
        List<ConsumerRecord<String, String>> records = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(Map.of(
                "bootstrap.servers", cluster.bootstrapServers(),
                "key.deserializer", StringDeserializer.class,
                "value.deserializer", StringDeserializer.class))) {
            TopicPartition partition = new TopicPartition(topic, 0);
            consumer.assign(List.of(partition));
            consumer.seekToBeginning(List.of(partition));
            long end = System.currentTimeMillis() + 15000;
            while (records.size() < count && System.currentTimeMillis() < end) {
                consumer.poll(Duration.ofMillis(200)).forEach(records::add);
            }
        }
        return records;
    }
}
