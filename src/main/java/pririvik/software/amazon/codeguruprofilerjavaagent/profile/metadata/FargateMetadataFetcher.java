/*
 * Fetches the task description from the container metadata endpoint named by an environment
 * variable and keeps three values: the task ARN and its CPU and memory limits. The HTTP call has a
 * connect time limit and a read time limit, and the connection is disconnected on every path. Any
 * failure, whether from the network, an error status, JSON parsing or a missing field, is logged
 * at INFO, counted as a Fargate error in ErrorsMetadata and turned into null.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

/**
 * Reads the task metadata of the container at $ECS_CONTAINER_METADATA_URI_V4/task.
 */
@RequiredArgsConstructor
public class FargateMetadataFetcher {
    private static final Logger LOG = Logger.getLogger(FargateMetadataFetcher.class.getName());
    private static final String METADATA_URI_ENV = "ECS_CONTAINER_METADATA_URI_V4";
    /**
     * Applies separately to connecting and to reading.
     */
    private static final int TIMEOUT_MILLIS = 1000;

    private final ErrorsMetadata errorsMetadata;

    /**
     * Null when the variable is not set (not in a container task) or the metadata cannot be read.
     */
    public AWSFargateTask getMetadata() {
        String metadataUri = System.getenv(METADATA_URI_ENV);
        if (metadataUri == null) {
            return null;
        }
        try {
            // "/task" is appended to the variable's value.
            HttpURLConnection connection = (HttpURLConnection) URI.create(metadataUri + "/task").toURL().openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try (InputStream in = connection.getInputStream()) {
                JsonNode task = new ObjectMapper().readTree(in);
                // required throws when a field is missing, and the catch below turns that into
                // null; CPU is read as a double, so a value such as 0.25 keeps its fraction.
                JsonNode limits = task.required("Limits");
                return new AWSFargateTask(task.required("TaskARN").asText(),
                        limits.required("CPU").asDouble(),
                        limits.required("Memory").asLong());
            } finally {
                // Try-with-resources closes the stream first, then the connection is disconnected.
                connection.disconnect();
            }
        } catch (Exception e) {
            errorsMetadata.recordFargate(LOG, Level.INFO,
                    "Could not read the Fargate task metadata", e);
            return null;
        }
    }
}
