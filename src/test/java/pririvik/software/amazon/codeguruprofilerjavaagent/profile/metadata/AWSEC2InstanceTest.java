/*
 * Calls AWSEC2Instance.lookUpMetadata with two suppliers and a shared ErrorsMetadata. A throwing
 * second supplier must yield an empty result, plus an error that ErrorsMetadata writes as
 * "errorsCount:1 " first. A working second supplier yields metadata whose fleet instance id comes
 * from the first supplier.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata;

import org.junit.jupiter.api.Test;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.RecordingIonWriter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AWSEC2InstanceTest {
    @Test
    void failingLookupIsRecordedAndGivesEmpty() throws Exception {
        ErrorsMetadata errors = new ErrorsMetadata();
        assertTrue(AWSEC2Instance.lookUpMetadata(() -> "host", () -> {
            throw new IllegalStateException("not on EC2");
        }, errors).isEmpty());
        RecordingIonWriter out = new RecordingIonWriter();
        errors.write(out);
        assertTrue(out.toString().startsWith("errorsCount:1 "), out.toString());

        assertEquals("host", AWSEC2Instance.lookUpMetadata(() -> "host", () -> "m5.large", errors)
                .get().getFleetInstanceId());
    }
}
