/*
 * Forwards Log4j 2 events to a Kafka topic, one string record per event, after a level check and a
 * logger-name filter. Log4j builds the appender through the plugin factory. The constructor parses
 * the include and exclude lists into exact-name and prefix sets, and it opens one producer that
 * sends values through string serializers. Each logging call passes through append, which sends
 * events at or above the threshold that the name filter keeps. Stopping closes the producer.
 */
package wiki.hadoop.kafka.appender;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.appender.AppenderLoggingException;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

@Plugin(name = "KafkaAppender", category = "Core", elementType = "appender", printObject = true)
public final class KafkaAppender extends AbstractAppender {

    private KafkaProducer<String, String> producer;
    private String topic;
    private String kafkaBroker;
    private boolean append;
    /**
     * Minimum severity to forward, parsed from the level attribute, which defaults to INFO when it
     * is absent.
     */
    private Level level;
    private Layout<? extends Serializable> layout;
    /**
     * Include and exclude entries are split by form: exact logger names go in the plain sets, and
     * entries written as "prefix.*" go in the Match sets without the wildcard.
     */
    private Set<String> includeSet;
    private Set<String> includeMatchSet;
    private Set<String> excludeSet;
    private Set<String> excludeMatchSet;

    /**
     * Prints false and then "x.x1" for "x.x.*1", because replace removes ".*" wherever it occurs,
     * not only at the end.
     */
    public static void main(String[] args) {
        String a = "x.x.*1";
        System.out.println(a.endsWith(".*"));
        System.out.println(a.replace(".*", ""));
    }

    public KafkaAppender(String name,
                         String topic,
                         String kafkaBroker,
                         Filter filter,
                         Layout<? extends Serializable> layout,
                         boolean append,
                         String level,
                         String includes,
                         String excludes) {
        super(name, filter, layout);
        includeSet = new HashSet<>();
        includeMatchSet = new HashSet<>();
        excludeSet = new HashSet<>();
        excludeMatchSet = new HashSet<>();

        System.out.println("初始化加载 Kafka Appender ," +
                " Kafka Broker:" + kafkaBroker +
                " , Log Topic:" + topic +
                " , Log Level:" + level);
        // Empty pieces from splitting, such as those from "a,,b", are skipped. Whitespace is kept,
        // so " com.a" never equals "com.a".
        if (includes != null) {
            String[] includesArray = includes.split(",");
            for (String str : includesArray) {
                if (str.length() > 0) {
                    if (str.endsWith(".*"))
                        includeMatchSet.add(str.replace(".*", ""));
                    else
                        includeSet.add(str);
                }
            }
        }
        if (excludes != null) {
            String[] excludesArray = excludes.split(",");
            for (String str : excludesArray) {
                if (str.length() > 0) {
                    if (str.endsWith(".*"))
                        excludeMatchSet.add(str.replace(".*", ""));
                    else
                        excludeSet.add(str);
                }
            }
        }

        this.topic = topic;
        this.kafkaBroker = kafkaBroker;

        // Only the broker list and the serializers are set here, so every other producer setting
        // takes its library default.
        Map<String, Object> props = new HashMap<>();
        props.put("bootstrap.servers", kafkaBroker);
        props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");

        this.producer = new KafkaProducer<>(props);

        this.append = append;
        if (level == null) {
            level = "INFO";
        }
        if (layout == null) {
            layout = PatternLayout.createDefaultLayout();
        }
        this.layout = layout;
        this.level = Level.toLevel(level);
    }

    /**
     * Log4j calls this for each KafkaAppender element in its configuration. No filter attribute is
     * read, so the appender is always built without one.
     */
    @PluginFactory
    public static KafkaAppender createAppender(@PluginAttribute("topic") String topic,
                                               @PluginAttribute("kafkaBroker") String kafkaBroker,
                                               @PluginElement("Layout") Layout<? extends Serializable> layout,
                                               @PluginAttribute("name") String name,
                                               @PluginAttribute("append") boolean append,
                                               @PluginAttribute("level") String level,
                                               @PluginAttribute("includes") String includes,
                                               @PluginAttribute("excludes") String excludes) {

        return new KafkaAppender(name, topic, kafkaBroker, null, layout, append, level, includes, excludes);
    }

    @Override
    public final boolean stop(long timeout, TimeUnit timeUnit) {
        // The base appender is stopped first. KafkaProducer.close() then waits for records already
        // handed to send before it releases the connection, and it does not use the given timeout.
        boolean stopped = super.stop(timeout, timeUnit);
        if (producer != null) {
            producer.close();
        }
        return stopped;
    }

    @Override
    public void append(LogEvent event) {

        // The comparison includes the threshold itself, so with INFO both INFO and WARN events are
        // sent, but DEBUG events are not.
        if (event.getLevel().isMoreSpecificThan(level)) {
            if (filterPackageName(event))
                return;
            try {
                if (this.producer != null)
                    producer.send(new ProducerRecord<>(topic, layout.toSerializable(event).toString()));

            } catch (Exception e) {
                LOGGER.error("Unable to write to kafka for appender [{}].", getName(), e);
                // The cause is recorded by Log4j's status logger and then rethrown, so the logging
                // call can see the failure.
                throw new AppenderLoggingException("Unable to write to kafka in appender: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Returns true when the event should be dropped. With no lists configured, every event is
     * kept. With only excludes, events are kept unless they match an exclude. Once includes exist,
     * events are dropped unless they match one.
     */
    private boolean filterPackageName(LogEvent event) {
        boolean result = true;
        if (includeSet.size() == 0 &&
                includeMatchSet.size() == 0 &&
                excludeSet.size() == 0 &&
                excludeMatchSet.size() == 0) {
            return false;
        }
        if (includeSet.size() == 0 && includeMatchSet.size() == 0) {
            result = false;
        }
        String loggerName = event.getLoggerName();
        for (String include : includeSet) {
            if (loggerName.equals(include)) {
                result = false;
            }
        }
        // An entry "com.a.*" is stored as "com.a" and matched up to a dot, so "com.a.B" matches it
        // and "com.ab.C" does not.
        for (String include : includeMatchSet) {
            if ((loggerName + ".").startsWith(include + ".")) {
                result = false;
            }
        }
        // Excludes are checked after includes, so they win. With includes "com.a.*" and excludes
        // "com.a.B", the logger "com.a.B" first matches the include prefix, and then the exact
        // exclude drops it.
        for (String exclude : excludeMatchSet) {
            if ((loggerName + ".").startsWith(exclude + ".")) {
                result = true;
            }
        }
        for (String exclude : excludeSet) {
            if (loggerName.equals(exclude)) {
                result = true;
            }
        }
        return result;
    }
}
