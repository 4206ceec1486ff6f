package com.vmware.consoleproxy.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.channels.Pipe;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.vmware.consoleproxy.async.impl.EventType;
import com.vmware.consoleproxy.async.server.ProxyServerImpl;
import com.vmware.consoleproxy.listeners.RefListenerManager;
import com.vmware.consoleproxy.testsupport.TestProxy;

/**
 * J11 and the exception rules of the selector loop, on the dispatcher of the proxy's Spring context.
 * Operations are attached to always-writable pipe ends, so the loop invokes them on every pass.
 */
public class EventDispatcherTest {

    /** The program's server object behind the harness (its dispatcher, factories). */
    public static ProxyServerImpl server(TestProxy p) throws Exception {
        Field f = TestProxy.class.getDeclaredField("_server");
        f.setAccessible(true);
        return (ProxyServerImpl) f.get(p);
    }

    /** Registers a channel with the loop's selector; the operation then runs on the selector thread. */
    public static <C extends SelectableChannel> C register(SelectorContext sel, C ch, int ops, ISelectionOperation op)
            throws Exception {
        ch.configureBlocking(false);
        ch.register(sel.getSelector(), ops, op);
        sel.getSelector().wakeup();
        return ch;
    }

    public interface SelectorTask {
        void run(SelectorContext sel) throws Exception;
    }

    /** Runs the task once on the selector thread (as a one-shot operation) and waits for it. */
    public static void onSelectorThread(SelectorContext sel, SelectorTask task) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Exception[] failure = new Exception[1];
        register(sel, Pipe.open().sink(), SelectionKey.OP_WRITE, (s, k) -> {
            try {
                task.run(s);
            } catch (Exception e) {
                failure[0] = e;
            }
            done.countDown();
            return false;
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    private static boolean waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        return cond.getAsBoolean();
    }

    /**
     * J11: a key run more than 25 times within a second without raising any event is closed on the 26th run;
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
