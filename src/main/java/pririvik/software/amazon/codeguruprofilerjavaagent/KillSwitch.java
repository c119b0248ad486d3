package pririvik.software.amazon.codeguruprofilerjavaagent;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Profiling is to be turned off while the file exists; the disk check runs at most once per
 * interval unless forced.
 */
class KillSwitch {
    private static final Logger LOG = Logger.getLogger(KillSwitch.class.getName());
    private static final String KILLSWITCH_FILEPATH = "/var/tmp/killProfiler";

    /**
     * Time in nano-seconds on when the killswitch was last checked.
     */
    private long lastKillSwitchCheck = System.nanoTime();
    private boolean lastValue = false;

    /**
     * Period in nano-seconds at which to check for the existence of the killswitch.
     */
    private static final long KILLSWITCH_CHECK_INTERVAL_NANO = TimeUnit.SECONDS.toNanos(60);

    /**
     * Check for the presence of the agent kill-switch.
     *
     * @return true if profiling should be turned off, false otherwise
     */
    boolean isKillSwitchOn(boolean forceCheck) {
        // Comparing a nanoTime difference stays correct across wrap-around. Until 60 s after
        // construction an unforced call returns false without checking.
        long timeSinceLastCheck = System.nanoTime() - lastKillSwitchCheck;
        if (forceCheck || timeSinceLastCheck >= KILLSWITCH_CHECK_INTERVAL_NANO) {
            // Only periodically check for the killswitch
            this.lastKillSwitchCheck = System.nanoTime();
            if (new File(KILLSWITCH_FILEPATH).exists()) {
                LOG.info("Found kill-switch file at " + KILLSWITCH_FILEPATH + ", attempting to terminate Profiler." );
                this.lastValue = true;
            } else {
                LOG.fine("Did not find kill-switch file at " + KILLSWITCH_FILEPATH + ", continuing Profiler as normal." );
                this.lastValue = false;
            }
        }
        return lastValue;
    }
}
