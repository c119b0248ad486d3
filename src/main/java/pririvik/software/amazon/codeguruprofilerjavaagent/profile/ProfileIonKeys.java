/*
 * Holds the string field names the profiler uses when it writes its profile and metadata as Ion
 * structs, plus an enum that maps SDK error categories to their serialized names. The constants
 * are grouped by the struct they label: the top-level profile, agent metadata, overhead, code
 * info, fleet info for each compute type, error counts and heap summaries. Writers such as the
 * fleet classes pass these keys to IonUtils together with their values. The COMPUTE_TYPE_*
 * constants are values, not keys; they are written under COMPUTE_TYPE so a reader can tell which
 * kind of fleet struct follows.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile;

public class ProfileIonKeys {

    /**
     * The constructor is private so the class cannot be instantiated; it only holds constants.
     */
    private ProfileIonKeys() {
    }

    public static final String SCHEMA_VERSION = "schemaVersion";
    public static final String START = "start";
    public static final String END = "end";
    public static final String CALLGRAPH = "callgraph";
    public static final String COUNTS = "counts";
    public static final String CHILDREN = "children";
    public static final String HEAP_SUMMARY = "heapSummary";
    public static final String AGENT_METADATA = "agentMetadata";
    public static final String AGENT_DEBUG_INFO = "debugInfo";
    public static final String SAMPLE_WEIGHT_IN_SECONDS = "sampleWeightInSeconds";
    public static final String DURATION_IN_MS = "durationInMs";

    // AgentMetadata related fields
    public static final String FLEET_INFO = "fleetInfo";
    public static final String AGENT_INFO = "agentInfo";
    public static final String CODE_INFO = "codeInfo";
    public static final String AGENT_OVERHEAD = "agentOverhead";
    public static final String RUNTIME_VERSION = "runtimeVersion";
    public static final String JVM_FLAGS = "jvmFlags";
    /**
     * The serialized name is the string on the right, which is plural, not the constant's name;
     * changing the string changes the field name in every written profile.
     */
    public static final String JVM_FLAGS_OVERRIDE = "jvmFlagsOverrides";

    // AgentOverhead related fields
    public static final String CPU_TIME_IN_SECONDS = "cpuTimeInSeconds";
    public static final String NUM_UNSCALED_SAMPLES = "numUnscaledSamples";
    public static final String NUM_TIMES_SAMPLED = "numTimesSampled";
    public static final String METRICS = "metrics";

    public static final String NUM_THREADS = "numThreads";


    public static final String TYPE = "type";
    public static final String VERSION = "version";

    // CodeInfo related fields
    public static final String RELEASE_VERSION = "releaseVersion";
    public static final String RELEASE_DATE = "releaseDate";
    public static final String TIME_IN_MS = "timeInMs";

    public static final String MEMORY_IN_MB = "memoryInMB";

    // Fleet metadata keys
    public static final String ID = "id";
    public static final String COST_PER_HOUR = "costPerHour";
    public static final String V_CPUS = "vCPUs";

    // AWS EC2 instance related fields
    public static final String COMPUTE_TYPE = "computeType";
    /**
     * This is a value, not a key: AWSEC2Instance.write puts it under COMPUTE_TYPE.
     */
    public static final String COMPUTE_TYPE_EC2 = "aws_ec2_instance";
    public static final String HOST_NAME = "hostName";
    public static final String HOST_TYPE = "hostType";

    // Fargate task related fields
    public static final String COMPUTE_TYPE_FARGATE = "aws_fargate_task";
    public static final String TASK_ARN = "taskArn";
    public static final String CPU_LIMIT = "cpuLimit";
    /**
     * This string is the same as LAMBDA_MEMORY_LIMIT_IN_MB, but AWSFargateTask writes it as an Ion
     * int while AWSLambda writes it as a string.
     */
    public static final String MEMORY_LIMIT_IN_MB = "memoryLimitInMB";

    // Lambda related fields
    public static final String COMPUTE_TYPE_LAMBDA = "aws_lambda";
    public static final String FUNCTION_ARN = "functionArn";
    public static final String LAMBDA_MEMORY_LIMIT_IN_MB = "memoryLimitInMB";
    public static final String EXECUTION_ENV = "executionEnv";

    // Agent metadata keys
    public static final String GENERIC_METRICS = "genericMetrics";
    public static final String AGENT_START_TIME = "agentStartTime";
    public static final String PROCESS_ID = "processId";
    public static final String ERRORS_COUNT = "errorsCount";
    public static final String PROFILING_COMMAND_ERRORS = "profilingCommandErrors";
    public static final String SDK_CLIENT_ERRORS = "sdkClientErrors";
    public static final String FARGATE_ERRORS = "fargateErrors";
    public static final String GC_ERRORS = "gcErrors";

    // Heap info fields
    public static final String CAPTURE_TIME = "captureTime";
    public static final String UPTIME_MILLIS = "uptimeMillis";
    public static final String MAX_HEAP_SIZE_BYTES = "maxHeapSizeBytes";
    public static final String SETTINGS = "settings";
    public static final String HEAP_USED_BYTES = "heapUsedBytes";
    public static final String SNAPSHOTS = "snapshots";
    public static final String CLASS_SUMMARIES = "classSummaries";
    /**
     * The constant names differ from the serialized keys ("count", "sizeBytes"), so search the
     * output by the string.
     */
    public static final String OBJECT_COUNT = "count";
    public static final String OBJECT_SIZE_BYTES = "sizeBytes";

    /**
     * Maps each SDK error category to the field name under which its count is serialized;
     * getErrorType returns that name.
     */
    public enum SDK_ERROR_TYPE {
        CONFIGURE_AGENT_ERRORS("configureAgentErrors"),
        CREATE_PROFILING_GROUP_ERRORS("createProfilingGroupErrors"),
        POST_AGENT_PROFILE_ERRORS("postAgentProfileErrors"),
        CONFIGURE_AGENT_RNFE_AUTO_CREATE_ENABLED_ERRORS(
            "configureAgentRnfeAutoCreateEnabledErrors"),
        POST_AGENT_PROFILE_RNFE_AUTO_CREATE_ENABLED_ERRORS(
            "postAgentProfileRnfeAutoCreateEnabledErrors");

        /**
         * This is the serialized name, fixed for each constant at declaration.
         */
        private final String errorType;

        SDK_ERROR_TYPE(String errorType) {
            this.errorType = errorType;
        }

        public String getErrorType() {
            return errorType;
        }
    }
}
