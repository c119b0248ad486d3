/*
 * Writes the agent's own diagnostic figures as one Ion struct inside a profile, under a field name
 * the caller picks. The struct holds the error counts from ErrorsMetadata, the agent start time,
 * the current process id, and a generic-metrics struct with a max and an average for each named
 * timing Counter. The three inputs are kept as given and read only when write runs.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.com.amazon.ion.IonWriter;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.ProfileIonKeys;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.Map;

/**
 * The agent's own figures sent with each profile: error counts, start time, process id and timings.
 */
public class AgentDebugInfo {
    private final ErrorsMetadata errorsMetadata;
    private final Instant agentStartTime;
    /**
     * The constructor keeps this map reference and does not copy it, so write reports whatever
     * entries the map holds at that moment.
     */
    private final Map<String, Counter> timings;

    public AgentDebugInfo(ErrorsMetadata errorsMetadata, Instant agentStartTime, Map<String, Counter> timings) {
        this.errorsMetadata = errorsMetadata;
        this.agentStartTime = agentStartTime;
        this.timings = timings;
    }

    /**
     * Fields go out in call order: errors, start time, process id, then metrics. The process id is
     * read from ProcessHandle when write runs, not when the object is built.
     */
    public void write(IonWriter out, String fieldName) throws IOException {
        IonUtils.writeStruct(out, fieldName, () -> {
            errorsMetadata.write(out);
            IonUtils.writeTimestamp(out, ProfileIonKeys.AGENT_START_TIME, agentStartTime);
            IonUtils.writeInt(out, ProfileIonKeys.PROCESS_ID, ProcessHandle.current().pid());
            IonUtils.writeStruct(out, ProfileIonKeys.GENERIC_METRICS, () -> {
                for (Map.Entry<String, Counter> timing : timings.entrySet()) {
                    Counter.MaxAndAverage maxAndAverage = timing.getValue().getMaxAndAverage();
                    // Each timing key gives two fields, the key plus MAX_SUFFIX as an integer and
                    // the key plus AVERAGE_SUFFIX as a decimal, so three timings give six metric
                    // fields.
                    IonUtils.writeInt(out, timing.getKey() + Counter.MAX_SUFFIX, maxAndAverage.getMax());
                    IonUtils.writeDecimal(out, timing.getKey() + Counter.AVERAGE_SUFFIX,
                            BigDecimal.valueOf(maxAndAverage.getAverage()));
                }
            });
        });
    }
}
