/*
 * Describes an AWS Lambda function as fleet info, keeping all three values as the strings they
 * were read as. lookUpMetadata takes the function ARN from the Lambda Context when one is given,
 * and otherwise from the explicit argument. It reads the memory size and execution environment
 * from environment variables through EnvironmentReader, and builds an instance only when all three
 * values pass isAvailable. write emits a struct tagged with the Lambda compute type, and the
 * function ARN is the fleet instance id.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata;

import pririvik.com.amazon.ion.IonWriter;
import pririvik.com.amazonaws.services.lambda.runtime.Context;
import pririvik.software.amazon.codeguruprofilerjavaagent.EnvironmentReader;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.ProfileIonKeys;
import pririvik.software.amazon.codeguruprofilerjavaagent.utils.ext.StringUtils;

import java.io.IOException;
import java.util.Optional;

import lombok.AllArgsConstructor;

/**
 * The generated constructor takes arguments in field order: functionArn, memoryLimitInMB,
 * executionEnvironment. lookUpMetadata relies on that order.
 */
@AllArgsConstructor
public class AWSLambda implements FleetInfo {
    /**
     * These are the environment variable names read through EnvironmentReader.
     */
    private static final String LAMBDA_MEMORY_SIZE = "AWS_LAMBDA_FUNCTION_MEMORY_SIZE";
    private static final String LAMBDA_EXECUTION_ENV = "AWS_EXECUTION_ENV";

    private final String functionArn;
    /**
     * The value is kept unparsed, so whatever text the environment variable holds is written as
     * is.
     */
    private final String memoryLimitInMB;
    private final String executionEnvironment;


    public static Optional<FleetInfo> lookUpMetadata(
            final Context context,
            final String invokedFunctionArn,
            final EnvironmentReader environmentReader
    ) {
        // All three lookups run even if an earlier one finds nothing; the check happens only
        // afterward.
        final Optional<String> functionArn = getLambdaFunctionArn(context, invokedFunctionArn);
        final Optional<String> memoryLimitInMB = lookUpMemoryLimit(environmentReader);
        final Optional<String> executionEnvironment = lookUpExecutionEnvironment(environmentReader);

        // An empty Optional or a value that fails StringUtils.isNotBlank, such as a memory size of
        // "", makes the whole lookup return empty.
        if (isAvailable(functionArn) && isAvailable(memoryLimitInMB) &&
            isAvailable(executionEnvironment)) {
            return Optional.of(new AWSLambda(functionArn.get(), memoryLimitInMB.get(), executionEnvironment.get()));
        }

        return Optional.empty();
    }

    private static Optional<String> lookUpMemoryLimit(
        final EnvironmentReader environmentReader) {
        return Optional.ofNullable(environmentReader.get(LAMBDA_MEMORY_SIZE));
    }

    private static Optional<String> lookUpExecutionEnvironment(
        final EnvironmentReader environmentReader) {
        return Optional.ofNullable(environmentReader.get(LAMBDA_EXECUTION_ENV));
    }

    private static boolean isAvailable(
        final Optional<String> systemVariable) {
        return systemVariable.isPresent() && StringUtils.isNotBlank(systemVariable.get());
    }

    private static Optional<String> getLambdaFunctionArn(
        final Context context,
        final String invokedFunctionArn) {
        // A non-null Context always takes precedence: if its ARN is null, the result is empty even
        // when invokedFunctionArn is given.
        if (context != null) {
            return Optional.ofNullable(context.getInvokedFunctionArn());
        }

        // The explicit ARN is used only when no Context was passed.
        if (invokedFunctionArn != null) {
            return Optional.of(invokedFunctionArn);
        }

        return Optional.empty();

    }

    @Override
    public void write(IonWriter out) throws IOException {
        IonUtils.writeStruct(out, () -> {
            IonUtils.writeString(out, ProfileIonKeys.COMPUTE_TYPE, ProfileIonKeys.COMPUTE_TYPE_LAMBDA);
            IonUtils.writeString(out, ProfileIonKeys.FUNCTION_ARN, functionArn);
            // Memory is written as an Ion string, unlike AWSFargateTask, which writes the same key
            // as an int.
            IonUtils.writeString(out, ProfileIonKeys.LAMBDA_MEMORY_LIMIT_IN_MB, memoryLimitInMB);
            IonUtils.writeString(out, ProfileIonKeys.EXECUTION_ENV, executionEnvironment);
        });
    }

    @Override
    public String getFleetInstanceId() {
        return functionArn;
    }

    @Override
    public FleetInstanceType getFleetInstanceType() {
        return FleetInstanceType.AWSLambda;
    }

    @Override
    public String toString() {
        return "AWSLambda{" +
                "functionArn=" + functionArn +
                ", memoryLimitInMB=" + memoryLimitInMB +
                ", executionEnvironment=" + executionEnvironment +
                '}';
    }
}
