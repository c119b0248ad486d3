/*
 * Wraps an optional JDK Flight Recorder recording handler so that memory recordings can be
 * started, stopped and flushed, with the recorded events passed to each event processor. By
 * default, the factory returns null in four cases: profiling is disabled, there are no processors,
 * the recorder is unavailable, or setup throws IOException. Every instance method goes through
 * that nullable handler, so without one they do nothing, return null or report not recording.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.flightrecorder

import kotlin.text.Regex
import kotlin.jvm.JvmOverloads
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.ProfileBuilder

import java.io.IOException
import java.util.logging.Level
import java.util.logging.Logger

import jdk.jfr.FlightRecorder
import jdk.jfr.Recording

class MemoryProfiler @JvmOverloads constructor(
    private val enabled: Boolean,
    private val eventProcessors: List<EventProcessor>,
    private val recordingHandlerFactory: () -> RecordingHandler? =
        {
            createRecordingHandler(enabled, eventProcessors)
        }
) {

    // Built on first use, so the factory runs only when a method first touches the handler; a null
    // result is cached like any other value.
    private val recordingHandler: RecordingHandler? by lazy (recordingHandlerFactory)

    companion object {
        // Maps collector names to a collector family; a name missing here becomes "Unknown" in
        // checkIfGcIsSupported, which is never in SUPPORTED_GCS.
        val GC_TYPES = mapOf(
            "G1_Old_Generation" to "G1",
            "G1_Young_Generation" to "G1",
            "PS_MarkSweep" to "PS",
            "PS_Scavenge" to "PS",
            "MarkSweepCompact" to "Serial",
            "Copy" to "Serial",
            "ConcurrentMarkSweep" to "CMS",
            "ParNew" to "Parallel",
            "Shenandoah_Cycles" to "Shenandoah",
            "Shenandoah_Pauses" to "Shenandoah",
            "ZGC" to "ZGC"
        )

        val SUPPORTED_GCS = setOf(
            "G1", "PS", "Serial", "CMS", "Parallel"
        )

        val logger = Logger.getLogger(MemoryProfiler::class.java.name)

        // Starts, stops and closes an empty recording, only when the recorder is available, and
        // swallows any exception it throws.
        fun warmup() {
            if (isFlightRecorderAvailable()) {
                try {
                    Recording().run {
                        start()
                        stop()
                        close()
                    }
                } catch (ignored: Exception) {}
            }
        }

        internal fun createRecordingHandler(enabled: Boolean, eventProcessors: List<EventProcessor>): RecordingHandler? {
            return if (enabled && eventProcessors.isNotEmpty()) {
                if (isFlightRecorderAvailable()) {
                    try {
                        // The event settings are the supported events of all processors
                        // concatenated in list order, duplicates kept.
                        RecordingHandler(
                            eventSettings = eventProcessors.flatMap { it.getSupportedEvents() }
                        )
                    } catch (e: IOException) {
                        logger.log(Level.INFO, "Memory profiler initialization failed. Reason: $e.")
                        logger.log(Level.FINE, "Memory profiler initialization failed. Full details:", e)
                        null
                    }
                } else {
                    // The regex removes each newline and the indentation after it, so the
                    // multi-line message is logged as one line.
                    logger.log(Level.INFO) {
                        """
                    Cannot use memory profiling features because JDK Flight Recorder is not available on this JVM. 
                    Known supported JDK versions are: OpenJDK 8u265+, any version of OpenJDK 11+. 
                    This JVM: ${jvmVersion()}.
                    """.replace(Regex("\n\\s*"), "")
                    }
                    null
                }
            } else {
                null
            }
        }

        // The class lookup comes first so that, through the short-circuit &&,
        // FlightRecorder.isAvailable is only reached when the class exists on this JVM.
        fun isFlightRecorderAvailable() = try {
            Class.forName("jdk.jfr.FlightRecorder")
            true
        } catch (e: ClassNotFoundException) {
            false
        } && FlightRecorder.isAvailable()

        private fun jvmVersion(): String =
            "${System.getProperty("java.runtime.name")} (${System.getProperty("java.runtime.version")})"

        fun checkIfGcIsSupported(gcTypes: Set<String>) {
            for (gc in gcTypes) {
                // For example, "ZGC" maps to "ZGC", which is not in SUPPORTED_GCS, so the warning
                // is logged.
                val gcName = GC_TYPES.getOrDefault(gc, "Unknown")
                if (!SUPPORTED_GCS.contains(gcName)) {
                    logger.log(
                        Level.INFO,
                        "Heap summary is enabled but garbage collector $gcName is unsupported by this agent." +
                                " Profiling will work but heap summary may not be available." +
                                " Supported types: ${SUPPORTED_GCS.joinToString(", ")}"
                    )
                    // Logs at most one warning, for the first unsupported collector in the set's
                    // iteration order.
                    break
                }
            }
        }
    }

    fun startRecording() {
        recordingHandler?.startRecording()
    }

    fun stopRecording() {
        // Closes resources, unlike the stop done in flush.
        recordingHandler?.stopRecording(closeResources = true)
    }

    fun notImplementedPause() {
    }

    fun notImplementedResume() {
    }

    fun getLatestFlightRecordingFileSizeBytes(): Long? = recordingHandler?.getLatestRecordingFileSizeBytes()

    fun isRecording(): Boolean = recordingHandler?.isRecording() == true

    fun flush(profileBuilder: ProfileBuilder) {
        // Stops without closing resources so the recorded events can still be read on the next
        // line.
        recordingHandler?.stopRecording(closeResources = false)

        val recordedEvents = recordingHandler?.processRecordedEvents() ?: emptyList()
        // Every processor receives the same event list, which is empty when there is no handler.
        eventProcessors.forEach { it.process(profileBuilder, recordedEvents) }
    }
}
