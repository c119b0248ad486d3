/*
 * Bundles the agent's identity, its code release info, optional fleet info and a runtime
 * description string. The convenience constructors build AgentInfo from an integration-mode suffix
 * and use the default CodeInfo. They build the runtime string from JVM and OS system properties,
 * recording any failure in ErrorsMetadata. The two-argument constructor leaves the fleet info
 * null, and getFleetInfo exposes that as an empty Optional. The nested AgentInfo and CodeInfo each
 * write themselves as a named Ion struct.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata;

import pririvik.com.amazon.ion.IonWriter;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.ProfileIonKeys;

import java.io.IOException;
import java.time.Instant;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AllArgsConstructor;
import lombok.Getter;

public class AgentMetadata {
    private static final Logger LOG = Logger.getLogger(AgentMetadata.class.getName());

    private final AgentInfo agentInfo;
    private final CodeInfo codeInfo;
    private final FleetInfo fleetInfo;
    private final String runtimeVersion;

    public AgentMetadata(AgentInfo agentInfo, CodeInfo codeInfo, FleetInfo fleetInfo, String runtimeVersion) {
        this.agentInfo = agentInfo;
        this.codeInfo = codeInfo;
        this.fleetInfo = fleetInfo;
        this.runtimeVersion = runtimeVersion;
    }

    public AgentMetadata(final FleetInfo fleetInfo, final ErrorsMetadata errorsMetadata, final String integrationMode) {
        this(new AgentInfo(integrationMode), new CodeInfo(), fleetInfo, findRuntimeVersion(errorsMetadata));
    }

    public AgentMetadata(final ErrorsMetadata errorsMetadata, final String integrationMode) {
        // With no fleet info given, the fleet stays null rather than defaulting to a fleet type.
        this(new AgentInfo(integrationMode), new CodeInfo(), null, findRuntimeVersion(errorsMetadata));
    }

    @AllArgsConstructor
    public static class AgentInfo {
        private static final String JAVA_AGENT = "CodeGuruProfiler-java";
        /**
         * The integration mode is appended to the agent prefix: STANDALONE_INTEGRATION_MODE gives
         * the prefix followed by "-standalone", while CODE_INTEGRATION_MODE leaves the prefix
         * unchanged.
         */
        public static final String STANDALONE_INTEGRATION_MODE = "-standalone";
        public static final String JAVA_AGENT_VERSION = "1.2.6";
        public static final String CODE_INTEGRATION_MODE = "";

        @Getter private final String type;
        @Getter private final String version;

        public AgentInfo(final String integrationMode) {
            this.type = JAVA_AGENT + integrationMode;
            this.version = JAVA_AGENT_VERSION;
        }

        /**
         * fieldName names this struct inside the enclosing struct being written.
         */
        public void write(IonWriter out, String fieldName) throws IOException {
            IonUtils.writeStruct(out, fieldName, () -> {
                IonUtils.writeString(out, ProfileIonKeys.TYPE, type);
                IonUtils.writeString(out, ProfileIonKeys.VERSION, version);
            });
        }
    }

    @AllArgsConstructor
    public static class CodeInfo {
        private final String releaseVersion;
        private final Instant releaseDate;

        /**
         * This constructor uses fixed release values instead of reading them from anywhere.
         */
        public CodeInfo() {
            this.releaseVersion = "1.0";
            this.releaseDate = Instant.parse("2019-12-02T00:00:00.000Z");
        }

        public void write(IonWriter out, String fieldName) throws IOException {
            IonUtils.writeStruct(out, fieldName, () -> {
                IonUtils.writeString(out, ProfileIonKeys.RELEASE_VERSION, releaseVersion);
                IonUtils.writeTimestamp(out, ProfileIonKeys.RELEASE_DATE, releaseDate);
            });
        }

        String getReleaseVersion() { return releaseVersion; }

        Instant getReleaseDate() { return releaseDate; }
    }

    public AgentInfo getAgentInfo() {
        return agentInfo;
    }

    public CodeInfo getCodeInfo() {
        return codeInfo;
    }

    /**
     * A null fleet is exposed as an empty Optional, so callers never receive null.
     */
    public Optional<FleetInfo> getFleetInfo() {
        return Optional.ofNullable(fleetInfo);
    }

    public String getRuntimeVersion() {
        return runtimeVersion;
    }

    private static
    String findRuntimeVersion(final ErrorsMetadata errorsMetadata) {
        // A property that is not set is concatenated as the text "null"; only an exception, for
        // example a SecurityException from System.getProperty, reaches the catch block.
        try {
            return System.getProperty("java.vm.name")
                + " "
                + System.getProperty("java.vm.version")
                + " "
                + System.getProperty("java.runtime.version")
                + " "
                + System.getProperty("java.vendor")
                + " "
                + System.getProperty("os.name")
                + " "
                + System.getProperty("os.arch")
                + " "
                + System.getProperty("os.version");
        } catch (Exception e) {
            errorsMetadata.record(LOG,
                Level.INFO,
                "Could not extract java runtime version: " + e.getMessage(),
                null);
            // On failure the runtime version is the empty string, not null.
            return "";
        }
    }

    @Override
    public String toString() {
        // Only the fleet info appears in the string form.
        return "AgentMetadata{" +
                "fleetInfo=" + fleetInfo +
                '}';
    }
}
