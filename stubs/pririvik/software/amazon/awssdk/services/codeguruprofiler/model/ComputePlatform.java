// Stand-in for the profiling service's compute platform values.
package pririvik.software.amazon.awssdk.services.codeguruprofiler.model;

public enum ComputePlatform {
    /**
     * Lacks the SDK's UNKNOWN_TO_SDK_VERSION constant and fromValue.
     */
    DEFAULT("Default"), AWS_LAMBDA("AWSLambda");

    private final String value;

    ComputePlatform(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
