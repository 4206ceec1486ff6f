package com.vmware.consoleproxy.data.stream.match.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.vmware.consoleproxy.async.EventExecutionException;

public class BMCompositeStreamMatchFinderTest {

    /**
     * Stream positions are absolute however the data is split into reads; a trigger set from a header
     * match (as RequestHeaderEndMatch does with Content-Length) fires when the stream passes it, and
     * before a match that starts earlier but ends past it.
     */
    @Test
    public void matchesAndTriggerIndependentOfReadSplits() {
        // header end at 32, body "USER a\r" (7 bytes) ends at 43, inside the next CRLFCRLF (42..45)
        byte[] data = "GET / HTTP/1.1\r\nContent-Length:7\r\n\r\nUSER a\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        List<String> expected = Arrays.asList("end@32", "user@36", "trigger@43", "end@42");
        for (int chunk : new int[] { 1, 3, 5, data.length }) {
            List<String> seen = new ArrayList<String>();
            BMCompositeStreamMatchFinder finder = new BMCompositeStreamMatchFinder();
            UID end = finder.addSearchBytes("\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            finder.addSearchBytes("xxUSER ".getBytes(StandardCharsets.US_ASCII), 2, 5);
            DelayedPositionFinder delayed = finder.getDelayedFinder();
            finder.addMatchListener((pos, uid) -> {
                seen.add((uid.equals(end) ? "end@" : "user@") + pos);
                if (uid.equals(end) && delayed.getTriggerPosition() < 0) {
                    delayed.setTriggerPosition(pos + 4 + 7);
                }
            });
            delayed.addMatchListener((pos, uid) -> seen.add("trigger@" + pos));
            finder.initialize();
            delayed.initialize();
            for (int i = 0; i < data.length; i += chunk) {
                if (chunk == 1) {
                    finder.handle(data[i]);
                } else {
                    finder.handle(Arrays.copyOfRange(data, i, Math.min(data.length, i + chunk)));
                }
            }
            assertEquals("chunk " + chunk, expected, seen);
        }
    }

    /** A listener's exception reaches the caller of handle() as thrown, not wrapped by the listener proxies. */
    @Test
    public void listenerExceptionPassesThroughUnwrapped() {
        BMCompositeStreamMatchFinder finder = new BMCompositeStreamMatchFinder();
        finder.addSearchBytes("\r\n".getBytes(StandardCharsets.US_ASCII));
        List<Integer> later = new ArrayList<Integer>();
        finder.addMatchListener((pos, uid) -> {
            throw new EventExecutionException("leave at " + pos);
        });
        finder.addMatchListener((pos, uid) -> later.add(pos));
        finder.initialize();
        try {
            finder.handle("USER x\r\n".getBytes(StandardCharsets.US_ASCII));
            fail("no exception");
        } catch (EventExecutionException e) {
            assertEquals("leave at 6", e.getMessage());
        }
        // the chain is left at the throwing listener
        assertEquals(0, later.size());
    }
}
