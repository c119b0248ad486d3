// Stand-in for the remote profiling service, backed by a directory (system property profiling.service.dir,
// default <java.io.tmpdir>/profiling-service): a profiling group exists when <dir>/<region>/<group>/ does.
package pririvik.software.amazon.awssdk.services.codeguruprofiler;

import pririvik.software.amazon.awssdk.regions.Region;
import pririvik.software.amazon.awssdk.services.codeguruprofiler.model.AgentConfiguration;
import pririvik.software.amazon.awssdk.services.codeguruprofiler.model.ResourceNotFoundException;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This stub keeps profiling groups and profiles in local directories instead of calling the remote
 * service, and its methods take plain arguments where the SDK client takes request objects and
 * returns response objects.
 */
public class CodeGuruProfilerClient {
    private static final List<String> AGENT_PARAMETERS =
            List.of("SamplingIntervalInMilliseconds", "ReportingIntervalInMilliseconds", "MaxStackDepth");

    private final Region region;

    /** A null region falls back to the environment variable AWS_REGION. */
    public CodeGuruProfilerClient(Region region) {
        this.region = region;
    }

    /** Reads <group dir>/agent-configuration.properties; an absent file gives the defaults. */
    public AgentConfiguration configureAgent(String profilingGroupName, String fleetInstanceId,
                                             Map<String, String> metadata) {
        // The fleetInstanceId and metadata arguments are ignored here, while the SDK sends both to
        // the service.
        Path file = groupDir(profilingGroupName).resolve("agent-configuration.properties");
        Properties properties = new Properties();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        Map<String, String> agentParameters = new HashMap<>();
        for (String key : AGENT_PARAMETERS) {
            if (properties.getProperty(key) != null) {
                agentParameters.put(key, properties.getProperty(key));
            }
        }
        // Absent keys get this stub's fixed defaults, where the SDK returns whatever the service
        // answers.
        return new AgentConfiguration(Boolean.valueOf(properties.getProperty("shouldProfile", "true")),
                Integer.valueOf(properties.getProperty("periodInSeconds", "300")), agentParameters);
    }

    /** Writes the profile to <group dir>/profiles/<epochMillis>-<profileToken>.ion. */
    public void postAgentProfile(String profilingGroupName, byte[] profile, String contentType, String profileToken) {
        Path profiles = groupDir(profilingGroupName).resolve("profiles");
        try {
            Files.createDirectories(profiles);
            Files.write(profiles.resolve(System.currentTimeMillis() + "-" + profileToken + ".ion"), profile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path groupDir(String profilingGroupName) {
        String regionId = region != null ? region.id() : System.getenv("AWS_REGION");
        if (regionId == null || regionId.isBlank()) {
            throw new IllegalStateException("No region given and AWS_REGION is not set");
        }
        Path root = Path.of(System.getProperty("profiling.service.dir",
                Path.of(System.getProperty("java.io.tmpdir"), "profiling-service").toString()));
        Path dir = root.resolve(regionId).resolve(profilingGroupName);
        if (!Files.isDirectory(dir)) {
            throw new ResourceNotFoundException("Profiling group not found: " + profilingGroupName + " in " + regionId);
        }
        return dir;
    }
}
