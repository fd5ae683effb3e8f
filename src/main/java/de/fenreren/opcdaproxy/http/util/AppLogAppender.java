/*
 * Copies every event that reaches the root logger into a bounded in-memory queue of formatted
 * lines. The queue is static, shared by all instances and guarded by its own lock.
 * initAppLogAppender attaches a new appender each time it is called, so a second call stores every
 * line twice.
 */
package de.fenreren.opcdaproxy.http.util;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Keeps the most recent log lines of the root logger for the logs page.
 */
public class AppLogAppender extends AppenderBase<ILoggingEvent> {
    /**
     * Once 1000 lines are held, the oldest is dropped before each new one, so the queue never
     * holds more than 1000.
     */
    private static final int MAX_LINES = 1000;
    private static final Deque<String> LINES = new ArrayDeque<>();

    private final PatternLayout layout = new PatternLayout();

    public static void initAppLogAppender() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        AppLogAppender appender = new AppLogAppender();
        appender.setContext(context);
        appender.layout.setContext(context);
        // %n ends every line and %ex appends any stack trace, so one entry can span several text
        // lines.
        appender.layout.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%thread] %logger - %msg%n%ex");
        appender.layout.start();
        appender.start();
        context.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(appender);
    }

    public static List<String> getLines() {
        synchronized (LINES) {
            // The copy is made under the lock, so callers iterate a snapshot while logging goes
            // on.
            return List.copyOf(LINES);
        }
    }

    public static void clear() {
        synchronized (LINES) {
            LINES.clear();
        }
    }

    @Override
    protected void append(ILoggingEvent event) {
        // Formatting happens outside the lock, which keeps the locked section short.
        String line = layout.doLayout(event);
        synchronized (LINES) {
            if (LINES.size() >= MAX_LINES) {
                LINES.removeFirst();
            }
            LINES.addLast(line);
        }
    }
}
