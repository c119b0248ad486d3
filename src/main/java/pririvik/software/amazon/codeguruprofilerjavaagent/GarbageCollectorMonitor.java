package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.AttributeNotFoundException;
import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

/**
 * Utility class to keep track of garbage collection stats over time.
 */
class GarbageCollectorMonitor {
    private static final Logger LOG = Logger.getLogger(Profiler.class.getName());

    private Date lastRunDate;
    private final List<GCType> gcTypes = new ArrayList<>();
    private final MBeanServerConnection server;
    private final int availableProcessors;
    private final ErrorsMetadata errorsMetadata;

    /**
     * One entry per GC MBean; prevGCStat holds the last reading, so each poll reports only the
     * growth since then.
     */
    private static class GCType {
        private final ObjectName jmxName;
        private final String label;
        private GCStat prevGCStat;

        public GCType(ObjectName name) {
            this.jmxName = name;
            // Spaces become underscores, e.g. "G1 Young Generation" gives "G1_Young_Generation".
            this.label = name.getKeyProperty("name").replace(' ', '_');
        }
    }

    private static class GCStat {
        private long time;
        private int numGCThreads;
    }

    public static class GCTimeSpent {
        private final String label;
        private final float fractionOfTime;
        private final int numGCThreads;

        /**
         * Fraction is GC time over elapsed time, e.g. 50 ms of GC in a 1000 ms interval gives
         * 0.05; an elapsed time of zero or less gives 0.
         */
        GCTimeSpent(String label, long gcTimeMills, long overallTimeMillis, int threads) {
            if (label == null || label.isEmpty()) {
                this.label = "Unknown";
            } else {
                this.label = label;
            }

            this.fractionOfTime = overallTimeMillis > 0 ? ((float)gcTimeMills / overallTimeMillis) : 0;
            this.numGCThreads = threads;
        }

        public String getLabel() {
            return label;
        }

        public float getFractionOfTime() {
            return fractionOfTime;
        }

        public int getNumGCThreads() {
            return numGCThreads;
        }

        public String toString() {
            final int percent = 100;
            // A fraction of 0.05 prints as "5.0%".
            return label + " at " + (percent * fractionOfTime) + "% on " + numGCThreads + " threads";
        }
    }

    /**
     * Create a new instance.
     *
     * Fetches the known GC type names from JMX.
     */
    public GarbageCollectorMonitor(ErrorsMetadata errorsMetadata) {
        this.lastRunDate = new Date();
        this.availableProcessors = Runtime.getRuntime().availableProcessors();
        this.server = ManagementFactory.getPlatformMBeanServer();
        this.errorsMetadata = errorsMetadata;

        try {
            // The wildcard matches every registered collector. If the query fails, the list stays
            // empty and every poll returns an empty list.
            for (ObjectName jmxName : server.queryNames(new ObjectName("java.lang:type=GarbageCollector,*"), null)) {
                gcTypes.add(new GCType(jmxName));
            }
        } catch (JMException | IOException e) {
            this.errorsMetadata.recordGc(LOG, Level.INFO, "Failed to connect to GarbageCollector MBeans", e);
        }

        // Take the baseline so later calls report the time since the previous call
        pollAndReportDiff();
    }

    /**
     * Query the set-point for the time since the last time this method was called.
     *
     * @return list of GC Time Spent
     */
    public List<GCTimeSpent> pollAndReportDiff() {
        List<GCTimeSpent> result = new ArrayList<>();

        // There might be a problem connecting to the Mbean server
        if (gcTypes != null && server != null) {
            final Date runDate = new Date();
            // Wall-clock difference, so a clock adjustment can make it zero or negative, which
            // yields a fraction of 0.
            final long millisSinceLastRun = runDate.getTime() - lastRunDate.getTime();

            try {
                // For each GC type, query the MBean to determine the number of millis spent on this GC type
                for (GCType gcType : gcTypes) {
                    final GCStat current = getStats(gcType);
                    if (null != gcType.prevGCStat) {
                        // we only report if prevGCStat is not null, this is that edge case
                        final long millisUsed = current.time - gcType.prevGCStat.time;
                        result.add(new GCTimeSpent(gcType.label, millisUsed, millisSinceLastRun, current.numGCThreads));
                    }
                    // Stored even on the first reading, so that it becomes the baseline for the
                    // next poll.
                    gcType.prevGCStat = current;
                }
            } catch (IOException | JMException e) {
                this.errorsMetadata.recordGc(LOG, Level.INFO, "Failed to gather GC stats", e);
            }

            // Advances even when the poll failed, so the next interval starts from this poll.
            this.lastRunDate = runDate;
        }

        return result;
    }

    private GCStat getStats(GCType gcType) throws JMException, IOException {
        final GCStat result = new GCStat();
        // CollectionTime is cumulative milliseconds since JVM start, so subtracting two readings
        // gives the GC time between them.
        result.time = (long) server.getAttribute(gcType.jmxName, "CollectionTime");

        // Attempt to determine the number of GC threads from JMX
        result.numGCThreads = 1;
        try {
            // LastGcInfo is null until the collector has run once, and then the default of 1
            // thread stays.
            CompositeData data = (CompositeData) server.getAttribute(gcType.jmxName, "LastGcInfo");
            if (data != null) {
                final int threadsConfigured = (int)data.get("GcThreadCount");
                // Capped at the processor count, e.g. 8 configured threads on 4 processors gives
                // 4.
                result.numGCThreads = Math.min(threadsConfigured, availableProcessors);
            }
        } catch (AttributeNotFoundException e) {
            // GC thread count is not available; keep the default and record the error
            this.errorsMetadata.incrementGc();
        }

        return result;
    }

    /**
     * Returns the labels of all known GC types.
     *
     * @return set of all labels
     */
    protected Set<String> getAllKnownLabels() {
        // Built from the names found at construction, so it is empty if the MBean query failed.
        Set<String> results =  new HashSet<>();
        for (GCType gcType : gcTypes) {
            results.add(gcType.label);
        }

        return results;
    }
}
