/*
 * Read-only view of the two memory-profiling switches, each a nullable Boolean.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

interface MemoryProfilerParameters {
    Boolean getAllocationProfilingEnabled();

    Boolean getHeapSummaryEnabled();
}
