import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

/** Logs each argument "logger:LEVEL:message" through Log4j2, then shuts Log4j2 down. */
public class Example {

    public static void main(String[] args) {
        for (String arg : args) {
            String[] parts = arg.split(":", 3);
            LogManager.getLogger(parts[0]).log(Level.toLevel(parts[1]), parts[2]);
        }
        LogManager.shutdown();
    }
}
