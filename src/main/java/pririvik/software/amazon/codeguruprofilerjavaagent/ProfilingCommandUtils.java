package pririvik.software.amazon.codeguruprofilerjavaagent;

import java.util.Random;
import java.util.concurrent.TimeUnit;

public class ProfilingCommandUtils {

    private static final Random RANDOM = new Random();

    private ProfilingCommandUtils() {
    }

    /**
     * Given the time spent running garbage collection within the last report interval,
     * calculate the number of samples to report.
     *
     * @param gcTimeSpent The garbage collection time that occurred the last report interval
     * @param numberOfTimesSampled The number of times the stack dumper took stack dumps in the last report interval
     * @param threadWeight The contribution of one thread sample to the service's overall aggregated profiling data
     * @return The number of synthetic garbage collection thread samples to report. Randomness is introduced when needed
     *     to not bias the sample count.
     */
    static int convertGCTimeToSamples(GarbageCollectorMonitor.GCTimeSpent gcTimeSpent, long numberOfTimesSampled,
                                             double threadWeight) {
        // Consider that there may be multiple threads responsible for GC
        double gcSamples = gcTimeSpent.getNumGCThreads() * gcTimeSpent.getFractionOfTime() * numberOfTimesSampled;
        // For example, 2 GC threads × 0.1 of the time × 50 samples = 10 samples; with a weight of
        // 2 this gives 5.
        double numSamplesToReport = gcSamples / threadWeight;
        return handleFraction(numSamplesToReport);
    }

    /**
     * Given an interval of wall clock time time spent within the profiling portion of the agent,
     * calculate the number of samples to report.
     *
     * @param profilingTimeNanos The wall clock time spent in the profiling portion of the agent in the last report interval.
     * @param sampleWeight The contribution of one thread sample to the service's overall aggregated profiling data.
     * @param samplingIntervalMillis The time passed between stack samples (ms). In general,
     *     the sampling rate is higher than configured sampling rate due
     *     to the time spent in the profiling portion of the agent.
     * @param threadWeight To make up for the fact that calculating the number of samples to report does not account for threads
     *     other than the calling threads (ie. most of the time at least 1 thread is profiled in this thread),
     *     we need calculate the probability that a thread gets sampled, and include that in enough synthetic
     *     profiling samples. (<number of theads that belong to JVM>/<number of threads that are sampled>)
     * @return The number of synthetic profiling samples to report. Randomness is introduced
     *     when needed to not bias the sample count.
     */
    static int convertProfilingTimeToSamples(long profilingTimeNanos, long sampleWeight, long samplingIntervalMillis,
                                                    double threadWeight) {
        // For example, 20,000,000 ns / weight 1 / 10 ms interval = 2 samples, before dividing by
        // threadWeight.
        double weightedNanos = (double) profilingTimeNanos / sampleWeight;
        double profilerSamples = weightedNanos / TimeUnit.MILLISECONDS.toNanos(samplingIntervalMillis);
        double numSamplesToReport = profilerSamples / threadWeight;
        return handleFraction(numSamplesToReport);
    }

    /**
     * Rounds up with a probability equal to the fractional part, so 2.3 gives 3 about 30% of the
     * time and the expected value stays 2.3. Negative input is not handled specially.
     */
    private static int handleFraction(double numSamplesToReport) {
        // Introduce randomness to handle fractional samples
        int truncated = (int) numSamplesToReport;
        double fraction = numSamplesToReport - truncated;
        if (RANDOM.nextDouble() < fraction) {
            truncated++;
        }
        return truncated;
    }
}
