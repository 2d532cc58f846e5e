package com.wn.retail.jpos113.scale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposException;
import jpos.Scale;
import jpos.config.JposEntryRegistry;
import jpos.config.simple.SimpleEntry;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import jpos.loader.JposServiceLoader;

import org.junit.jupiter.api.function.Executable;

/**
 * Shared test helpers: the platter files that the device stand-in reads, opening a scale the way a
 * POS application does, extra JCL entries, and an event recorder.
 */
final class ScaleTestSupport {

    static final int TIMEOUT = 10000;

    private ScaleTestSupport() {
    }

    /** Puts a load (grams) or "offline" on the platter of the shipped entry logicalName. */
    static void platter(String logicalName, Object load) throws IOException {
        final Path file = Path.of("platter", logicalName);
        Files.createDirectories(file.getParent());
        // moved into place, so that the stand-in never reads a half written file
        final Path written = Files.writeString(Files.createTempFile(file.getParent(), logicalName, ".tmp"), String.valueOf(load));
        Files.move(written, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static Scale openClaimEnable(String logicalName) throws JposException {
        final Scale scale = new Scale();
        scale.open(logicalName);
        scale.claim(1000);
        scale.setDeviceEnabled(true);
        return scale;
    }

    static void closeQuietly(Scale scale) {
        try {
            scale.close();
        }
        catch (JposException e) {
            // not open
        }
    }

    /** Adds (once) an entry logicalName, a copy of the shipped entry base with the props changed. */
    static void addEntry(String logicalName, String base, Map<String, Object> props) {
        final JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
        if (registry.hasJposEntry(logicalName)) {
            return;
        }
        final SimpleEntry entry = (SimpleEntry) ((SimpleEntry) registry.getJposEntry(base)).copy();
        entry.modifyPropertyValue(SimpleEntry.LOGICAL_NAME_PROP_NAME, logicalName);
        props.forEach((name, value) -> {
            if (value == null) {
                entry.removeProperty(name);
            }
            else if (entry.hasPropertyWithName(name)) {
                entry.modifyPropertyValue(name, value);
            }
            else {
                entry.addProperty(name, value);
            }
        });
        registry.addJposEntry(entry);
    }

    static JposException jposError(int errorCode, Executable call) {
        final JposException je = assertThrows(JposException.class, call);
        assertEquals(errorCode, je.getErrorCode(), je.getMessage());
        return je;
    }

    static int readWeight(Scale scale) throws JposException {
        final int[] weight = new int[1];
        scale.readWeight(weight, TIMEOUT);
        return weight[0];
    }

    /**
     * Reads until the weight is the expected one, as a new load or power status takes a while to
     * reach the service.
     */
    static void awaitWeight(Scale scale, int expected) throws InterruptedException {
        final long end = System.currentTimeMillis() + TIMEOUT;
        Object weight = null;
        while (!Integer.valueOf(expected).equals(weight) && System.currentTimeMillis() < end) {
            try {
                weight = readWeight(scale);
            }
            catch (JposException je) {
                weight = je;
                Thread.sleep(50);
            }
        }
        assertEquals(expected, weight);
    }

    /**
     * Records the events of a Scale; answers each ErrorEvent with the next response that the test
     * queues (waiting for it), or the event's own default when none comes.
     */
    static final class Events implements DataListener, ErrorListener, StatusUpdateListener {
        final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<JposEvent>();
        final BlockingQueue<Integer> errorResponses = new LinkedBlockingQueue<Integer>();
        volatile boolean deviceEnabledAtDataEvent;
        private final Scale scale;

        Events(Scale scale) {
            this.scale = scale;
            scale.addDataListener(this);
            scale.addErrorListener(this);
            scale.addStatusUpdateListener(this);
        }

        public void dataOccurred(DataEvent e) {
            try {
                deviceEnabledAtDataEvent = scale.getDeviceEnabled();
            }
            catch (JposException je) {
                deviceEnabledAtDataEvent = true;
            }
            events.add(e);
        }

        public void errorOccurred(ErrorEvent e) {
            events.add(e);
            try {
                final Integer response = errorResponses.poll(TIMEOUT, TimeUnit.MILLISECONDS);
                if (response != null) {
                    e.setErrorResponse(response);
                }
            }
            catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }

        public void statusUpdateOccurred(StatusUpdateEvent e) {
            events.add(e);
        }

        <T extends JposEvent> T next(Class<T> type) throws InterruptedException {
            final JposEvent e = events.poll(TIMEOUT, TimeUnit.MILLISECONDS);
            assertNotNull(e, "no " + type.getSimpleName() + " arrived");
            assertEquals(type, e.getClass(), e.toString());
            return type.cast(e);
        }

        /** Waits for the StatusUpdateEvent status, skipping other statuses. */
        void awaitStatus(int status) throws InterruptedException {
            final long end = System.currentTimeMillis() + TIMEOUT;
            while (System.currentTimeMillis() < end) {
                final JposEvent e = events.poll(100, TimeUnit.MILLISECONDS);
                if (e instanceof StatusUpdateEvent && ((StatusUpdateEvent) e).getStatus() == status) {
                    return;
                }
            }
            throw new AssertionError("no StatusUpdateEvent " + status);
        }

        void assertNone(long millis) throws InterruptedException {
            final JposEvent e = events.poll(millis, TimeUnit.MILLISECONDS);
            assertEquals(null, e, "unexpected event");
        }
    }
}
