package pririvik.software.amazon.codeguruprofilerjavaagent.profile

/**
 * Number of memory samples taken before scaling, by memory counter name.
 */
class MemoryProfileSamplingMetadata {
    /**
     * Written only when non-empty, as one int field per entry.
     */
    val unscaledSamples: MutableMap<String, Int> = HashMap()
}
