/*
 * Starts a real profiler against a temporary directory named by the profiling.service.dir system
 * property, then checks what the profiler leaves there. startProfiler sets the property before the
 * profiler is built and started, and clearServiceDir removes it after each test so it does not
 * leak into other tests. One test writes an agent configuration under us-east-1/busy-group, keeps
 * a thread busy in a named method for three seconds, and then searches the files under the group's
 * profiles directory for that method's name. The other test starts a group that has no directory
 * and waits for the profiler to stop by itself.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import pririvik.software.amazon.awssdk.regions.Region;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProfilerTest {
    @TempDir
    Path serviceDir;

    @AfterEach
    void clearServiceDir() {
        System.clearProperty("profiling.service.dir");
    }

    private Profiler startProfiler(String group) {
        System.setProperty("profiling.service.dir", serviceDir.toString());
        Profiler profiler = Profiler.builder().profilingGroupName(group)
                .awsRegionToReportTo(Region.of("us-east-1")).build();
        profiler.start();
        return profiler;
    }

    @Test
    void reportsProfilesHoldingTheBusyThreadsMethod() throws Exception {
        Path groupDir = Files.createDirectories(serviceDir.resolve("us-east-1/busy-group"));
        // Sampling every 10 ms during the 3000 ms busy loop allows for hundreds of samples, and
        // the 1000 ms reporting interval lets timed reports happen before stop adds the last one.
        Files.writeString(groupDir.resolve("agent-configuration.properties"),
                "SamplingIntervalInMilliseconds=10\nReportingIntervalInMilliseconds=1000\n");
        Profiler profiler = startProfiler("busy-group");
        try {
            busyMethodSeenByProfilerTest(3000);
            // This is checked right after the busy loop and before stop, while profiling should
            // still be active.
            assertTrue(profiler.isProfiling());
        } finally {
            profiler.stop();
        }
        assertFalse(profiler.isRunning());
        List<Path> profiles;
        try (Stream<Path> files = Files.list(groupDir.resolve("profiles"))) {
            profiles = files.collect(Collectors.toList());
        }
        // One report at the configured interval, one more on stop.
        assertTrue(profiles.size() >= 2, profiles.toString());
        boolean found = false;
        for (Path profile : profiles) {
            // ISO_8859_1 maps every byte to exactly one char and never fails, so the ASCII method
            // name can be found inside binary profile bytes.
            found |= new String(Files.readAllBytes(profile), StandardCharsets.ISO_8859_1)
                    .contains("busyMethodSeenByProfilerTest");
        }
        assertTrue(found);
    }

    /**
     * The method's name is the string the test searches for, so it must stay unique. Returning the
     * sum gives the loop a result that is used.
     */
    private static long busyMethodSeenByProfilerTest(long millis) {
        long end = System.currentTimeMillis() + millis;
        long sum = 0;
        while (System.currentTimeMillis() < end) {
            sum += Long.numberOfTrailingZeros(sum + end);
        }
        return sum;
    }

    @Test
    void stopsWhenTheProfilingGroupIsMissing() throws Exception {
        Profiler profiler = startProfiler("missing-group");
        try {
            assertTrue(profiler.isRunning());
            // Polls up to 50 times, 100 ms apart, for about five seconds in all, and leaves as
            // soon as the profiler has stopped on its own.
            for (int i = 0; i < 50 && profiler.isRunning(); i++) {
                Thread.sleep(100);
            }
            assertFalse(profiler.isRunning());
        } finally {
            profiler.stop();
        }
    }
}
