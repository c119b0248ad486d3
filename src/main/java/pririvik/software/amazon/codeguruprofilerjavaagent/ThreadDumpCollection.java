package pririvik.software.amazon.codeguruprofilerjavaagent;

import java.lang.management.ThreadInfo;

/**
 * The stack dumps of all live threads taken at one moment.
 */
public class ThreadDumpCollection {
    private final ThreadInfo[] threadInfos;

    /**
     * Keeps the given array itself, so later changes to it show through getThreadInfos.
     */
    ThreadDumpCollection(ThreadInfo[] threadInfos) {
        this.threadInfos = threadInfos;
    }

    ThreadInfo[] getThreadInfos() {
        return threadInfos;
    }
}
