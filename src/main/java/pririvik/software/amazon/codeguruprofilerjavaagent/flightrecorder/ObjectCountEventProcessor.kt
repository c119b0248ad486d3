/*
 * Builds the heap snapshot from one recording's events, which the base class process has already
 * narrowed to object-count and heap-summary events. It picks the highest gcId among the
 * object-count events and keeps that collection's per-class counts. It then looks for the heap
 * summary taken after the same collection. The result replaces the latest snapshot in the profile
 * builder's heap summary, so only the newest collection survives. An exception here reaches
 * process, which logs it, and the earlier snapshot stays because the assignment comes last.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.flightrecorder

import pririvik.software.amazon.codeguruprofilerjavaagent.profile.ClassSummary
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.HeapSettings
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.HeapSummarySnapshot
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.ProfileBuilder
import java.lang.management.ManagementFactory
import java.time.Duration
import java.time.Instant
import java.util.logging.Level
import java.util.logging.Logger
import jdk.jfr.consumer.RecordedEvent
import jdk.jfr.consumer.RecordedObject

/**
 * [EventProcessor] that builds the heap summary snapshot of the latest GC with object counts.
 */
class ObjectCountEventProcessor : EventProcessor() {

    private val logger = Logger.getLogger(ObjectCountEventProcessor::class.java.name)

    override fun getSupportedEvents(): List<FlightRecorderEventType> =
        listOf(FlightRecorderEventType.ObjectCountAfterGC, FlightRecorderEventType.GCHeapSummary)

    override fun log(level: Level, msg: String) {
        // Messages are prefixed with "[HeapSummary]" and end with a period.
        logger.log(level, "[HeapSummary] $msg.")
    }

    override fun doProcess(profileBuilder: ProfileBuilder, recordedEvents: List<RecordedEvent>) {
        val objectCounts = recordedEvents.filter {
            it.eventType.name == FlightRecorderEventType.ObjectCountAfterGC.eventName
        }
        // Without a GC that counted objects during the recording, the snapshot is left as it was.
        val gcId = objectCounts.maxOfOrNull { it.getLong("gcId") } ?: return
        // A recording may span several collections; with counts from gcId 3 and 5, only the gcId 5
        // rows are kept.
        val latestCounts = objectCounts.filter { it.getLong("gcId") == gcId }
        // When no matching summary was recorded, the used heap stays null and the maximum heap
        // size falls back to Runtime.maxMemory.
        val heapSummary = recordedEvents.firstOrNull {
            it.eventType.name == FlightRecorderEventType.GCHeapSummary.eventName &&
                    it.getLong("gcId") == gcId && it.getString("when") == "After GC"
        }
        // latestCounts cannot be empty, since gcId was taken from one of its events.
        val captureTimestamp = latestCounts.first().startTime
        // Uptime is the gap from JVM start to capture: a start at 10:00:00.000 and a capture at
        // 10:00:05.250 give 5250 ms.
        val jvmStart = Instant.ofEpochMilli(ManagementFactory.getRuntimeMXBean().startTime)

        profileBuilder.heapSummary.latestSnapshot = HeapSummarySnapshot(
            captureTimestamp = captureTimestamp,
            uptimeMillis = Duration.between(jvmStart, captureTimestamp).toMillis(),
            heapUsedBytes = heapSummary?.getLong("heapUsed"),
            settings = HeapSettings(
                heapSummary?.getValue<RecordedObject>("heapSpace")?.getLong("reservedSize")
                    ?: Runtime.getRuntime().maxMemory()
            ),
            classSummaries = latestCounts.map {
                // Each class counted in that collection becomes one summary with its total size in
                // bytes and its instance count.
                ClassSummary(
                    objectType = EventProcessorHelper.translate(it.getClass("objectClass").name),
                    objectSizeBytes = it.getLong("totalSize"),
                    objectCount = it.getLong("count")
                )
            }
        )
    }
}
