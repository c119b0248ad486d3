package pririvik.software.amazon.codeguruprofilerjavaagent.flightrecorder

import pririvik.software.amazon.codeguruprofilerjavaagent.profile.ProfileBuilder
import java.util.logging.Level
import jdk.jfr.consumer.RecordedEvent

/**
 * Turns the recorded events of its supported types into profile data.
 */
abstract class EventProcessor {

    /**
     * Only events whose type name equals one of these event names reach doProcess.
     */
    abstract fun getSupportedEvents(): List<FlightRecorderEventType>

    abstract fun log(level: Level, msg: String)

    protected abstract fun doProcess(profileBuilder: ProfileBuilder, recordedEvents: List<RecordedEvent>)

    fun process(profileBuilder: ProfileBuilder, recordedEvents: List<RecordedEvent>) {
        val supportedEventNames = getSupportedEvents().map { it.eventName }
        // A failure loses this processor's data for the profile but never fails the caller.
        try {
            // doProcess still runs with an empty list when no event matches.
            doProcess(profileBuilder, recordedEvents.filter { it.eventType.name in supportedEventNames })
        } catch (e: Exception) {
            // Only Exception is caught; an Error still reaches the caller.
            log(Level.INFO, "Failed to process recorded events: $e")
        }
    }
}
