/*
 * Produces a fresh ProfilerParameters by copying the parameters held since construction into a
 * builder and laying service settings over them. Non-null shouldProfile and period fields replace
 * the current values directly. The agent-parameter map may replace the sampling interval, the
 * reporting interval and the maximum stack depth, each through parse. Every call starts again from
 * the constructor's parameters, so an override from an earlier call is gone unless the new
 * configuration repeats it.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.configuration;

import pririvik.com.amazonaws.services.lambda.runtime.Context;
import pririvik.software.amazon.awssdk.services.codeguruprofiler.model.AgentConfiguration;
import pririvik.software.amazon.codeguruprofilerjavaagent.ProfilerParameters;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Merges an agent configuration from the service over the parameters the profiler was built with.
 */
public class ProfilerParametersMerger {
    private static final Logger LOG = Logger.getLogger(ProfilerParametersMerger.class.getName());

    private final ProfilerParameters parameters;
    private final ErrorsMetadata errorsMetadata;

    public ProfilerParametersMerger(ProfilerParameters parameters, ErrorsMetadata errorsMetadata) {
        this.parameters = parameters;
        this.errorsMetadata = errorsMetadata;
    }

    public ProfilerParameters buildProfilerParameters(AgentConfiguration agentConfiguration) {
        ProfilerParameters.ProfilerParametersBuilder builder = parameters.toBuilder();
        // A null field leaves the builder's current value in place.
        Optional.ofNullable(agentConfiguration.shouldProfile()).ifPresent(builder::shouldProfile);
        // The period arrives in seconds; for example, 300 becomes a five-minute configuration
        // period.
        Optional.ofNullable(agentConfiguration.periodInSeconds())
                .ifPresent(period -> builder.agentConfigPeriod(Duration.ofSeconds(period)));
        Map<String, String> agentParameters = agentConfiguration.agentParameters();
        // Without the map, none of the interval or depth settings change.
        if (agentParameters != null) {
            // The current value is the fallback, so a missing key keeps it; " 250 " trims to 250
            // ms.
            builder.samplingInterval(Duration.ofMillis(parse(agentParameters, "SamplingIntervalInMilliseconds",
                    parameters.getSamplingInterval().toMillis())));
            builder.reportingInterval(Duration.ofMillis(parse(agentParameters, "ReportingIntervalInMilliseconds",
                    parameters.getReportingInterval().toMillis())));
            // parse returns a long, so the depth is narrowed to int here.
            builder.maxStackDepth((int) parse(agentParameters, "MaxStackDepth", parameters.getMaxStackDepth()));
        }
        return builder.build();
    }

    /**
     * The Lambda variant takes the invocation's context; the merge is the same.
     */
    public ProfilerParameters buildLambdaProfilerParameters(AgentConfiguration agentConfiguration, Context context) {
        // The context is not used, so the result matches buildProfilerParameters for the same
        // configuration.
        return buildProfilerParameters(agentConfiguration);
    }

    /**
     * Returns the trimmed entry parsed as a long, or currentValue when the key is absent or the
     * text is not a whole number, such as "1.5".
     */
    private long parse(Map<String, String> agentParameters, String key, long currentValue) {
        String value = agentParameters.get(key);
        if (value == null) {
            return currentValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            // The key and the bad text go to the INFO log and are counted as a profiling-command
            // error.
            errorsMetadata.recordProfiling(LOG, Level.INFO,
                    "Ignoring unreadable agent parameter " + key + "=" + value, e);
            return currentValue;
        }
    }
}
