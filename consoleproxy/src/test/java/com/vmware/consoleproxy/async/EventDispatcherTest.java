package com.vmware.consoleproxy.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.channels.Pipe;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.vmware.consoleproxy.async.impl.EventType;
import com.vmware.consoleproxy.async.server.ProxyServerImpl;
import com.vmware.consoleproxy.listeners.RefListenerManager;
import com.vmware.consoleproxy.testsupport.TestProxy;

/**
 * The idle-key rule and the exception rules of the selector loop, on the dispatcher of the proxy's Spring context.
 * Operations are attached to always-writable pipe ends, so the loop invokes them on every pass.
 */
public class EventDispatcherTest {

    /** The program's server object behind the harness. */
    static ProxyServerImpl server(TestProxy p) {
        return (ProxyServerImpl) p.server();
    }

    /** Registers a channel with the loop's selector; the operation then runs on the selector thread. */
    private static <C extends SelectableChannel> C register(SelectorContext sel, C ch, int ops, ISelectionOperation op)
            throws Exception {
        ch.configureBlocking(false);
        ch.register(sel.getSelector(), ops, op);
        sel.getSelector().wakeup();
        return ch;
    }

    private static boolean waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        return cond.getAsBoolean();
    }

    /**
     * A key run more than 25 times within a second without raising any event is closed on the 26th run;
     * runs that raise events do not count. An exception other than EventExecutionException closes the key, an
     * EventExecutionException (here thrown through a RefListenerManager proxy, which passes it unwrapped) keeps it;
     * the loop goes on serving other keys and new clients.
     */
    @Test
    public void idleSpinningKeyIsClosedAndLoopSurvivesExceptions() throws Exception {
        try (TestProxy p = TestProxy.start()) {
            SelectorContext sel = server(p).getEventDispatcher().getSelectorContext();
            AtomicInteger idleRuns = new AtomicInteger();
            AtomicInteger eventRuns = new AtomicInteger();
            AtomicInteger leaveRuns = new AtomicInteger();
            AtomicInteger failRuns = new AtomicInteger();

            RefListenerManager<Runnable> leave = new RefListenerManager<Runnable>(Runnable.class);
            leave.addListener(() -> {
                leaveRuns.incrementAndGet();
                throw new EventExecutionException("leave this chain");
            });
            RefListenerManager<Runnable> fail = new RefListenerManager<Runnable>(Runnable.class);
            fail.addListener(() -> {
                failRuns.incrementAndGet();
                throw new IllegalArgumentException("broken operation");
            });

            Pipe.SinkChannel idle = register(sel, Pipe.open().sink(), SelectionKey.OP_WRITE, (s, k) -> {
                idleRuns.incrementAndGet();
                return true;
            });
            Pipe.SinkChannel eventful = register(sel, Pipe.open().sink(), SelectionKey.OP_WRITE, (s, k) -> {
                s.getEventNotifier().notifyEvent(s, EventType.WRITE, k.channel(), 1);
                eventRuns.incrementAndGet();
                return true;
            });
            Pipe.SinkChannel leaving = register(sel, Pipe.open().sink(), SelectionKey.OP_WRITE, (s, k) -> {
                leave.getProxy().run();
                return true;
            });
            Pipe.SinkChannel failing = register(sel, Pipe.open().sink(), SelectionKey.OP_WRITE, (s, k) -> {
                fail.getProxy().run();
                return true;
            });
            try {
                assertTrue(waitFor(() -> !idle.isOpen()));
                assertEquals(26, idleRuns.get());
                assertTrue(waitFor(() -> !failing.isOpen()));
                assertEquals(1, failRuns.get());

                int events = eventRuns.get();
                int leaves = leaveRuns.get();
                assertTrue(waitFor(() -> eventRuns.get() > events + 100 && leaveRuns.get() > leaves + 100));
                assertTrue(eventful.isOpen());
                assertTrue(leaving.isOpen());
                p.connect().close();
            } finally {
                eventful.close();
                leaving.close();
            }
        }
    }
}
