package pririvik.software.amazon.codeguruprofilerjavaagent.flightrecorder

/**
 * The JFR events the memory profiler records; each is enabled, with a stack trace only where it is used.
 */
enum class FlightRecorderEventType(val eventName: String, val withStackTrace: Boolean) {
    /**
     * eventName must equal the JFR type name exactly, since processors filter on it.
     * withStackTrace becomes the text of the stackTrace setting.
     */
    AllocationInNewTlab("jdk.ObjectAllocationInNewTLAB", true),
    AllocationOutsideTlab("jdk.ObjectAllocationOutsideTLAB", true),
    ObjectCountAfterGC("jdk.ObjectCountAfterGC", false),
    GCHeapSummary("jdk.GCHeapSummary", false)
}
