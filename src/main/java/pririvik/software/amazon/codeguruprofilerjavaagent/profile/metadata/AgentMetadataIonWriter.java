/*
 * Writes one Ion struct value holding agent, code and optional fleet info, the runtime version,
 * the per-sample weight, active duration and CPU time, plus a nested metrics struct. The figures
 * are read once up front and captured by the body lambdas, which IonUtils.writeStruct runs inside
 * the new struct. The struct is written without a name, so any field name is the caller's to set
 * first.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata;

import pririvik.com.amazon.ion.IonWriter;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.ProfileIonKeys;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.SamplingMetadata;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;

/**
 * Writes the agent metadata and the sampling figures of a profile as one struct value.
 */
public class AgentMetadataIonWriter {

    private AgentMetadataIonWriter() {
    }

    public static void write(IonWriter out, AgentMetadata agentMetadata, SamplingMetadata samplingMetadata)
            throws IOException {
        long numTimesSampled = samplingMetadata.getNumTimesSampled();
        Duration activeDuration = samplingMetadata.getActiveDuration();
        Map<String, Integer> unscaledSamples =
                samplingMetadata.getMemoryProfileSamplingMetadata().getUnscaledSamples();
        IonUtils.writeStruct(out, () -> {
            agentMetadata.getAgentInfo().write(out, ProfileIonKeys.AGENT_INFO);
            agentMetadata.getCodeInfo().write(out, ProfileIonKeys.CODE_INFO);
            Optional<FleetInfo> fleetInfo = agentMetadata.getFleetInfo();
            // FleetInfo.write writes a bare value, so its field name is set here; without fleet
            // info the field is left out.
            if (fleetInfo.isPresent()) {
                out.setFieldName(ProfileIonKeys.FLEET_INFO);
                fleetInfo.get().write(out);
            }
            IonUtils.writeString(out, ProfileIonKeys.RUNTIME_VERSION, agentMetadata.getRuntimeVersion());
            // The weight is active seconds per sample: 60 s over 600 samples gives 0.1. With no
            // samples the field is left out, since a BigDecimal division by zero would throw.
            if (numTimesSampled > 0) {
                IonUtils.writeDecimal(out, ProfileIonKeys.SAMPLE_WEIGHT_IN_SECONDS,
                        seconds(activeDuration).divide(BigDecimal.valueOf(numTimesSampled), MathContext.DECIMAL64));
            }
            // toMillis drops the remainder, so 1.5009 s is written as 1500.
            IonUtils.writeInt(out, ProfileIonKeys.DURATION_IN_MS, activeDuration.toMillis());
            IonUtils.writeDecimal(out, ProfileIonKeys.CPU_TIME_IN_SECONDS, seconds(samplingMetadata.getCpuTime()));
            IonUtils.writeStruct(out, ProfileIonKeys.METRICS, () -> {
                IonUtils.writeInt(out, ProfileIonKeys.NUM_TIMES_SAMPLED, numTimesSampled);
                // With no memory samples, the NUM_UNSCALED_SAMPLES struct is left out entirely.
                if (!unscaledSamples.isEmpty()) {
                    IonUtils.writeStruct(out, ProfileIonKeys.NUM_UNSCALED_SAMPLES, () -> {
                        for (Map.Entry<String, Integer> entry : unscaledSamples.entrySet()) {
                            // One field per counter name, such as ALLOCATED_BYTES, in the map's
                            // iteration order.
                            IonUtils.writeInt(out, entry.getKey(), entry.getValue());
                        }
                    });
                }
            });
        });
    }

    /**
     * Scale 9 turns the nanosecond count into exact seconds: 1.5 s is 1500000000 nanoseconds, read
     * as 1.500000000.
     */
    private static BigDecimal seconds(Duration duration) {
        return BigDecimal.valueOf(duration.toNanos(), 9);
    }
}
