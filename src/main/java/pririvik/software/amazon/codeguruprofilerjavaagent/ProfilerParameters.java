/*
 * Immutable settings of one profiler, with Lombok defaults when a field is not set. Heap summary
 * and allocation profiling start off, sampling runs every second, reporting and configuration
 * refresh run every five minutes, stacks are cut at 1000 frames, and profiling is on. toBuilder()
 * starts a builder from every current value.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import java.time.Duration;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * The settings of one profiler; the service's agent configuration replaces them through toBuilder().
 */
@Builder(toBuilder = true)
@Getter
@ToString
public class ProfilerParameters implements MemoryProfilerParameters {
    private final String profilingGroupName;
    @Builder.Default private final String integrationMode = "";
    @Builder.Default private final Boolean heapSummaryEnabled = false;
    @Builder.Default private final Boolean allocationProfilingEnabled = false;
    @Builder.Default private final Duration samplingInterval = Duration.ofSeconds(1);
    @Builder.Default private final Duration reportingInterval = Duration.ofMinutes(5);
    @Builder.Default private final Integer maxStackDepth = 1000;
    @Builder.Default private final Boolean shouldProfile = true;
    /**
     * How often the agent configuration is asked for.
     */
    @Builder.Default private final Duration agentConfigPeriod = Duration.ofMinutes(5);

    /**
     * Lets code that holds only the builder read the group name already set, before build() is
     * called.
     */
    public static class ProfilerParametersBuilder {
        public String getProfilingGroupName() {
            return profilingGroupName;
        }
    }
}
