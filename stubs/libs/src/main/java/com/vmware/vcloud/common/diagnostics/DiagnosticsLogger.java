/* Stand-in for the outside library com.vmware.vcloud.common.diagnostics (maker's diagnostics): DiagnosticsLogger. */
package com.vmware.vcloud.common.diagnostics;

import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.time.StopWatch;

/**
 * Named counters and bounded lists of samples (label, value) of one component. Every counter
 * change is logged at info level as {@code diagnostics <name> <counter>=<value>}.
 */
public class DiagnosticsLogger {

    private static final Logger log = LoggerHelper.getLogger(DiagnosticsLogger.class.getName());

    private static final int DEFAULT_MAX_SAMPLES = 100;

    /** One recorded sample. */
    public static final class Sample {
        private final String _label;
        private final long _value;

        Sample(String label, long value) {
            _label = label;
            _value = value;
        }

        public String getLabel() {
            return _label;
        }

        public long getValue() {
            return _value;
        }

        @Override
        public String toString() {
            return _label + "=" + _value;
        }
    }

    private final String _name;
    private final ConcurrentMap<String, AtomicLong> _counters = new ConcurrentHashMap<String, AtomicLong>();
    private final ConcurrentMap<String, Integer> _maxSamples = new ConcurrentHashMap<String, Integer>();
    private final ConcurrentMap<String, Deque<Sample>> _samples = new ConcurrentHashMap<String, Deque<Sample>>();

    DiagnosticsLogger(String name) {
        _name = name;
    }

    public void increment(String counter) {
        long value = counter(counter).incrementAndGet();
        log.info("diagnostics {0} {1}={2}", _name, counter, Long.toString(value));
    }

    public void decrement(String counter) {
        long value = counter(counter).decrementAndGet();
        log.info("diagnostics {0} {1}={2}", _name, counter, Long.toString(value));
    }

    /** Current value of a counter (0 if never changed). */
    public long getCounter(String counter) {
        AtomicLong value = _counters.get(counter);
        return value == null ? 0L : value.get();
    }

    /** Keeps at most max samples of the named series, dropping the oldest. */
    public void setMaxSamples(String series, int max) {
        _maxSamples.put(series, Integer.valueOf(Math.max(0, max)));
        Deque<Sample> samples = samples(series);
        synchronized (samples) {
            trim(series, samples);
        }
    }

    /**
     * Records a sample of the named series.
     *
     * @param logIt whether to write the sample to the log as well
     */
    public void sample(String series, String label, long value, boolean logIt) {
        Deque<Sample> samples = samples(series);
        synchronized (samples) {
            samples.addLast(new Sample(label, value));
            trim(series, samples);
        }
        if (logIt) {
            log.info("diagnostics {0} {1} sample [{2}]={3}", _name, series, label, Long.toString(value));
        }
    }

    /** The recorded samples of the named series, oldest first. */
    public List<Sample> getSamples(String series) {
        Deque<Sample> samples = samples(series);
        synchronized (samples) {
            return new ArrayList<Sample>(samples);
        }
    }

    /**
     * @return an unstarted stop watch that records its time (ms) as a sample of the series when
     *         stopped
     */
    public StopWatch createStopWatch(final String series, final String label) {
        return new StopWatch() {
            @Override
            public void stop() {
                super.stop();
                sample(series, label, getTime(), false);
            }
        };
    }

    private AtomicLong counter(String counter) {
        return _counters.computeIfAbsent(counter, k -> new AtomicLong());
    }

    private Deque<Sample> samples(String series) {
        return _samples.computeIfAbsent(series, k -> new ArrayDeque<Sample>());
    }

    private void trim(String series, Deque<Sample> samples) {
        Integer max = _maxSamples.get(series);
        int limit = max == null ? DEFAULT_MAX_SAMPLES : max.intValue();
        while (samples.size() > limit) {
            samples.removeFirst();
        }
    }
}
