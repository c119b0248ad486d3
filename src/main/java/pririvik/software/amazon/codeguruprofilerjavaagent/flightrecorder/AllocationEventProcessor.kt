package pririvik.software.amazon.codeguruprofilerjavaagent.flightrecorder

import pririvik.software.amazon.codeguruprofilerjavaagent.profile.CallGraphBuilder
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.MemoryCounter
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.MemoryProfileSamplingMetadata
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.ProfileBuilder
import java.time.Duration
import java.util.logging.Level
import java.util.logging.Logger
import jdk.jfr.consumer.RecordedEvent
import jdk.jfr.consumer.RecordedStackTrace
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * [EventProcessor] implementation that processes Allocation JFR events.
 *
 * At most [maxEventsPerSecond] events per second (one by default) are kept for each event type to avoid
 * large overhead when the application is allocating objects at a high rate.
 */
class AllocationEventProcessor(
    val maxEventsPerSecond: Int = 1
) : EventProcessor() {

    private val supportedEventTypes: List<FlightRecorderEventType> = listOf(
        FlightRecorderEventType.AllocationInNewTlab,
        FlightRecorderEventType.AllocationOutsideTlab
    )

    private val logger = Logger.getLogger(AllocationEventProcessor::class.java.name)

    override fun getSupportedEvents(): List<FlightRecorderEventType> {
        return supportedEventTypes
    }

    override fun log(level: Level, msg: String) {
        logger.log(level, "[AllocationProfiler] $msg.")
    }

    override fun doProcess(profileBuilder: ProfileBuilder, recordedEvents: List<RecordedEvent>) {
        // if there are no events we want to exit early

        if (recordedEvents.isEmpty()) {
            return
        }

        // Split the list of recorded events in AllocationInNewTlab and AllocationOutsideTlab events

        val allocationsInsideNewTlab = recordedEvents.filter {
            // Events whose name matches neither supported type are in neither list and are
            // dropped.
            it.eventType.name == FlightRecorderEventType.AllocationInNewTlab.eventName
        }

        val allocationsOutsideTlab = recordedEvents.filter {
            it.eventType.name == FlightRecorderEventType.AllocationOutsideTlab.eventName
        }

        // Process each type of event separately
        processSingleEventType(profileBuilder, allocationsInsideNewTlab)
        processSingleEventType(profileBuilder, allocationsOutsideTlab)
    }

    private fun processSingleEventType(profileBuilder: ProfileBuilder, events: List<RecordedEvent>) {
        val selectedEvents: List<RecordedEvent> = limitEventRate(events)

        // Counts the selected events before any scaling, including those later skipped for having
        // no stack trace.
        recordSamplingMetadata(profileBuilder.memoryProfileSamplingMetadata, selectedEvents)

        // To adjust for the fact that we only consider up to "maxEventsPerSecond" allocation events,
        // we take a simple (crude?) approach to scale up all allocated bytes and allocation counts
        // proportionally to how many of the events we dropped.
        // There are more sophisticated ways we could do this, but this seems like a reasonable start.
        val rateLimitingScalingFactor: Double = events.size.toDouble() / selectedEvents.size

        // Example: 10 events with 2 selected gives a rate factor of 5.0. The list is empty only
        // when events is empty, and then the loop does not run.
        selectedEvents.forEach { event: RecordedEvent ->
            // The 'objectClass' field from the event contains the JVM internal name of the allocated object type.
            // We translate it to the regular Java class name before storing it in the call graph.
            val objectType: String = EventProcessorHelper.translate(
                event.getClass("objectClass").name
            )
            val allocationSizeBytes: Long = event.getLong("allocationSize")
            val stackTrace: List<StackTraceElement> =
                event.stackTrace?.let { getFrames(it) } ?: emptyList()

            updateCallGraph(
                profileBuilder.callGraphBuilder,
                stackTrace,
                objectType,
                allocationSizeBytes,
                scalingFactor = scalingFactor(event) * rateLimitingScalingFactor
            )
        }
    }

    private fun limitEventRate(events: List<RecordedEvent>): List<RecordedEvent> {
        if (events.isEmpty()) {
            return emptyList()
        }

        // minBy and maxBy return null only for an empty list, which was excluded above, so
        // Duration.between gets non-null values.
        val firstEventStartTime = events.minBy { it.startTime }?.startTime
        val lastEventEndTime = events.maxBy { it.endTime }?.endTime
        // Only whole seconds count. Events spanning 3.7 s allow 3 * maxEventsPerSecond, and spans
        // under 1 s still allow maxEventsPerSecond.
        val captureDuration = Duration.between(firstEventStartTime, lastEventEndTime)

        // Note: We use "max(1, captureDuration.seconds)" to make sure that if captureDuration is small, we still
        // use maxEventsPerSecond as the limit of 1-sec aligned window, instead of getting a zero limit due to rounding.
        val maxNumEvents = max(1, captureDuration.seconds) * maxEventsPerSecond

        // Take events randomly (using shuffle) instead of arbitrarily deciding which ones will be considered.
        // Note: events cannot be empty because of the early return above, take(maxNumEvents) cannot return empty either.
        return events.shuffled().take(maxNumEvents.toInt())
    }

    /**
     * Capture two counters: number of bytes allocated, and allocation count.
     *
     * The object type (i.e. class name) is added to the beginning of the stack so the backend will be able
     * to aggregate the allocations of objects of a given type.
     */
    private fun updateCallGraph(
        callGraphBuilder: CallGraphBuilder,
        stackTrace: List<StackTraceElement>,
        objectType: String,
        allocationSizeBytes: Long,
        scalingFactor: Double
    ) {
        // The event is still counted in the unscaled sample metadata recorded earlier.
        if (stackTrace.isEmpty()) {
            // skip if stack trace is unavailable for the allocation event
            return
        }

        val noMethodNameAvailable = ""
        val noFileNameAvailable = ""
        val noLineNumAvailable = -1

        // The object type is used as the root of the stack trace produced that will be uploaded
        // to the back-end. This allows aggregating the allocations based on object type.
        val objectTypeFrame = StackTraceElement(
            objectType,
            noMethodNameAvailable,
            noFileNameAvailable,
            noLineNumAvailable
        )
        // The object type frame goes at index 0, followed by the event's frames in their original
        // order.
        val newStack = arrayOf(objectTypeFrame, *stackTrace.toTypedArray())

        // roundToInt clamps results beyond the Int range to Int.MIN_VALUE or Int.MAX_VALUE.
        // Example: 64 bytes * 256.0 * 5.0 = 81920.
        callGraphBuilder.capture(
            MemoryCounter.ALLOCATED_BYTES,
            (allocationSizeBytes * scalingFactor).roundToInt(),
            *newStack
        )
        // Each sampled allocation stands for scalingFactor allocations, rounded to the nearest
        // whole count.
        callGraphBuilder.capture(
            MemoryCounter.ALLOCATION_COUNT,
            (1 * scalingFactor).roundToInt(),
            *newStack
        )
    }

    private fun getFrames(recordedStackTrace: RecordedStackTrace): List<StackTraceElement> {
        val noFileNameAvailable = ""
        val noLineNumAvailable = -1
        return recordedStackTrace.frames.map {
            // "Unknown" stands in when the frame has no method or type, so no frame is dropped and
            // the stack depth is kept.
            val name = it.method?.type?.name ?: "Unknown"
            val method = it.method?.name ?: "Unknown"
            StackTraceElement(name, method, noFileNameAvailable, noLineNumAvailable)
        }
    }

    /**
     * Scaling factor applied to a single event: for AllocationInNewTlab events it is
     * `tlabSize / allocationSize`, for AllocationOutsideTlab events it is 1.
     */
    private fun scalingFactor(event: RecordedEvent): Double {
        // Only the two supported types reach this point, because doProcess filters by name first.
        return when (event.eventType.name) {
            FlightRecorderEventType.AllocationInNewTlab.eventName -> allocationInNewTlabScalingFactor(
                event.getLong("allocationSize"),
                event.getLong("tlabSize")
            )
            FlightRecorderEventType.AllocationOutsideTlab.eventName -> 1.0
            else -> throw UnsupportedOperationException("Unsupported event type: ${event.eventType.name}.")
        }
    }

    /**
     * Example: a 16384-byte TLAB and a 64-byte allocation give 256.0, so the allocation's bytes
     * scale back to 16384.
     */
    private fun allocationInNewTlabScalingFactor(
        allocationSizeBytes: Long,
        tlabSizeBytes: Long
    ): Double {
        // The weight of the event is equal to the size of the Tlab.
        return (tlabSizeBytes.toDouble() / allocationSizeBytes)
    }

    private fun recordSamplingMetadata(
        samplingMetadata: MemoryProfileSamplingMetadata,
        recordedEvents: List<RecordedEvent>
    ) {
        val numUnscaledSamples = recordedEvents.size

        // We're using the same set of (unscaled) events for recording the "unscaledSamples" metadata
        // of both allocated bytes and allocation counts.
        samplingMetadata.unscaledSamples.compute(MemoryCounter.ALLOCATED_BYTES.serializedName) { _, unscaledSamples ->
            (unscaledSamples ?: 0) + numUnscaledSamples
        }
        samplingMetadata.unscaledSamples.compute(MemoryCounter.ALLOCATION_COUNT.serializedName) { _, unscaledSamples ->
            (unscaledSamples ?: 0) + numUnscaledSamples
        }
    }
}
