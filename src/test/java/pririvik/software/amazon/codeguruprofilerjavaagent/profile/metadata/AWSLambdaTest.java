/*
 * Checks when AWSLambda.lookUpMetadata yields metadata. It stays empty until the memory size and a
 * non-blank execution environment are both set and an ARN is known from a context or the argument.
 * When both sources give an ARN, the context's ARN wins.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata;

import org.junit.jupiter.api.Test;
import pririvik.com.amazonaws.services.lambda.runtime.Context;
import pririvik.software.amazon.codeguruprofilerjavaagent.EnvironmentReader;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AWSLambdaTest {
    @Test
    void needsArnMemoryAndEnvironmentAndPrefersContextArn() {
        Map<String, String> env = new HashMap<>();
        // Backed by a mutable map, so the test can add variables between calls.
        EnvironmentReader reader = new EnvironmentReader() {
            @Override
            public String get(String name) { return env.get(name); }
        };
        Context context = new Context() {
            public String getInvokedFunctionArn() { return "contextArn"; }
            public int getMemoryLimitInMB() { return 0; }
            public String getAwsRequestId() { return null; }
            public int getRemainingTimeInMillis() { return 0; }
        };
        // Empty because no environment variables are set yet.
        assertTrue(AWSLambda.lookUpMetadata(null, "arn", reader).isEmpty());
        env.put("AWS_LAMBDA_FUNCTION_MEMORY_SIZE", "512");
        env.put("AWS_EXECUTION_ENV", " ");
        // A blank " " execution environment still gives an empty result.
        assertTrue(AWSLambda.lookUpMetadata(null, "arn", reader).isEmpty());
        env.put("AWS_EXECUTION_ENV", "AWS_Lambda_java17");
        // With neither a context nor an ARN argument, there is no ARN to use.
        assertTrue(AWSLambda.lookUpMetadata(null, null, reader).isEmpty());

        assertEquals("arn", AWSLambda.lookUpMetadata(null, "arn", reader).get().getFleetInstanceId());
        // The context's ARN wins over the "arn" argument.
        assertEquals("contextArn", AWSLambda.lookUpMetadata(context, "arn", reader).get().getFleetInstanceId());
    }
}
