/*
 * Drives a profiling command on one daemon scheduler thread. scheduleProfiling creates the
 * executor and schedules this object to repeat with a fixed delay, and each run times
 * startSampling. stopProfiling shuts the executor down, does a final flush and stops the memory
 * profiler. The executor, futureSampleTask and isTerminated are guarded by one reentrant lock, so
 * the public methods can call each other while holding it. Once terminated, an instance is never
 * rescheduled; subclasses supply startSampling, the flush and the parameters.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.software.amazon.codeguruprofilerjavaagent.flightrecorder.AllocationEventProcessor;
import pririvik.software.amazon.codeguruprofilerjavaagent.flightrecorder.EventProcessor;
import pririvik.software.amazon.codeguruprofilerjavaagent.flightrecorder.MemoryProfiler;
import pririvik.software.amazon.codeguruprofilerjavaagent.flightrecorder.ObjectCountEventProcessor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

abstract class ProfilingCommandExecutor implements ProfilingCommands {

    private static final Logger LOG = Logger.getLogger(ProfilingCommandExecutor.class.getName());

    protected ScheduledExecutorService executor;
    protected ScheduledFuture<?> futureSampleTask;

    /**
     * Set by stopProfiling and asyncStopProfiling and never cleared, which makes termination
     * permanent for this instance.
     */
    protected boolean isTerminated = false;
    /**
     * Reentrant so methods that already hold it can lock again without deadlocking, as when
     * scheduleProfiling calls setProfilingScheduledExecutor and scheduleTaskInExecutor.
     */
    protected final Lock lock = new ReentrantLock();

    protected final Timer overheadTimer;
    protected final KillSwitch killSwitch;
    protected final MemoryProfiler memoryProfiler;

    public ProfilingCommandExecutor(MemoryProfilerParameters memoryProfilerParameters) {
        isTerminated = false;
        overheadTimer = new Timer();
        killSwitch = new KillSwitch();
        memoryProfiler = buildMemoryProfiler(memoryProfilerParameters);
    }

    @Override
    public void run() {
        // Invoked by the executor on each tick, because scheduleTaskInExecutor passes this object
        // as the task; the time spent sampling is added to the runProfiler counter.
        overheadTimer.time(this::startSampling, Timer.ProfilingTimes.runProfiler);
    }

    /**
     * Schedule profiling with the current sampling interval.
     */
    @Override
    public void scheduleProfiling() {
        lock.lock();
        try {
            if (isTerminated) {
                LOG.info("ProfilingCommand cannot be started again, create another instance instead");
                return;
            }
            if (isProfilingDisabled()) {
                return;
            }
            // The executor must exist first, because scheduleTaskInExecutor silently returns when
            // it is null.
            setProfilingScheduledExecutor();
            Duration samplingInterval = getParameters().getSamplingInterval();
            // The sampling interval is both the initial delay and the gap between runs, so the
            // first sample comes one interval after scheduling.
            scheduleTaskInExecutor(samplingInterval, samplingInterval);
            LOG.info("Profiling scheduled, sampling rate is " + samplingInterval);
        } finally {
            lock.unlock();
        }
    }

    private void setProfilingScheduledExecutor() {
        lock.lock();
        try {
            // Reuses an existing executor, so repeated scheduling calls do not create extra
            // threads.
            if (executor == null) {
                executor = Executors.newSingleThreadScheduledExecutor((runnable) -> {
                    Thread profilerThread = new Thread(runnable, "Amazon-Profiler");
                    // A daemon thread, so the scheduler does not keep the JVM alive.
                    profilerThread.setDaemon(true);
                    profilerThread.interrupt();
                    return profilerThread;
                });
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void stopProfiling() {
        lock.lock();
        try {
            isTerminated = true;
            if (executor != null) {
                executor.shutdown();
                // Waits up to two seconds for an in-flight sample before the task and executor
                // references are cleared.
                executor.awaitTermination(2, TimeUnit.SECONDS);
                futureSampleTask = null;
                executor = null;
            }

            // Flush one last time for any remaining data
            overheadTimer.time(() -> {
                // Calls performFlush directly rather than flush, because flush would skip now that
                // isTerminated is true.
                performFlush(true);
            }, Timer.ProfilingTimes.flush);

            memoryProfiler.stopRecording();
        } catch (InterruptedException e) {
            LOG.log(Level.INFO, "InterruptedException received while waiting for executor to terminate.");
        } finally {
            lock.unlock();
        }
    }

    /**
     * Create async CompletableFuture to stop profiling.
     *
     * @return CompletableFuture
     */
    @Override
    public CompletableFuture<Void> asyncStopProfiling() {
        lock.lock();
        try {
            // Marked terminated synchronously so scheduling, flushing and isProfilingScheduled
            // refuse work at once, before stopProfiling runs on another thread.
            isTerminated = true;
        } finally {
            lock.unlock();
        }
        return CompletableFuture.runAsync(this::stopProfiling);
    }

    @Override
    public boolean isProfilingScheduled() {
        lock.lock();
        try {
            return executor != null && !isTerminated;
        } finally {
            lock.unlock();
        }
    }

    protected final void scheduleTaskInExecutor(Duration initialDelay, Duration delay) {
        lock.lock();
        try {
            // Does nothing once terminated, or before setProfilingScheduledExecutor has created
            // the executor.
            if (isTerminated || executor == null) {
                return;
            }
            // The previous task is cancelled first, so at most one repeating task exists. For
            // example, a 1 second interval becomes 1,000,000,000 ns for both delays.
            cancelTaskInExecutor();
            futureSampleTask = executor.scheduleWithFixedDelay(
                this, initialDelay.toNanos(), delay.toNanos(), TimeUnit.NANOSECONDS);
        } finally {
            lock.unlock();
        }
    }

    protected final void cancelTaskInExecutor() {
        lock.lock();
        try {
            if (futureSampleTask != null) {
                // Passing false lets a sample that is already running finish instead of
                // interrupting it.
                futureSampleTask.cancel(false);
                futureSampleTask = null;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Blocks up to waitTimeInMs on the task and wraps any interrupt, failure or timeout in a
     * RuntimeException. The finally cancels the task in every case before that exception
     * propagates.
     */
    protected final void waitAndCancelTaskInExecutor(long waitTimeInMs) {
        if (futureSampleTask != null) {
            try {
                futureSampleTask.get(waitTimeInMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                throw new RuntimeException("Exception received while waiting for task to complete.", e);
            } finally {
                cancelTaskInExecutor();
            }
        }
    }

    private MemoryProfiler buildMemoryProfiler(MemoryProfilerParameters parameters) {
        // Enabled when either feature is on. Heap summary alone gives true with one
        // ObjectCountEventProcessor; both give the object-count processor, then the allocation
        // one; neither gives false and an empty list.
        boolean isEnabled = parameters.getAllocationProfilingEnabled() || parameters.getHeapSummaryEnabled();

        List<EventProcessor> eventProcessors = new ArrayList<>();
        if (parameters.getHeapSummaryEnabled()) {
            eventProcessors.add(new ObjectCountEventProcessor());
        }
        if (parameters.getAllocationProfilingEnabled()) {
            eventProcessors.add(new AllocationEventProcessor());
        }
        return new MemoryProfiler(isEnabled, eventProcessors);
    }

    private boolean isProfilingDisabled() {
        // True when the kill switch reports on, which stops scheduleProfiling before any executor
        // is created.
        if (killSwitch.isKillSwitchOn(true)) {
            LOG.info("Disabling the profiler as the kill switch file has been found");
            return true;
        }
        return false;
    }

    protected void flush(boolean memoryRefresh) {
        lock.lock();
        try {
            // Once terminated, periodic flushes are dropped; the last flush happens in
            // stopProfiling.
            if (isTerminated) {
                LOG.info("Skipping flush as profiler is terminated");
                return;
            }
            performFlush(memoryRefresh);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Called under the lock, both from flush and from stopProfiling inside the overhead timer.
     */
    abstract void performFlush(boolean memoryRefresh);

    abstract ProfilerParameters getParameters();

    abstract ProfilerFinalParameters getFinalParameters();
}
