package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.com.amazonaws.services.lambda.runtime.Context;
import pririvik.software.amazon.codeguruprofilerjavaagent.flightrecorder.MemoryProfiler;

import java.util.logging.Logger;

/**
 * Shares one profiler per JVM across invocations through static state, so a Lambda container
 * reuses it between requests.
 */
abstract class LambdaRequestHandler {

    private final static Logger LOG = Logger.getLogger(LambdaRequestHandler.class.getName());

    private static ProfilerWithPause profilerWithPause;
    private static boolean createProfilerAttempted;

    static {
        // Runs once at class load, before any invocation, so the memory profiler's warmup cost
        // falls outside request handling.
        if (LambdaProfilerUtils.isHeapSummaryEnabled()) {
            MemoryProfiler.Companion.warmup();
        }
    }

    /**
     * Starts/resumes profiler for every invocation of the lambda function.
     */
    protected static void resumeProfiler(final Context context) {
        try {
            // getProfiler is called twice, but after the first call it only returns the cached
            // field.
            if (getProfiler(context) != null) {
                getProfiler(context).resume(context);
            }
        } catch (Exception e) {
            LOG.info("Exception while starting/resuming profiler, disabling profiler. " + e);
            // Disable this instance of profiler to prevent future retries.
            // The lambda may still execute but no profiling data will be recorded.
            profilerWithPause = null;
        }
    }

    /**
     * Pauses profiler for every invocation of the lambda function.
     */
    protected static void pauseProfiler(final Context context) {
        try {
            if (getProfiler(context) != null) {
                getProfiler(context).pause();
            }
        } catch (Exception e) {
            LOG.info("Exception while pausing profiler, disabling profiler. " + e);
            // Disable this instance of profiler to prevent future retries.
            // The lambda may continue to execute but no profiling data will be recorded.
            profilerWithPause = null;
        }
    }

    /**
     * Obtains a pauseable profiler. Please use the resume/pause profiler methods instead of this method.
     */
    protected static ProfilerWithPause getProfiler(final Context context) {
        // These static fields are not synchronized, so concurrent first calls could each attempt
        // creation.
        if (!createProfilerAttempted) {
            // Even if exception is thrown, do not reattempt to create the profiler.
            createProfilerAttempted = true;
            if (LambdaProfilerUtils.isProfilerEnabled()) {
                profilerWithPause = LambdaProfilerUtils.attemptToCreateProfiler(context);
            }
        }
        return profilerWithPause;
    }
}
