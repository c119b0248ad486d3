package pririvik.software.amazon.codeguruprofilerjavaagent.examples;

import pririvik.com.amazonaws.services.lambda.runtime.Context;
import pririvik.software.amazon.codeguruprofilerjavaagent.RequestHandlerWithProfiling;

import java.util.UUID;

/**
 * Plays the Lambda host: invokes a profiled function a few times in this JVM. The environment
 * variables a host sets (AWS_REGION, AWS_LAMBDA_FUNCTION_MEMORY_SIZE, AWS_EXECUTION_ENV) and the
 * profiler's (AWS_CODEGURU_PROFILER_GROUP_NAME, ...) are given on the command line.
 */
public class LambdaExample {

    private static final String FUNCTION_ARN = "arn:aws:lambda:us-east-1:123456789012:function:prime-counter";

    /**
     * The function: counts the primes below its input.
     */
    public static class PrimeCounter extends RequestHandlerWithProfiling<String, String> {
        @Override
        public String requestHandler(String input, Context context) {
            // Integer.parseInt throws NumberFormatException on non-numeric input; a limit of 2 or
            // less gives a count of 0.
            int limit = Integer.parseInt(input);
            int count = 0;
            for (int n = 2; n < limit; n++) {
                boolean prime = true;
                // Trial division only up to the square root, ending at the first divisor. For
                // example, n = 9 stops at d = 3. With limit 2000000, d stays below 1415, so d * d
                // does not overflow.
                for (int d = 2; d * d <= n && prime; d++) {
                    prime = n % d != 0;
                }
                if (prime) {
                    count++;
                }
            }
            return "request " + context.getAwsRequestId() + ": " + count + " primes below " + limit;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        PrimeCounter function = new PrimeCounter();
        // About 6 s of invocations (0.6 s each): profiles are posted at the group's reporting interval.
        for (int i = 0; i < 10; i++) {
            // A fresh id for each invocation; it shows up in the line the function returns.
            String requestId = UUID.randomUUID().toString();
            Context context = new Context() {
                public String getInvokedFunctionArn() { return FUNCTION_ARN; }
                public int getMemoryLimitInMB() { return 512; }
                public String getAwsRequestId() { return requestId; }
                public int getRemainingTimeInMillis() { return 30000; }
            };
            System.out.println(function.handleRequest("2000000", context));
            // Idle between invocations: sampling is paused.
            Thread.sleep(100);
        }
        // The same default location as ProfilerExample uses; -Dprofiling.service.dir overrides it.
        System.out.println("Profiles are stored under " + System.getProperty("profiling.service.dir",
                System.getProperty("java.io.tmpdir") + "/profiling-service"));
    }
}
