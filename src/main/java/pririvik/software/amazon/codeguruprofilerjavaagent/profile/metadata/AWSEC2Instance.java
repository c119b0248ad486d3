/*
 * Describes an EC2 host as fleet info: it holds the host name and instance type, writes them as an
 * Ion struct tagged with the EC2 compute type, and uses the host name as the fleet instance id.
 * The static lookUpMetadata builds an instance by calling two suppliers, which by default query
 * the SDK's EC2 metadata helpers. Any exception from a supplier is recorded in ErrorsMetadata at
 * INFO level and treated as a missing value. The lookup returns empty unless both values are
 * non-null and non-blank, and it does not ask for the instance type when the host name is missing.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata;

import pririvik.com.amazon.ion.IonWriter;
import pririvik.software.amazon.awssdk.regions.internal.util.EC2MetadataUtils;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.ProfileIonKeys;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AWSEC2Instance implements FleetInfo {
    private static final Logger LOG = Logger.getLogger(AWSEC2Instance.class.getName());

    private final String hostName;
    private final String hostType;

    public AWSEC2Instance(String hostName, String hostType) {
        this.hostName = hostName;
        this.hostType = hostType;
    }

    @Override
    public void write(IonWriter out) throws IOException {
        // Fields are written in this order inside the struct, with the compute type first.
        IonUtils.writeStruct(out, () -> {
            IonUtils.writeString(out, ProfileIonKeys.COMPUTE_TYPE, ProfileIonKeys.COMPUTE_TYPE_EC2);
            IonUtils.writeString(out, ProfileIonKeys.HOST_NAME, hostName);
            IonUtils.writeString(out, ProfileIonKeys.HOST_TYPE, hostType);
        });
    }

    @Override
    public String getFleetInstanceId() {
        // The host name doubles as the fleet instance id.
        return getHostName();
    }

    String getHostName() {
        return hostName;
    }

    String getHostType() {
        return hostType;
    }

    @Override
    public FleetInstanceType getFleetInstanceType() {
        return FleetInstanceType.AWSEC2Instance;
    }

    /**
     * The metadata calls are wrapped in suppliers so they run inside the try blocks of the
     * overload below, where their failures are caught; tests can pass other suppliers instead.
     */
    public static Optional<FleetInfo> lookUpMetadata(final ErrorsMetadata errorsMetadata) {
        return lookUpMetadata(
                () -> EC2MetadataUtils.getLocalHostName(),
                () -> EC2MetadataUtils.getInstanceType(),
                errorsMetadata);
    }

    /**
     * Look up metadata needed to instantiate an AWSEC2Instance.
     * Lookup failures are reported with the {@link ErrorsMetadata} and result in an empty Optional.
     */
    public static Optional<FleetInfo> lookUpMetadata(
            final Supplier<String> getLocalHostName,
            final Supplier<String> getInstanceType,
            final ErrorsMetadata errorsMetadata) {
        String hostName = lookUpHostName(getLocalHostName, errorsMetadata);
        // A blank name such as "  " counts as missing, and the method returns before the instance
        // type is queried, so a failed name lookup costs one metadata call and one recorded error.
        if (hostName == null || hostName.trim().isEmpty()) {
            return Optional.empty();
        }

        String hostType = lookUpInstanceType(getInstanceType, errorsMetadata);
        if (hostType == null || hostType.trim().isEmpty()) {
            return Optional.empty();
        }
        // The values are stored as returned, without trimming.
        return Optional.of(new AWSEC2Instance(hostName, hostType));
    }

    private static String lookUpHostName(
            final Supplier<String> getLocalHostName, final ErrorsMetadata errorsMetadata) {
        // Any Exception from the supplier becomes null instead of propagating, so a failed lookup
        // never aborts agent startup; Errors are not caught.
        try {
            return getLocalHostName.get();
        } catch (Exception e) {
            errorsMetadata.record(LOG,
                    Level.INFO,
                    "Host name is not found from EC2 metadata, " +
                            "this is normal when running in a different environment (e.g. Fargate), " +
                            "profiler will still work: " + e.getMessage(),
                    null);
            return null;
        }
    }

    /**
     * This mirrors lookUpHostName: a failure is logged at INFO level with the exception message
     * and yields null.
     */
    private static String lookUpInstanceType(
            final Supplier<String> getInstanceType, final ErrorsMetadata errorsMetadata) {
        try {
            return getInstanceType.get();
        } catch (Exception e) {
            errorsMetadata.record(LOG,
                    Level.INFO,
                    "Instance type is not found from EC2 metadata, " +
                            "this is normal when running in a different environment (e.g. Fargate), " +
                            "profiler will still work: " + e.getMessage(),
                    null);
            return null;
        }
    }

    @Override
    public String toString() {
        return "AWSEC2Instance{" +
                "hostName=" + hostName +
                ", hostType=" + hostType +
                '}';
    }
}
