/*
 * Runs a MemoryProfiler with a single event processor, allocates objects kept reachable in a
 * static list, flushes into a ProfileBuilder and inspects the result. The object-count test
 * expects the latest heap summary snapshot to report used bytes and at least 100,000 Blob objects.
 * The allocation test searches the call graph depth-first for a byte[] frame whose allocated bytes
 * and allocation count are both positive.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.flightrecorder;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.CallGraph;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.HeapSummarySnapshot;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.MemoryCounter;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.ProfileBuilder;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.StateEncodings;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.AgentMetadata;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;

class MemoryProfilerTest {
    /**
     * An empty class whose name is unique to this test, so its class summary counts only the
     * objects created here.
     */
    static class Blob {}

    /**
     * Static, so the allocated objects stay reachable through System.gc() and flush. The list is
     * never cleared, so it keeps growing across the tests.
     */
    private static final List<Object> kept = new ArrayList<>();

    private final ProfileBuilder profileBuilder =
        new ProfileBuilder(Instant.now(), new AgentMetadata(new ErrorsMetadata(), ""));

    @Test
    void heapSummaryHoldsTheAllocatedClassAfterGc() {
        MemoryProfiler profiler = new MemoryProfiler(true, List.of(new ObjectCountEventProcessor()));
        profiler.startRecording();
        for (int i = 0; i < 100_000; i++) {
            kept.add(new Blob());
        }
        // The collection runs before flush. The kept Blobs survive it because the static list
        // still refers to them.
        System.gc();
        profiler.flush(profileBuilder);

        HeapSummarySnapshot snapshot = profileBuilder.getHeapSummary().getLatestSnapshot();
        assertNotNull(snapshot.getHeapUsedBytes());
        assertTrue(snapshot.getClassSummaries().stream().anyMatch(summary ->
            summary.getObjectType().equals(Blob.class.getName()) && summary.getObjectCount() >= 100_000));
    }

    @Test
    void allocationsAreCountedUnderTheAllocatedType() {
        // A high rate limit keeps every event, so random sampling cannot drop the arrays.
        MemoryProfiler profiler = new MemoryProfiler(true, List.of(new AllocationEventProcessor(10_000)));
        profiler.startRecording();
        for (int i = 0; i < 20; i++) {
            // 1 << 20 is 1,048,576 bytes, so the 20 arrays allocate about 20 MiB of byte[].
            kept.add(new byte[1 << 20]);
        }
        profiler.flush(profileBuilder);

        assertTrue(hasAllocationCounts(profileBuilder.getCallGraphBuilder().getRoot(),
            profileBuilder.getCallGraphBuilder().getFrameEncodings().getEncodings(), "byte[]"));
    }

    /**
     * Depth-first search that returns true at the first node whose frame decodes to the given type
     * and has positive allocated bytes and allocation count. The length check protects nodes with
     * an empty counts array from being indexed.
     */
    private static boolean hasAllocationCounts(CallGraph node, Map<Integer, String> frames, String type) {
        long[] counts = node.getCounts();
        if (type.equals(frames.get(node.getFrame())) && counts.length > 0
            && counts[StateEncodings.getStateEncoding(MemoryCounter.ALLOCATED_BYTES)] > 0
            && counts[StateEncodings.getStateEncoding(MemoryCounter.ALLOCATION_COUNT)] > 0) {
            return true;
        }
        return node.getChildren().stream().anyMatch(child -> hasAllocationCounts(child, frames, type));
    }
}
