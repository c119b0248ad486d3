package pririvik.software.amazon.codeguruprofilerjavaagent.profile;

/**
 * Further counters of the call graph. Declaration order fixes the encodings in StateEncodings.
 */
public enum CustomCounter {
    /**
     * Inserting or reordering constants changes the encodings of every later constant.
     */
    EXPERIMENTAL_ALLOCATED_BYTES,
    EXPERIMENTAL_ALLOCATION_COUNT,
    ASYNC_PROFILER_SLEEPING,
    ASYNC_PROFILER_RUNNING,
    DEADLOCKED,
    ASYNC_PROFILER_DEFAULT,
    ASYNC_PROFILER_BLOCKED,
    ASYNC_PROFILER_NATIVE_MEM_COUNT,
    ASYNC_PROFILER_NATIVE_MEM_BYTES
}
