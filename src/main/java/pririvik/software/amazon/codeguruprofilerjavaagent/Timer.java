/*
 * Accumulates nanosecond durations of the agent's own work, with one Counter per ProfilingTimes
 * constant keyed by the constant name plus TIMINGS_SUFFIX, so runProfiler is stored as
 * runProfiler_timings. Callers wrap work in time, which measures it with System.nanoTime and
 * records the elapsed time; reset clears every counter.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A class for tracing time spent in profiling methods. This is to be used when profiling CodeGuru Profiler
 * itself.
 */
class Timer {

    public static final String TIMINGS_SUFFIX = "_timings";

    /**
     * Declare methods which time execution
     */
    public enum ProfilingTimes {
        runProfiler,
        flush,
        flushMemoryProfiler,
        dumpAllStackTraces,
        aggregateThreadDumps,
        captureProfilerProcessing,
        captureGarbageCollection,
        submitProfilingData,
        runControl,
        startProfilingCommand,
        sendAutoEnrollCall,
        sendAgentConfigCall,
        applyProfilingConfiguration,
        resetAgentConfigSchedule,
        updateSamplingConfig
    }

    /**
     * Filled for every constant in the constructor, so the lookup in recordInvocationTime always
     * finds a counter.
     */
    private final Map<String, Counter> profilingTimes = new HashMap<>();

    Timer() {
        for (ProfilingTimes method : ProfilingTimes.values()) {
            profilingTimes.put(method.name() + TIMINGS_SUFFIX, new Counter());
        }
    }

    /**
     * Returns the live map, so readers see later counts and resets.
     */
    Map<String, Counter> getProfilingTimes() {
        return profilingTimes;
    }

    /**
     * Reset all tracked items to zero.
     */
    void reset() {
        for (Counter counter : profilingTimes.values()) {
            counter.reset();
        }
    }

    <T> T time(Callable<T> task, ProfilingTimes methodName) {
        long startTime = System.nanoTime();
        T result;
        // Checked exceptions from the task are rethrown as RuntimeException, and a failed call
        // records no time.
        try {
            result = task.call();
        } catch (Exception e) {
            throw new RuntimeException("Exception occurred during profiling: ", e);
        }
        long endTime = System.nanoTime();
        recordInvocationTime(methodName, endTime - startTime);
        return result;
    }

    /**
     * Runnable variant: if the task throws, the exception propagates and no time is recorded.
     */
    void time(Runnable task, ProfilingTimes methodName) {
        long startTime = System.nanoTime();
        task.run();
        long endTime = System.nanoTime();
        recordInvocationTime(methodName, endTime - startTime);
    }

    private void recordInvocationTime(ProfilingTimes method, long timeTakenNanos) {
        String methodName = method.name() + TIMINGS_SUFFIX;
        profilingTimes.get(methodName).count(timeTakenNanos);
    }

}
