/*
 * Groups everything one finished profile carries: its time range, the call-graph root with the
 * frame-id table that names its nodes, the heap summary, the agent and sampling metadata and the
 * debug info.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile

import pririvik.software.amazon.codeguruprofilerjavaagent.AgentDebugInfo
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.AgentMetadata
import java.time.Instant

class Profile(
    val start: Instant,
    val end: Instant,
    val root: CallGraph,
    val heapSummary: HeapSummary,
    val agentMetadata: AgentMetadata,
    val samplingMetadata: SamplingMetadata,
    val agentDebugInfo: AgentDebugInfo,
    val frameEncodings: FrameEncodings
)
