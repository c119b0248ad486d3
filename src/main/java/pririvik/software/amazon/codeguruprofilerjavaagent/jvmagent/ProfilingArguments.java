/*
 * Each constant names one profiler setting and the environment variable that carries it, read
 * through the Lombok-generated getEnvironmentVariableName.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.jvmagent;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Profiler settings and the environment variables that carry them.
 */
@AllArgsConstructor
@Getter
public enum ProfilingArguments {
    PROFILER_ENABLED("AWS_CODEGURU_PROFILER_ENABLED"),
    HEAP_SUMMARY_ENABLED("AWS_CODEGURU_PROFILER_HEAP_SUMMARY_ENABLED"),
    REGION("AWS_CODEGURU_PROFILER_TARGET_REGION"),
    PROFILING_GROUP_ARN("AWS_CODEGURU_PROFILER_GROUP_ARN"),
    PROFILING_GROUP_NAME("AWS_CODEGURU_PROFILER_GROUP_NAME");

    /**
     * Fixed per constant through the Lombok all-arguments constructor.
     */
    private final String environmentVariableName;
}
