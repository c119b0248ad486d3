/*
 * Drives a ProfilingCommandWithPause by hand through resume, pause and resume, using a fixed
 * Lambda context and environment against an empty temporary service directory. command() wires the
 * merger, the parameters and the final parameters around one shared ErrorsMetadata, with 20 ms
 * sampling and a chosen compute platform. await() polls a condition. The first test checks three
 * things: sampling halts while paused, a report taken during the pause does not make the pause
 * count twice, and the active duration excludes the pause. The second test checks that with the
 * default platform the command stops by itself before taking any sample.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import pririvik.com.amazonaws.services.lambda.runtime.Context;
import pririvik.software.amazon.awssdk.regions.Region;
import pririvik.software.amazon.awssdk.services.codeguruprofiler.model.ComputePlatform;
import pririvik.software.amazon.codeguruprofilerjavaagent.configuration.ProfilerParametersMerger;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProfilingCommandWithPauseTest {
    /**
     * The Lambda context handed to every resume: a function ARN, 512 MB, a request id and 60 s of
     * remaining time.
     */
    private static final Context CONTEXT = new Context() {
        public String getInvokedFunctionArn() { return "arn:aws:lambda:us-east-1:123456789012:function:f"; }
        public int getMemoryLimitInMB() { return 512; }
        public String getAwsRequestId() { return "request-1"; }
        public int getRemainingTimeInMillis() { return 60000; }
    };
    /**
     * Returns "512" for the memory size variable and a Java runtime name for every other variable,
     * AWS_EXECUTION_ENV included.
     */
    private static final EnvironmentReader LAMBDA_ENVIRONMENT = new EnvironmentReader() {
        @Override
        public String get(String name) {
            return name.equals("AWS_LAMBDA_FUNCTION_MEMORY_SIZE") ? "512" : "AWS_Lambda_java17";
        }
    };

    @TempDir
    Path serviceDir;

    @BeforeEach
    void emptyService() {
        // No profiling group exists; the Lambda command ignores that.
        System.setProperty("profiling.service.dir", serviceDir.toString());
    }

    @AfterEach
    void clearServiceDir() {
        System.clearProperty("profiling.service.dir");
    }

    /**
     * The compute platform string is the only thing that differs between the two tests: AWS_LAMBDA
     * in one and DEFAULT in the other.
     */
    private static ProfilingCommandWithPause command(String computePlatform) {
        ErrorsMetadata errorsMetadata = new ErrorsMetadata();
        // With a 20 ms interval, three samples need only about 60 ms, well inside await's
        // five-second window.
        ProfilerParameters parameters = ProfilerParameters.builder()
                .profilingGroupName("lambda-group").samplingInterval(Duration.ofMillis(20)).build();
        ProfilerFinalParameters finalParameters = ProfilerFinalParameters.builder()
                .errorsMetadata(errorsMetadata)
                .codeGuruClientBuilder(CodeGuruProfilerSDKClientProvider.builder().profilingGroupName("lambda-group")
                        .awsRegion(Region.of("us-east-1")).errorsMetadata(errorsMetadata))
                .computePlatform(computePlatform).context(CONTEXT).environmentReader(LAMBDA_ENVIRONMENT)
                .build();
        return new ProfilingCommandWithPause(new ProfilerParametersMerger(parameters, errorsMetadata),
                parameters, finalParameters);
    }

    /**
     * Checks up to 100 times, 50 ms apart, for about five seconds. The final assert fails the test
     * if the condition never became true.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void samplesOnlyWhileResumedAndExcludesPausesFromTheActiveDuration() throws Exception {
        ProfilingCommandWithPause command = command(ComputePlatform.AWS_LAMBDA.toString());
        Instant start = Instant.now();
        try {
            command.resumeProfiling(CONTEXT);
            await(() -> command.getNumberOfTimesSampled() >= 3);
            command.pauseProfiling();
            Instant pausedAfter = Instant.now();
            // A sample already running when the pause came may still finish.
            Thread.sleep(100);
            // The baseline is read after the grace sleep, so a sample that was already in flight
            // cannot be mistaken for sampling during the pause.
            long sampled = command.getNumberOfTimesSampled();
            // 500 ms is 25 sampling intervals of 20 ms, so any sampling during the pause would
            // change the count.
            Thread.sleep(500);
            assertTrue(command.isSamplingPaused());
            assertEquals(sampled, command.getNumberOfTimesSampled());
            // As a report taken while paused does; the resume must not count this pause again.
            command.getActiveDurationSinceLastReport(Instant.now());
            Instant resumedBefore = Instant.now();
            command.resumeProfiling(CONTEXT);
            // A count above the pre-pause baseline shows that sampling started again after the
            // resume.
            await(() -> command.getNumberOfTimesSampled() > sampled);

            Instant now = Instant.now();
            Duration active = command.getActiveDurationSinceLastReport(now);
            Duration pause = Duration.between(pausedAfter, resumedBefore);
            // pausedAfter falls after the pause began, and resumedBefore before it ended, so the
            // measured pause is no longer than the real one. That makes elapsed time minus the
            // measured pause an upper bound. For example, 1.0 s elapsed with 0.6 s measured paused
            // allows at most 0.4 s active.
            assertTrue(active.compareTo(Duration.between(start, now).minus(pause)) <= 0, active + " " + pause);
            // If the pause were subtracted twice, once by the report taken while paused and again
            // on resume, the active duration could fall below zero.
            assertFalse(active.isNegative(), active + " " + pause);
            assertTrue(command.isProfiling());
        } finally {
            command.stopProfiling();
        }
    }

    @Test
    void stopsWhenNotRunningOnLambda() throws Exception {
        ProfilingCommandWithPause command = command(ComputePlatform.DEFAULT.toString());
        try {
            command.resumeProfiling(CONTEXT);
            assertTrue(command.isProfiling());
            // The command was running right after resume, and on the default platform it must end
            // by itself within await's window.
            await(() -> !command.isProfiling());
            assertEquals(0, command.getNumberOfTimesSampled());
        } finally {
            command.stopProfiling();
        }
    }
}
