// Stand-in for the Ion library's timestamp: an instant in epoch millis and a local offset in minutes.
package pririvik.com.amazon.ion;

public final class Timestamp {
    private final long millis;
    private final Integer localOffset;

    private Timestamp(long millis, Integer localOffset) {
        this.millis = millis;
        this.localOffset = localOffset;
    }

    public static Timestamp forMillis(long epochMillis, Integer localOffsetMinutes) {
        return new Timestamp(epochMillis, localOffsetMinutes);
    }

    public long getMillis() {
        return millis;
    }

    /** Null means an unknown offset. */
    public Integer getLocalOffset() {
        return localOffset;
    }
}
