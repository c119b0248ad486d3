// Stand-in for the cloud SDK's instance metadata lookup: HTTP GET from the metadata endpoint named by
// AWS_EC2_METADATA_SERVICE_ENDPOINT; without it (as off such a host) the lookups throw.
package pririvik.software.amazon.awssdk.regions.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public final class EC2MetadataUtils {
    private static final int TIMEOUT_MILLIS = 1000;

    private EC2MetadataUtils() {
    }

    public static String getLocalHostName() {
        return get("local-hostname");
    }

    public static String getInstanceType() {
        return get("instance-type");
    }

    private static String get(String item) {
        String endpoint = System.getenv("AWS_EC2_METADATA_SERVICE_ENDPOINT");
        // Without this variable this stub throws, whereas the SDK's lookup falls back to its
        // default instance metadata endpoint.
        if (endpoint == null || endpoint.isBlank()) {
            throw new IllegalStateException("No instance metadata endpoint: AWS_EC2_METADATA_SERVICE_ENDPOINT is not set");
        }
        try {
            // This stub sends a plain GET without first asking for a session token, unlike the
            // SDK, which tries an IMDSv2 token first.
            HttpURLConnection connection = (HttpURLConnection) URI.create(
                    endpoint.replaceAll("/+$", "") + "/latest/meta-data/" + item).toURL().openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                if (connection.getResponseCode() != 200) {
                    throw new IllegalStateException("Instance metadata " + item + ": HTTP " + connection.getResponseCode());
                }
                try (InputStream in = connection.getInputStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
