package pririvik.software.amazon.codeguruprofilerjavaagent;

import java.util.concurrent.CompletableFuture;

/**
 * Runnable: run() is the periodic task the executor schedules.
 */
interface ProfilingCommands extends Runnable {
    /**
     * Schedule Profiling
     */
    void scheduleProfiling();

    /**
     * Start sampling.
     */
    void startSampling();

    /**
     * Stop Profiling.
     */
    void stopProfiling();

    /**
     * Create async CompletableFuture to stop profiling.
     *
     * @return CompletableFuture
     */
    CompletableFuture<Void> asyncStopProfiling();

    /**
     * Is profiling scheduled in the executor.
     *
     * @return true if an executor exists and there was no termination
     */
    boolean isProfilingScheduled();

    /**
     * @return true if profiling is in progress
     */
    boolean isProfiling();

    /**
     * @return true if async profile reporting is in progress
     */
    boolean isProfileReportingInProgress();

    /**
     * @return true if async agent configuration refresh is in progress
     */
    boolean isAgentConfigurationRefreshInProgress();
}
