/*
 * Calls the profiling service for one profiling group and fleet instance id, and turns its
 * failures into plain results: configureAgent gives an Optional configuration, and
 * postAgentProfile gives a boolean. Each failure is counted in the shared ErrorsMetadata under its
 * own SDK error type and logged at INFO. ResourceNotFoundException from configureAgent is the only
 * exception that gets through, so a caller can tell a missing profiling group apart from a passing
 * failure.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import pririvik.software.amazon.awssdk.regions.Region;
import pririvik.software.amazon.awssdk.services.codeguruprofiler.CodeGuruProfilerClient;
import pririvik.software.amazon.awssdk.services.codeguruprofiler.model.AgentConfiguration;
import pririvik.software.amazon.awssdk.services.codeguruprofiler.model.ResourceNotFoundException;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.ProfileIonKeys.SDK_ERROR_TYPE;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Calls the profiling service for one profiling group; failures are counted in ErrorsMetadata.
 */
class CodeGuruProfilerSDKClient {
    private static final Logger LOG = Logger.getLogger(CodeGuruProfilerSDKClient.class.getName());
    private static final String ION_CONTENT_TYPE = "application/x-amzn-ion";

    private final String profilingGroupName;
    private final String fleetInstanceId;
    /**
     * Shared with the rest of the agent, so the failures counted here appear in each profile's
     * debug info.
     */
    private final ErrorsMetadata errorsMetadata;
    private final CodeGuruProfilerClient client;

    CodeGuruProfilerSDKClient(String profilingGroupName,
                              String fleetInstanceId,
                              String computePlatform,
                              AwsCredentialsProvider awsCredentialsProvider,
                              Region region,
                              CodeGuruProfilerSDKClientOverrideConfiguration overrideConfiguration,
                              ErrorsMetadata errorsMetadata) {
        this.profilingGroupName = profilingGroupName;
        this.fleetInstanceId = fleetInstanceId;
        this.errorsMetadata = errorsMetadata;
        this.client = new CodeGuruProfilerClient(region);
    }

    /**
     * A missing profiling group is rethrown so the command can decide to stop.
     */
    Optional<AgentConfiguration> configureAgent(Map<String, String> metadata) {
        try {
            return Optional.of(client.configureAgent(profilingGroupName, fleetInstanceId, metadata));
        } catch (ResourceNotFoundException e) {
            errorsMetadata.recordSdk(SDK_ERROR_TYPE.CONFIGURE_AGENT_ERRORS, LOG, Level.INFO,
                    "Profiling group " + profilingGroupName + " was not found", e);
            throw e;
        } catch (RuntimeException e) {
            errorsMetadata.recordSdk(SDK_ERROR_TYPE.CONFIGURE_AGENT_ERRORS, LOG, Level.INFO,
                    "Failed to get the agent configuration: " + e, e);
            return Optional.empty();
        }
    }

    /**
     * Returns true once the call returns without throwing. Any runtime failure is counted as a
     * post error and gives false, and the bytes are not kept for another try.
     */
    boolean postAgentProfile(byte[] profile) {
        try {
            // Each post declares its body as Ion content and carries a newly generated random UUID
            // as its last argument.
            client.postAgentProfile(profilingGroupName, profile, ION_CONTENT_TYPE, UUID.randomUUID().toString());
            return true;
        } catch (RuntimeException e) {
            errorsMetadata.recordSdk(SDK_ERROR_TYPE.POST_AGENT_PROFILE_ERRORS, LOG, Level.INFO,
                    "Failed to post the profile: " + e, e);
            return false;
        }
    }
}
