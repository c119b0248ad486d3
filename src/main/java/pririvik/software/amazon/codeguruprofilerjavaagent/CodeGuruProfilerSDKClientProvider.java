/*
 * Lazily builds one CodeGuruProfilerSDKClient from values set through the Lombok builder and
 * caches it, so every later getClient call returns the same instance. The builder is extended with
 * getters so callers can read the region and credentials provider before building.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import pririvik.software.amazon.awssdk.regions.Region;
import pririvik.software.amazon.awssdk.services.codeguruprofiler.model.ComputePlatform;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.AgentMetadata;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.FleetInfo;

import lombok.Builder;

@Builder
class CodeGuruProfilerSDKClientProvider {
    private final String profilingGroupName;
    private final String computePlatform;
    private final AwsCredentialsProvider awsCredentialsProvider;
    private final Region awsRegion;
    private final ErrorsMetadata errorsMetadata;
    private final AgentMetadata agentMetadata;

    /**
     * Created on the first getClient call; after that the builder-set fields are no longer read.
     */
    private CodeGuruProfilerSDKClient client;

    public CodeGuruProfilerSDKClient getClient() {
        if (client == null) {
            // When the agent metadata carries no fleet info, the client gets an empty fleet
            // instance id instead of failing.
            String fleetInstanceId = agentMetadata.getFleetInfo().map(FleetInfo::getFleetInstanceId).orElse("");
            // If no compute platform is provided, assume DEFAULT
            String computePlatform = this.computePlatform == null ? ComputePlatform.DEFAULT.toString() : this.computePlatform;
            client = new CodeGuruProfilerSDKClient(profilingGroupName,
                    fleetInstanceId,
                    computePlatform,
                    awsCredentialsProvider,
                    awsRegion,
                    CodeGuruProfilerSDKClientOverrideConfiguration.DEFAULT,
                    errorsMetadata);
        }
        return client;
    }

    /**
     * Lombok fills in the rest of this builder; these getters return values already set on it, so
     * they can be read before build().
     */
    public static class CodeGuruProfilerSDKClientProviderBuilder {
        public Region getAwsRegion() {
            return awsRegion;
        }

        public AwsCredentialsProvider getAwsCredentialsProvider() {
            return awsCredentialsProvider;
        }
    }
}
