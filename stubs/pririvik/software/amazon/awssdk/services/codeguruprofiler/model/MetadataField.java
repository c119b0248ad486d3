// Stand-in for the profiling service's agent metadata keys; toString gives the wire key.
package pririvik.software.amazon.awssdk.services.codeguruprofiler.model;

/**
 * This stub lacks the SDK enum's fromValue lookup and its constant for unknown values.
 */
public enum MetadataField {
    AGENT_ID("AgentId"),
    COMPUTE_PLATFORM("ComputePlatform"),
    EXECUTION_ENVIRONMENT("ExecutionEnvironment"),
    LAMBDA_PREVIOUS_EXECUTION_TIME_IN_MILLISECONDS("LambdaPreviousExecutionTimeInMilliseconds"),
    LAMBDA_FUNCTION_ARN("LambdaFunctionArn"),
    LAMBDA_MEMORY_LIMIT_IN_MB("LambdaMemoryLimitInMB"),
    AWS_REQUEST_ID("AwsRequestId"),
    LAMBDA_REMAINING_TIME_IN_MILLISECONDS("LambdaRemainingTimeInMilliseconds");

    private final String value;

    MetadataField(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
