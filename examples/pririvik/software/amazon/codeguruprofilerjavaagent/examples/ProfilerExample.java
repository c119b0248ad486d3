package pririvik.software.amazon.codeguruprofilerjavaagent.examples;

import pririvik.software.amazon.awssdk.regions.Region;
import pririvik.software.amazon.codeguruprofilerjavaagent.Profiler;

import java.io.File;
import java.util.Arrays;

/**
 * Profiles a few seconds of CPU work and prints where the stand-in profiling service stored the
 * profiles. Arguments: [profiling group name] [seconds of work]. The group folder
 * {@code <profiling.service.dir>/us-east-1/<group>/} must exist; a short ReportingIntervalInMilliseconds
 * in its agent-configuration.properties gives more than the one profile posted on stop.
 */
public class ProfilerExample {

    public static void main(String[] args) {
        String group = args.length > 0 ? args[0] : "example-group";
        // Long.parseLong throws NumberFormatException on a non-numeric second argument.
        long seconds = args.length > 1 ? Long.parseLong(args[1]) : 5;
        Profiler profiler = Profiler.builder()
                .profilingGroupName(group)
                .awsRegionToReportTo(Region.of("us-east-1"))
                .build();
        profiler.start();
        try {
            System.out.println("Working for " + seconds + " s, result " + work(seconds));
        } finally {
            // In finally so the profiler stops, and posts its last profile, even when work throws.
            profiler.stop();
        }
        String serviceDir = System.getProperty("profiling.service.dir",
                System.getProperty("java.io.tmpdir") + "/profiling-service");
        File profiles = new File(serviceDir, "us-east-1/" + group + "/profiles");
        // File.list returns null when the folder is missing or unreadable, hence the null check.
        String[] names = profiles.list();
        System.out.println("Profiles in " + profiles + ":");
        if (names != null) {
            // Sorted so the listing does not depend on the file system's order.
            Arrays.sort(names);
            for (String name : names) {
                System.out.println("  " + name);
            }
        }
    }

    private static long work(long seconds) {
        // Deadline in nanoseconds: 5 s gives now + 5_000_000_000.
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        long sum = 0;
        while (System.nanoTime() < end) {
            for (int i = 1; i < 100_000; i++) {
                // For example, i = 8 adds 3 * 2 = 6.
                sum += Long.numberOfTrailingZeros(i) * (long) Math.sqrt(i);
            }
        }
        return sum;
    }
}
