/*
 * Holds the settings fixed for a profiler's lifetime and derives two objects from them through
 * Lombok lazy getters, each built once and then reused. Getting the orchestrator first forces the
 * agent metadata, because the service client is built with that metadata. Fleet info comes from
 * the Lambda context when the compute platform is AWS Lambda. Otherwise it comes from the EC2
 * lookup and then Fargate when fleet lookup is enabled, and it stays null in every other case.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.com.amazonaws.services.lambda.runtime.Context;
import pririvik.software.amazon.awssdk.services.codeguruprofiler.model.ComputePlatform;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.AWSEC2Instance;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.AWSFargateTask;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.AWSLambda;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.AgentMetadata;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.FleetInfo;

import lombok.Builder;
import lombok.Getter;

/**
 * Settings that the agent configuration never changes. The agent metadata and the orchestrator
 * are looked up once, on first use.
 */
@Builder
class ProfilerFinalParameters {
    @Getter private final ErrorsMetadata errorsMetadata;
    private final CodeGuruProfilerSDKClientProvider.CodeGuruProfilerSDKClientProviderBuilder codeGuruClientBuilder;
    private final boolean enableFleetInfoLookup;
    private final Context context;
    private final EnvironmentReader environmentReader;
    private final String computePlatform;
    /**
     * When the builder is given no mode, this default keeps the field non-null for AgentMetadata.
     */
    @Builder.Default private final String integrationMode = "";

    @Getter(lazy = true) private final AgentMetadata agentMetadata = lookUpAgentMetadata();
    /**
     * Building this sets agentMetadata and computePlatform on the shared client provider builder
     * before build(), so it changes the builder that was passed in.
     */
    @Getter(lazy = true) private final AgentOrchestrator agentOrchestrator = new AgentOrchestrator(
            codeGuruClientBuilder.agentMetadata(getAgentMetadata()).computePlatform(computePlatform).build().getClient());

    private AgentMetadata lookUpAgentMetadata() {
        FleetInfo fleetInfo = null;
        // The platform is compared as a string because computePlatform holds the enum's string
        // form, as ProfilerWithPause sets it.
        if (ComputePlatform.AWS_LAMBDA.toString().equals(computePlatform)) {
            // A failed Lambda lookup leaves fleet info null; it does not fall back to EC2 or
            // Fargate.
            fleetInfo = AWSLambda.lookUpMetadata(context, null, environmentReader).orElse(null);
        } else if (enableFleetInfoLookup) {
            // EC2 is tried first. The Fargate lookup runs only when EC2 yields nothing, and null
            // is kept when both yield nothing.
            fleetInfo = AWSEC2Instance.lookUpMetadata(errorsMetadata)
                    .orElseGet(() -> AWSFargateTask.lookUpMetadata(errorsMetadata).orElse(null));
        }
        return new AgentMetadata(fleetInfo, errorsMetadata, integrationMode);
    }
}
