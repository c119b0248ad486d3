package pririvik.software.amazon.codeguruprofilerjavaagent;

/**
 * Implementations capture stack dumps of every live thread for sampling.
 */
public interface ThreadSupport {
    /**
     * Dump the stack of all threads
     *
     * @return A ThreadDumpCollection with a list of ThreadDump objects that hold all threads.
     */
    ThreadDumpCollection dumpAllStackTraces();

    /**
     * Dump up to {@code profilerMaxStackDepth} frames of the call stack of all threads.
     *
     * @return A ThreadDumpCollection with a list of ThreadDump objects that hold all threads.
     */
    ThreadDumpCollection dumpAllStackTraces(int profilerMaxStackDepth);

}
