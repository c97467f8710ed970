/*
 * Turns JSON events into single lines and appends them to one UTF-8 NDJSON file per UTC day under
 * a fixed directory. Callers only serialize. A single-thread executor does all file work, so lines
 * land in submission order off the caller's thread. The current day, writer and path change only
 * on that thread, under the instance lock. close queues a final close task behind pending lines
 * and then shuts the executor down.
 */
package com.rensalin.telemetry;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/** Daily-rotated NDJSON writer on a single background thread. */
public final class EventLogWriter implements AutoCloseable {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new Gson();

    /**
     * Formatting in UTC makes files roll at UTC midnight whatever the server's zone. A server at
     * UTC+2, for example, switches files at 02:00 local time.
     */
    private static final DateTimeFormatter DAY =
            DateTimeFormatter.ofPattern("uuuu-MM-dd").withZone(ZoneOffset.UTC);

    private final Path eventsDirectory;
    private final ExecutorService io = Executors.newSingleThreadExecutor(new NamedDaemonThreadFactory("asm-events"));

    private volatile String currentDay;
    private volatile BufferedWriter currentWriter;
    private volatile Path currentPath;

    public EventLogWriter(Path eventsDirectory) {
        this.eventsDirectory = eventsDirectory;
    }

    public Path getEventsDirectory() {
        return eventsDirectory;
    }

    public void append(JsonObject event) {
        // Events lacking a schema field get version 1, and an existing value is kept; the caller's
        // object itself is modified.
        if (!event.has("schema")) {
            event.addProperty("schema", 1);
        }
        // Serialized before queuing, so later changes to the caller's object do not alter the
        // written line.
        String line = GSON.toJson(event);
        // After close has shut the executor down, execute throws RejectedExecutionException
        // instead of queuing.
        io.execute(() -> appendSync(line));
    }

    private synchronized void appendSync(String line) {
        try {
            // Runs before every line, so a directory removed while running is recreated.
            Files.createDirectories(eventsDirectory);
            Instant now = Instant.now();
            String day = DAY.format(now);
            // The day check reopens on the first line after UTC midnight. The null check reopens
            // after close or after a failed open.
            if (!day.equals(currentDay) || currentWriter == null) {
                openForDay(day);
            }
            currentWriter.write(line);
            currentWriter.newLine();
            currentWriter.flush();
        } catch (IOException e) {
            LOGGER.error("Failed to append telemetry line", e);
        }
    }

    private void openForDay(String day) throws IOException {
        if (currentWriter != null) {
            try {
                currentWriter.close();
            } catch (IOException ignored) {
            }
        }
        // Cleared before opening so that, if newBufferedWriter throws, the next append sees null
        // and tries to open again.
        currentWriter = null;
        currentDay = day;
        currentPath = eventsDirectory.resolve("events-" + day + ".ndjson");
        // CREATE with APPEND keeps earlier lines of the same day across restarts.
        currentWriter = Files.newBufferedWriter(
                currentPath,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
    }

    @Override
    public void close() {
        io.execute(() -> {
            synchronized (EventLogWriter.this) {
                if (currentWriter != null) {
                    try {
                        currentWriter.close();
                    } catch (IOException ignored) {
                    }
                    currentWriter = null;
                    currentDay = null;
                    currentPath = null;
                }
            }
        });
        // shutdown still runs already queued tasks, including the close task above, but does not
        // wait for them.
        io.shutdown();
    }

    private static final class NamedDaemonThreadFactory implements ThreadFactory {
        private final AtomicInteger n =
                new AtomicInteger();
        private final String base;

        NamedDaemonThreadFactory(String base) {
            this.base = base;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, base + "-" + n.incrementAndGet());
            // Daemon threads do not keep the JVM alive, so lines still queued at exit may never be
            // written.
            t.setDaemon(true);
            return t;
        }
    }
}
