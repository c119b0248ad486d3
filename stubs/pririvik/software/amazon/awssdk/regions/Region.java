// Stand-in for the cloud SDK's region: an id, one instance per id.
package pririvik.software.amazon.awssdk.regions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Region {
    private static final Map<String, Region> REGIONS = new ConcurrentHashMap<>();

    private final String id;

    private Region(String id) {
        this.id = id;
    }

    public static Region of(String id) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Region id must not be blank");
        }
        return REGIONS.computeIfAbsent(id, Region::new);
    }

    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
