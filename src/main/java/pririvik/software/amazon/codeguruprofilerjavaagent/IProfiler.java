package pririvik.software.amazon.codeguruprofilerjavaagent;

/**
 * A simple profiler.
 *
 * <p>{@link #start()} starts the profiler, {@link #stop()} stops it.
 */
public interface IProfiler {

    /**
     * Start the profiler. (so {@link #isRunning()} becomes true).
     */
    void start();

    /**
     * Stop the profiler. (so {@link #isRunning()} becomes false).
     */
    void stop();

    /**
     * Returns whether the profiler is running.
     *
     * @return whether the profiler is running.
     */
    boolean isRunning();

    /**
     * Returns whether the profiler is currently profiling.
     *
     * @return whether the profiler is profiling.
     */
    boolean isProfiling();
}
