/*
 * Accumulates a count, sum and maximum of long samples under the instance lock, and hands out max
 * and mean together as one snapshot.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

/**
 * Thread safe counter class.
 */
class Counter {
    public static final String AVERAGE_SUFFIX = "_average";
    public static final String MAX_SUFFIX = "_max";

    private long count;
    private long sum;
    /**
     * Starts at 0 and is reset to 0, so if every sample is negative the reported max stays 0.
     */
    private long max;

    synchronized long getSum() {
        return this.sum;
    }

    synchronized MaxAndAverage getMaxAndAverage() {
        return new MaxAndAverage(max, getAverage());
    }

    /**
     * Relies on the caller holding the lock, as getMaxAndAverage does. Gives 0 when there are no
     * samples; otherwise, say, sum 10 over count 4 gives 2.5.
     */
    private double getAverage() {
        if (count == 0) {
            return 0;
        }

        return (double) this.sum / this.count;
    }

    synchronized long getCount() {
        return count;
    }


    synchronized void count(long val) {
        this.count++;
        this.sum += val;
        this.max = Math.max(max, val);
    }

    synchronized void reset() {
        this.count = 0;
        this.sum = 0;
        this.max = 0;
    }

    static class MaxAndAverage {
        private final long max;
        private final double average;

        MaxAndAverage(long max, double average) {
            this.max = max;
            this.average = average;
        }

        public long getMax() {
            return max;
        }

        public double getAverage() {
            return average;
        }
    }
}
