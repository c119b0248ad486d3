package pririvik.software.amazon.codeguruprofilerjavaagent.profile;

/**
 * Memory counters kept in the call graph. Declaration order fixes the encodings in StateEncodings.
 */
public enum MemoryCounter {
    ALLOCATED_BYTES("ALLOCATED_BYTES"),
    ALLOCATION_COUNT("ALLOCATION_COUNT");

    /**
     * Equal to the constant's name for both counters, but read apart from name().
     */
    public final String serializedName;

    MemoryCounter(String serializedName) {
        this.serializedName = serializedName;
    }
}
