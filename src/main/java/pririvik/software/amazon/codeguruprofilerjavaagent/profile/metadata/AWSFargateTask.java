/*
 * Describes an AWS Fargate task as fleet info: it holds the task ARN, the CPU limit and the memory
 * limit, and writes them as an Ion struct tagged with the Fargate compute type. The ARN serves as
 * the fleet instance id. lookUpMetadata delegates to FargateMetadataFetcher and wraps its result,
 * which may be null, in an Optional.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata;

import pririvik.com.amazon.ion.IonWriter;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.ProfileIonKeys;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Optional;

public class AWSFargateTask implements FleetInfo {
    private final String taskArn;
    private final double cpuLimit;
    private final long memoryLimitInMB;

    public AWSFargateTask(String taskArn,
                          double cpuLimit,
                          long memoryLimitInMB
    ) {
        this.taskArn = taskArn;
        this.cpuLimit = cpuLimit;
        this.memoryLimitInMB = memoryLimitInMB;
    }

    @Override
    public void write(IonWriter out) throws IOException {
        IonUtils.writeStruct(out, () -> {
            IonUtils.writeString(out, ProfileIonKeys.COMPUTE_TYPE, ProfileIonKeys.COMPUTE_TYPE_FARGATE);
            IonUtils.writeString(out, ProfileIonKeys.TASK_ARN, taskArn);
            // BigDecimal.valueOf goes through Double.toString, so a limit of 0.25 is written as
            // the decimal 0.25 and not as the exact binary expansion of the double.
            IonUtils.writeDecimal(out, ProfileIonKeys.CPU_LIMIT, BigDecimal.valueOf(cpuLimit));
            // This is written as an Ion int, while AWSLambda writes the same key as a string.
            IonUtils.writeInt(out, ProfileIonKeys.MEMORY_LIMIT_IN_MB, memoryLimitInMB);
        });
    }

    @Override
    public String getFleetInstanceId() {
        return taskArn;
    }

    @Override
    public FleetInstanceType getFleetInstanceType() {
        return FleetInstanceType.AWSFargateTask;
    }

    public String getTaskArn() {
        return taskArn;
    }

    public double getCpuLimit() {
        return cpuLimit;
    }

    public long getMemoryLimitInMB() {
        return memoryLimitInMB;
    }

    public static Optional<FleetInfo> lookUpMetadata(final ErrorsMetadata errorsMetadata) {
        // A new fetcher is created on every call; a null result becomes an empty Optional.
        return Optional.ofNullable(new FargateMetadataFetcher(errorsMetadata).getMetadata());
    }

    @Override
    public String toString() {
        return "AWSFargateTask{" +
                "taskArn=" + taskArn +
                ", cpuLimit=" + cpuLimit +
                ", memoryLimitInMB=" + memoryLimitInMB +
                '}';
    }
}
