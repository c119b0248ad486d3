/*
 * Builds a small call graph, serializes the profile with ProfileIonSerializer into a
 * RecordingIonWriter, and compares the text of the call graph section. The captures cover a
 * positive RUNNABLE count, a zero BLOCKED count on the same stack, a stack with only a zero count,
 * and an allocation count on a frame with an empty method name. The expected text keeps only
 * non-zero counts, nests callees under their callers, and drops the node that has nothing to
 * write.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile;

import org.junit.jupiter.api.Test;
import pririvik.com.amazon.ion.SymbolToken;
import pririvik.software.amazon.codeguruprofilerjavaagent.AgentDebugInfo;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.AgentMetadata;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ProfileIonSerializerTest {
    /**
     * A SymbolToken carrying text only. Its sid is 0 because the recording writer reads just the
     * text.
     */
    record Token(String getText) implements SymbolToken {
        public String assumeText() { return getText; }
        public int getSid() { return 0; }
    }

    @Test
    void writesCallGraphNestedByFrameWithoutZeroCounts() throws Exception {
        ErrorsMetadata errors = new ErrorsMetadata();
        ProfileBuilder builder = new ProfileBuilder(Instant.EPOCH, new AgentMetadata(errors, ""));
        CallGraphBuilder graph = builder.getCallGraphBuilder();
        StackTraceElement main = new StackTraceElement("Main", "main", null, 1);
        StackTraceElement a = new StackTraceElement("A", "a", null, 2);
        int runnable = StateEncodings.getStateEncoding(Thread.State.RUNNABLE);
        // Frames are passed innermost first. The expected text nests A.a inside Main.main.
        graph.capture(runnable, 2, a, main);
        // A zero BLOCKED count on the same stack must not appear, and the expected counts for A.a
        // hold only RUNNABLE.
        graph.capture(StateEncodings.getStateEncoding(Thread.State.BLOCKED), 0, a, main);
        // B.b has only a zero count, so no B.b node appears in the expected text at all.
        graph.capture(runnable, 0, new StackTraceElement("B", "b", null, 3), main);
        // A frame with an empty method name is written as the bare class name "Obj", and its
        // allocation count of 4 is written under ALLOCATION_COUNT.
        graph.capture(MemoryCounter.ALLOCATION_COUNT, 4, new StackTraceElement("Obj", "", null, -1), main);
        Profile profile = builder.build(Instant.EPOCH, Duration.ZERO, 0, Duration.ZERO,
                new AgentDebugInfo(errors, Instant.EPOCH, Collections.emptyMap()));

        Map<Integer, String> encodings = StateEncodings.getEncodings();
        // Indexed by state encoding, each token carries that state's name, so the counts are keyed
        // by names such as RUNNABLE in the text.
        SymbolToken[] states = new SymbolToken[encodings.size()];
        for (int i = 0; i < states.length; i++) {
            states[i] = new Token(encodings.get(i));
        }
        RecordingIonWriter out = new RecordingIonWriter();
        new ProfileIonSerializer().writeProfile(profile, out, new Token("counts"), new Token("children"), states,
                profile.getFrameEncodings().getEncodings());

        String text = out.toString();
        // The substring from "callgraph:" up to "heapSummary:" isolates the call graph, which the
        // serializer writes before the heap summary.
        assertEquals("callgraph:{children:{Main.main:{children:{A.a:{counts:{RUNNABLE:2 }}"
                        + "Obj:{counts:{ALLOCATION_COUNT:4 }}}}}}",
                text.substring(text.indexOf("callgraph:"), text.indexOf("heapSummary:")));
    }
}
