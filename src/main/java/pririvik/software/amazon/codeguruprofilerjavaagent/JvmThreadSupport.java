/*
 * Takes dumps of every thread in this JVM from the platform ThreadMXBean. Locked monitors and
 * synchronizers are not requested, so only states and stack frames come back.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * Dumps the threads of this JVM through its ThreadMXBean, without lock information.
 */
class JvmThreadSupport implements ThreadSupport {
    private final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

    @Override
    public ThreadDumpCollection dumpAllStackTraces() {
        // Integer.MAX_VALUE as the depth asks for every frame of each stack.
        return dumpAllStackTraces(Integer.MAX_VALUE);
    }

    @Override
    public ThreadDumpCollection dumpAllStackTraces(int profilerMaxStackDepth) {
        return new ThreadDumpCollection(threadMXBean.dumpAllThreads(false, false, profilerMaxStackDepth));
    }
}
