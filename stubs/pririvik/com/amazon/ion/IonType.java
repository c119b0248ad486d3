// Stand-in for the Ion library's value types; only the container types the profiler writes.
package pririvik.com.amazon.ion;

public enum IonType {
    STRUCT, LIST
}
