/*
 * Holds at most one heap snapshot, the latest, which is replaced rather than merged; heapUsedBytes
 * is null when no used-heap figure was found.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile

import java.time.Instant

class HeapSummary {
    var latestSnapshot: HeapSummarySnapshot? = null
}

class HeapSummarySnapshot(
    val captureTimestamp: Instant,
    val uptimeMillis: Long,
    val heapUsedBytes: Long?,
    val settings: HeapSettings,
    val classSummaries: List<ClassSummary>
)

class HeapSettings(val maxHeapSizeBytes: Long)

class ClassSummary(val objectType: String, val objectSizeBytes: Long, val objectCount: Long)
