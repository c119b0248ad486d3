/*
 * Runs Lambda handlers against a temporary service directory with a fake environment and a fixed
 * Context, then waits for a profile to appear there. setUp points the "profiling.service.dir"
 * property at the directory and writes an agent configuration with 50 ms sampling and 500 ms
 * reporting for the test's region and group. It also installs an environment reader over a map
 * that the tests can change. Both invocation paths must let a failing request's exception through
 * and still go on to produce a profile containing the busy frame. The last test checks how the
 * group name, region and switches are derived from the environment.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.com.amazonaws.services.lambda.runtime.Context;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class LambdaProfilingTest {
    private static final String REGION = "eu-west-1";
    private static final String GROUP = "lambda-test";
    private static final Context CONTEXT = new Context() {
        // The region in this ARN matches REGION, the region the test configures.
        public String getInvokedFunctionArn() { return "arn:aws:lambda:eu-west-1:123456789012:function:f"; }
        public int getMemoryLimitInMB() { return 512; }
        public String getAwsRequestId() { return "request-1"; }
        public int getRemainingTimeInMillis() { return 30000; }
    };

    @TempDir
    Path serviceDir;
    /**
     * Read on every lookup through the reader installed in setUp, so later puts and clears take
     * effect at once.
     */
    private final Map<String, String> env = new HashMap<>();

    @BeforeEach
    void setUp() throws Exception {
        System.setProperty("profiling.service.dir", serviceDir.toString());
        // Written under region/group, the same directory in which posted looks for a profiles
        // folder.
        Files.writeString(Files.createDirectories(serviceDir.resolve(REGION).resolve(GROUP))
                        .resolve("agent-configuration.properties"),
                "SamplingIntervalInMilliseconds=50\nReportingIntervalInMilliseconds=500\n");
        env.put("AWS_CODEGURU_PROFILER_GROUP_NAME", GROUP);
        env.put("AWS_REGION", REGION);
        env.put("AWS_LAMBDA_FUNCTION_MEMORY_SIZE", "512");
        env.put("AWS_EXECUTION_ENV", "AWS_Lambda_java17");
        LambdaProfilerUtils.setEnv(new EnvironmentReader() {
            @Override
            public String get(String name) {
                return env.get(name);
            }
        });
    }

    @AfterEach
    void tearDown() {
        LambdaProfiler.reset();
        // Clears the property set in setUp so it does not reach other tests.
        System.clearProperty("profiling.service.dir");
    }

    static class Handler extends RequestHandlerWithProfiling<String, String> {
        @Override
        public String requestHandler(String input, Context context) {
            return busy(input);
        }

        /**
         * Exposes the profiler for CONTEXT so a test can check its pause state and stop it.
         */
        static ProfilerWithPause profiler() {
            return getProfiler(CONTEXT);
        }
    }

    /**
     * "fail" throws at once; any other input spins the CPU for 200 ms (200,000,000 ns) so that
     * samples catch this frame, then returns the input with "!".
     */
    private static String busy(String input) {
        if (input.equals("fail")) {
            throw new IllegalStateException(input);
        }
        long end = System.nanoTime() + 200_000_000L;
        double x = 0;
        while (System.nanoTime() < end) {
            x += Math.sqrt(x + 1);
        }
        return input + "!";
    }

    @Test
    void requestHandlerWithProfilingPostsProfiles() throws Exception {
        Handler handler = new Handler();
        ProfilerWithPause profiler = Handler.profiler();
        try {
            // The handler must pass the request's exception on to the caller.
            assertThrows(IllegalStateException.class, () -> handler.handleRequest("fail", CONTEXT));
            // After a request that threw, the profiler must report sampling as paused.
            assertTrue(profiler.isSamplingPaused());
            invokeUntilPosted(input -> handler.handleRequest(input, CONTEXT));
        } finally {
            // Stopped in finally so the stop happens even when an assertion fails.
            profiler.stop();
        }
    }

    @Test
    void lambdaProfilerPostsProfiles() throws Exception {
        BiFunction<String, Context, String> function = (input, context) -> busy(input);
        // The exception from the wrapped function must reach the caller with its type unchanged.
        assertThrows(IllegalStateException.class, () -> LambdaProfiler.profile("fail", CONTEXT, function));
        invokeUntilPosted(input -> LambdaProfiler.profile(input, CONTEXT, function));
    }

    private void invokeUntilPosted(Function<String, String> function) throws Exception {
        // Stops as soon as a profile file exists, after at most 40 calls of about 200 ms each,
        // which is roughly eight seconds of work; each call must return its input with "!".
        for (int i = 0; i < 40 && posted().isEmpty(); i++) {
            assertEquals("in" + i + "!", function.apply("in" + i));
        }
        // orElseThrow fails the test when no profile appeared within those calls.
        byte[] profile = Files.readAllBytes(posted().orElseThrow());
        // Only the first byte is checked against 0xE0, and the raw bytes must contain the busy
        // frame's text.
        assertEquals(0xE0, profile[0] & 0xFF);
        assertTrue(new String(profile, StandardCharsets.ISO_8859_1).contains("LambdaProfilingTest.busy"));
    }

    private Optional<Path> posted() throws Exception {
        // The profiles folder may not exist before the first post, so its absence counts as
        // nothing posted.
        Path profiles = serviceDir.resolve(REGION).resolve(GROUP).resolve("profiles");
        if (!Files.isDirectory(profiles)) {
            return Optional.empty();
        }
        try (Stream<Path> files = Files.list(profiles)) {
            // Any file at all counts as a posted profile.
            return files.findFirst();
        }
    }

    @Test
    void groupNameAndRegionComeFromArnVariablesOrDefaults() {
        // With only a function name and AWS_REGION set, the group name is "aws-lambda-" plus the
        // function name, the region comes from AWS_REGION, profiling is on and the heap summary is
        // off.
        env.clear();
        env.put("AWS_LAMBDA_FUNCTION_NAME", "fn");
        env.put("AWS_REGION", "us-west-2");
        assertEquals("aws-lambda-fn", LambdaProfilerUtils.getProfilingGroupName());
        assertEquals("us-west-2", LambdaProfilerUtils.getProfilingGroupRegion());
        assertTrue(LambdaProfilerUtils.isProfilerEnabled());
        assertFalse(LambdaProfilerUtils.isHeapSummaryEnabled());

        env.put("AWS_CODEGURU_PROFILER_GROUP_NAME", "named");
        env.put("AWS_CODEGURU_PROFILER_TARGET_REGION", "eu-central-1");
        env.put("AWS_CODEGURU_PROFILER_ENABLED", "false");
        // A full profiling-group ARN wins over the explicit name and target region, so group
        // "fromArn" and region "ap-south-1" are taken from it; the enabled flag "false" turns
        // profiling off.
        env.put("AWS_CODEGURU_PROFILER_GROUP_ARN", "arn:aws:codeguru-profiler:ap-south-1:1:profilingGroup/fromArn");
        assertEquals("fromArn", LambdaProfilerUtils.getProfilingGroupName());
        assertEquals("ap-south-1", LambdaProfilerUtils.getProfilingGroupRegion());
        assertFalse(LambdaProfilerUtils.isProfilerEnabled());

        // An ARN with no region or resource part is passed over, so the explicit name and target
        // region apply again.
        env.put("AWS_CODEGURU_PROFILER_GROUP_ARN", "arn:aws:codeguru-profiler");
        assertEquals("named", LambdaProfilerUtils.getProfilingGroupName());
        assertEquals("eu-central-1", LambdaProfilerUtils.getProfilingGroupRegion());
    }
}
