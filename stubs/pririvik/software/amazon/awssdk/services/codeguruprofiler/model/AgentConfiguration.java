// Stand-in for the profiling service's agent configuration answer.
package pririvik.software.amazon.awssdk.services.codeguruprofiler.model;

import java.util.Map;

/**
 * This stub has a public constructor, while the SDK class is built only through its builder.
 */
public class AgentConfiguration {
    private final Boolean shouldProfile;
    private final Integer periodInSeconds;
    private final Map<String, String> agentParameters;

    public AgentConfiguration(Boolean shouldProfile, Integer periodInSeconds, Map<String, String> agentParameters) {
        this.shouldProfile = shouldProfile;
        this.periodInSeconds = periodInSeconds;
        this.agentParameters = agentParameters;
    }

    public Boolean shouldProfile() {
        return shouldProfile;
    }

    public Integer periodInSeconds() {
        return periodInSeconds;
    }

    public Map<String, String> agentParameters() {
        return agentParameters;
    }
}
