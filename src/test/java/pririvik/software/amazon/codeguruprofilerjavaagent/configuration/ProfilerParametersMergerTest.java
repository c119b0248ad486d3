/*
 * Checks how ProfilerParametersMerger overlays an AgentConfiguration on the current
 * ProfilerParameters. Readable settings replace the current values. The unreadable sampling value
 * "fast" keeps the current 250 ms and produces exactly one recorded message. An anonymous
 * ErrorsMetadata captures those messages in a list.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.configuration;

import org.junit.jupiter.api.Test;
import pririvik.software.amazon.awssdk.services.codeguruprofiler.model.AgentConfiguration;
import pririvik.software.amazon.codeguruprofilerjavaagent.ProfilerParameters;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class ProfilerParametersMergerTest {

    @Test
    void agentConfigurationOverridesAndAnUnreadableValueKeepsTheCurrentOne() {
        List<String> recorded = new ArrayList<>();
        // Overriding recordProfiling captures each message in a list, so the test can count them
        // directly instead of reading serialized errors.
        ErrorsMetadata errorsMetadata = new ErrorsMetadata() {
            @Override
            public void recordProfiling(Logger log, Level level, String message, Throwable throwable) {
                recorded.add(message);
            }
        };
        ProfilerParameters current = ProfilerParameters.builder()
                .profilingGroupName("group").samplingInterval(Duration.ofMillis(250)).build();
        // By the asserts below, false becomes the shouldProfile flag and 120 becomes a 120-second
        // agent configuration period. The map holds one unreadable value and two numeric ones.
        AgentConfiguration agentConfiguration = new AgentConfiguration(false, 120, Map.of(
                "SamplingIntervalInMilliseconds", "fast",
                "ReportingIntervalInMilliseconds", "60000",
                "MaxStackDepth", "64"));

        ProfilerParameters merged = new ProfilerParametersMerger(current, errorsMetadata)
                .buildProfilerParameters(agentConfiguration);

        assertFalse(merged.getShouldProfile());
        assertEquals(Duration.ofSeconds(120), merged.getAgentConfigPeriod());
        // 60000 ms from the map equals one minute.
        assertEquals(Duration.ofMinutes(1), merged.getReportingInterval());
        assertEquals(64, merged.getMaxStackDepth());
        assertEquals("group", merged.getProfilingGroupName());
        // "fast" cannot be read as milliseconds, so the 250 ms from the current parameters
        // remains.
        assertEquals(Duration.ofMillis(250), merged.getSamplingInterval());
        // Only the unreadable setting is reported, so exactly one message is recorded.
        assertEquals(1, recorded.size());
    }
}
