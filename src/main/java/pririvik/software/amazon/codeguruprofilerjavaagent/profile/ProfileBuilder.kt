/*
 * Keeps the parts that are filled while sampling: the call graph, memory sample counts and heap
 * summary. build passes these same objects into the Profile with the end time and run figures.
 * Nothing is copied, so later changes to the builder show in a built profile.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile

import pririvik.software.amazon.codeguruprofilerjavaagent.AgentDebugInfo
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.AgentMetadata
import java.time.Duration
import java.time.Instant

/**
 * Collects the samples of one profile from its start; build() gives the finished profile.
 */
class ProfileBuilder(val start: Instant, private val agentMetadata: AgentMetadata) {
    /**
     * Root and frame encodings come from this one builder, so every frame id in the graph has its
     * text in the encodings.
     */
    val callGraphBuilder = CallGraphBuilder()
    val memoryProfileSamplingMetadata = MemoryProfileSamplingMetadata()
    val heapSummary = HeapSummary()

    fun build(
        end: Instant,
        activeDuration: Duration,
        numTimesSampled: Long,
        cpuTime: Duration,
        agentDebugInfo: AgentDebugInfo
    ): Profile = Profile(
        start,
        end,
        callGraphBuilder.root,
        heapSummary,
        agentMetadata,
        SamplingMetadata(activeDuration, numTimesSampled, cpuTime, memoryProfileSamplingMetadata),
        agentDebugInfo,
        callGraphBuilder.frameEncodings
    )
}
