// Stand-in for the cloud SDK's region: an id.
package pririvik.software.amazon.awssdk.regions;

public final class Region {
    private final String id;

    private Region(String id) {
        this.id = id;
    }

    public static Region of(String id) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Region id must not be blank");
        }
        // New instance per call, unlike the SDK's cached one; equal ids compare unequal.
        return new Region(id);
    }

    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
