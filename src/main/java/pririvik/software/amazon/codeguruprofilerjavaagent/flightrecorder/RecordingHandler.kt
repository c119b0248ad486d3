package pririvik.software.amazon.codeguruprofilerjavaagent.flightrecorder

import java.nio.file.Files
import java.nio.file.Path
import jdk.jfr.Recording
import jdk.jfr.RecordingState
import jdk.jfr.consumer.RecordedEvent
import jdk.jfr.consumer.RecordingFile

/**
 * Runs JFR recordings of the given events and reads their events back through a dump file.
 */
class RecordingHandler(private val eventSettings: List<FlightRecorderEventType>) {

    // Throws IOException when no temporary directory can be made.
    private val dumpFile: Path = Files.createTempDirectory("memory-profiler").also { it.toFile().deleteOnExit() }
        .resolve("recording.jfr")

    /**
     * Null when no recording is open. Every read or change of it goes through a synchronized
     * method.
     */
    private var recording: Recording? = null

    /**
     * Null until the first dump; it keeps its value after the recording is closed.
     */
    private var latestRecordingFileSizeBytes: Long? = null

    // A stopped recording cannot start again, so each call makes a new one.
    @Synchronized
    fun startRecording() {
        // The previous recording is closed first so its resources are released before it is
        // replaced.
        recording?.close()
        recording = Recording().apply {
            eventSettings.forEach {
                enable(it.eventName).with("stackTrace", it.withStackTrace.toString())
            }
            start()
        }
    }

    @Synchronized
    fun stopRecording(closeResources: Boolean) {
        val current = recording ?: return
        // Recording.stop throws on a recording that is not running, so it is only called while
        // running.
        if (current.state == RecordingState.RUNNING) {
            current.stop()
        }
        // Closing deletes the recording's data files; the dump file is already gone after each read.
        if (closeResources) {
            current.close()
            recording = null
        }
    }

    fun getLatestRecordingFileSizeBytes(): Long? = latestRecordingFileSizeBytes

    @Synchronized
    fun isRecording(): Boolean = recording?.state == RecordingState.RUNNING

    // Reads the events of the stopped recording, then closes it.
    @Synchronized
    fun processRecordedEvents(): List<RecordedEvent> {
        // The field is cleared before the dump. A failed dump or read therefore still leaves no
        // recording open, because finally closes it.
        val current = recording ?: return emptyList()
        recording = null
        try {
            current.dump(dumpFile)
            // The size is set before parsing, so it is kept even if reading the events fails.
            latestRecordingFileSizeBytes = Files.size(dumpFile)
            return RecordingFile.readAllEvents(dumpFile)
        } finally {
            current.close()
            // The file is removed after every read so the next dump never holds old events.
            Files.deleteIfExists(dumpFile)
        }
    }
}
