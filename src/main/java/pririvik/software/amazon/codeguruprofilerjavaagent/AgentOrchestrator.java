/*
 * Links profiles to the service client for one profiling group. configureAgent passes the metadata
 * map straight to the client. report serializes a Profile to Ion bytes in memory, posts them, and
 * returns whether the post succeeded.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.software.amazon.awssdk.services.codeguruprofiler.model.AgentConfiguration;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.Profile;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.ProfileIonSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asks the service for the agent configuration and posts serialized profiles to it.
 */
class AgentOrchestrator implements ProfileReporter<Profile> {
    private static final Logger LOG = Logger.getLogger(AgentOrchestrator.class.getName());

    private final CodeGuruProfilerSDKClient client;

    AgentOrchestrator(CodeGuruProfilerSDKClient client) {
        this.client = client;
    }

    Optional<AgentConfiguration> configureAgent(Map<String, String> metadata) {
        return client.configureAgent(metadata);
    }

    @Override
    public boolean report(Profile profile) {
        // The whole serialized profile is buffered before anything is sent.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            new ProfileIonSerializer().serialize(profile, out);
        } catch (IOException e) {
            // A serialization failure is logged and returns false without calling the service, so
            // no partial profile is ever posted.
            LOG.log(Level.INFO, "Failed to serialize the profile", e);
            return false;
        }
        // The result is the client's: true on a successful post, false after a recorded failure.
        return client.postAgentProfile(out.toByteArray());
    }
}
