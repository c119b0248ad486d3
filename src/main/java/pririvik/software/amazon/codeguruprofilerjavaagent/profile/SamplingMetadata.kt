/*
 * Run figures that AgentMetadataIonWriter turns into sample weight, duration, CPU time and
 * metrics.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile

import java.time.Duration

class SamplingMetadata(
    val activeDuration: Duration,
    val numTimesSampled: Long,
    val cpuTime: Duration,
    val memoryProfileSamplingMetadata: MemoryProfileSamplingMetadata
)
